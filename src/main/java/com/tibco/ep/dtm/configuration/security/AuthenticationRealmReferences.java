/*
 * Platform-managed record, for one authentication realm name, of the configuration that owns the
 * realm and of each configuration that references it, held as nested RealmReference entries. The
 * unique ByName key on realmName allows at most one such record per realm name, so lookups by name
 * find either that record or none.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

@Managed
@Key(name = "ByName", fields = { "realmName" }, unique = true)
final class AuthenticationRealmReferences
{
    final String realmName;
    String owningConfigName;
    String owningConfigType;
    String owningConfigVersion;
    RealmReference[] realmReferences;

    // @KeyField binds the parameter to the realmName key field, which is final, so a record's key
    // is fixed when it is created.
    AuthenticationRealmReferences(@KeyField(fieldName = "realmName") String realmName)
    {
        this.realmName = realmName;
    }

    @Managed
    class RealmReference
    {
        String referencingConfigurationKey;
        String referencingConfigurationName;
        String referencingConfigurationType;
        String[] referencingConfigurationEngineNames;

        RealmReference()
        {
        }

        /**
         * Each reference stores the referencing configuration's key, name and type and the engine
         * names, assigned as given.
         */
        RealmReference(String referencingConfigurationKey, String referencingConfigurationName, String referencingConfigurationType, String[] referencingConfigurationEngineNames)
        {
            this.referencingConfigurationKey = referencingConfigurationKey;
            this.referencingConfigurationName = referencingConfigurationName;
            this.referencingConfigurationType = referencingConfigurationType;
            this.referencingConfigurationEngineNames = referencingConfigurationEngineNames;
        }
    }
}
