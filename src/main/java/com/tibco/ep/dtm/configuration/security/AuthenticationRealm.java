package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.security.realm.RealmConfig;

import java.text.MessageFormat;

/**
 * This class is the basis for specific authentication realm configurations.
 * The name of an authentication realm is mandatory.
 */
public abstract class AuthenticationRealm extends Configuration implements RealmConfig {

    /**
     * The authentication realm name. This name is used by any other
     * configurations that reference the realm.
     */
    @Mandatory String name;

    /**
     * Specifies whether this realm applies only to trusted hosts.
     * <p>
     * <b>Optional. Defaults to false if not specified</b>
     */
    boolean requireTrustedHostMembership = false;

    @Override // RealmConfig
    public String getName() {
        return name;
    }

    @Override // RealmConfig
    public boolean isRequireTrustedHostMembership() {
        return requireTrustedHostMembership;
    }

    /**
     * 
     * @param activating
     *             Activating Version
     * @throws ConfigurationException
     *             If the realm name is not unique
     */
    void runtimeValidateActivate(Version activating) throws ConfigurationException {
        // Check for non-unique authentication realm name
        for (Config config : activating.getConfigs()) {

            if (config instanceof AuthenticationRealm) {
                // A config compared with itself is skipped, so only a different realm with the
                // same name in the activating version is rejected.
                if (!config.equals(this) && this.name.equals(((AuthenticationRealm) config).name)) {
                    throw new ConfigurationException(MessageFormat.format(
                        SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME, activating.groupId, activating.groupKindId, activating.versionId,
                        name, SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC));
                }
            } else if (config instanceof LocalAdminAuthenticationRealm) {
                if (name.equals(((LocalAdminAuthenticationRealm) config).getName())) {
                    throw new ConfigurationException(MessageFormat.format(
                                SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME, activating.groupId,
                                activating.groupKindId, activating.versionId, name,
                                SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC));
                }
            }
        }

        // A name already registered by an active version also collides, and the error names the
        // configuration that owns it.
        ConfigurationObjectReferences ref = AuthenticationRealmRegistry.getInstance().getReferenceable(name);
        if (ref != null) {
            throw new ConfigurationException(MessageFormat.format(
                SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME, activating.groupId, activating.groupKindId, activating.versionId, name,
                ref.getOwningConfigDesc()));
        }
    }

    /**
     * Throws exception if internal realm name is currently being referenced by
     * another configuration object
     * 
     * @exception ConfigurationException
     *                If  auth realm name is being referenced in another configuration
     */
    void runtimeValidateDeactivate(Version deactivating) throws ConfigurationException {
        // A null result means nothing refers to the realm; any other result describes the
        // referrers and blocks deactivation.
        String refResult = AuthenticationRealmRegistry.getInstance().getReferencesTo(name, deactivating);
        if (refResult != null) {
            throw new ConfigurationException(MessageFormat.format(
                SecurityMessageBundle.AUTH_REALM_IS_REFERENCED, deactivating.groupId, deactivating.groupKindId, deactivating.versionId, name, refResult));
        }
    }

    /**
     * Throws exception if realm type is not the same as when already activated,
     * or if the realm name is not unique in the activating version
     * 
     * @param deactivating
     *                Deactivating Version
     * @param activating
     *                Activating Version
     * 
     * @exception ConfigurationException
     *                If the realm type changed or the realm name is not unique
     */
    void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException {

        // Prevent changing realm config types across versions. Realms must maintain the same type
        // after changing versions.
        for (Config config : deactivating.getConfigs()) {
            if (config instanceof AuthenticationRealm) {
                AuthenticationRealm deactivatingRealmConfig = (AuthenticationRealm) config;
                // A realm name may be reused only by the same concrete class; any other class for
                // that name is rejected.
                if (name.equals(deactivatingRealmConfig.name) &&
                    !this.getClass().equals(deactivatingRealmConfig.getClass())) {
                    throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_REALM_TYPE_CHANGE,
                            deactivating.groupId, deactivating.groupKindId, deactivating.versionId, deactivatingRealmConfig.name,
                            deactivatingRealmConfig.getClass().getSimpleName(), activating.versionId,
                            this.getClass().getSimpleName()));
                }
            }
        }

         // This repeats the activation uniqueness check but does not consult the registry, because
         // the realm being replaced is still registered under this name and onReplace expects to
         // find it there.
         for (Config config : activating.getConfigs()) {
            if (config instanceof AuthenticationRealm) {
                if (!config.equals(this) && this.name.equals(((AuthenticationRealm) config).name)) {
                    throw new ConfigurationException(MessageFormat.format(
                            SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME, activating.groupId, activating.groupKindId,
                            activating.versionId, name, SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC));
                }
            } else if (config instanceof LocalAdminAuthenticationRealm) {
                if (name.equals(((LocalAdminAuthenticationRealm) config).getName())) {
                    throw new ConfigurationException(MessageFormat.format(
                            SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME, activating.groupId,
                                activating.groupKindId, activating.versionId, name,
                                SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC));
                }
            }
        }
    }

    void onActivate(Version activated) {
        // Registering the name makes it visible to later uniqueness checks and lets other
        // configurations reference it.
        AuthenticationRealmRegistry.getInstance().createReferenceable(this.name, this);
    }

    void onDeactivate(Version deactivated) {
        // runtimeValidateDeactivate has already refused this while any reference to the name
        // exists.
        AuthenticationRealmRegistry.getInstance().deleteReferenceable(this.name);
    }

    void onReplace(AuthenticationRealm previousRealm, Version deactivated, Version activated) {
        // The existing entry and its recorded references are kept and only the contents are
        // swapped. A missing entry for this name makes the next line throw NullPointerException.
        ConfigurationObjectReferences ref = AuthenticationRealmRegistry.getInstance().getReferenceable(this.name);
        ref.objectContents = this;
    }

}
