/*
 * Owns the named privilege settings of one configuration and drives their lifecycle. It puts them
 * into the validation context, checks activation, replacement and deactivation, and registers them
 * in the PrivilegeSettingsRegistry. Each step checks names against the registry and then hands the
 * settings, copied into a plain map by toJREMap, to the static methods of PrivilegeSettings for
 * the include checks and reference records. initValidationContext has to run before the validate
 * methods of the change. Otherwise an include of a settings that is not yet registered will not
 * resolve.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

import java.text.MessageFormat;

/**
 * Configuration defining named privilege settings, which other privilege settings include by
 * name.
 */
final class PrivilegeSettingsGroup
    extends Configuration
{
    /**
     * Named privilege settings, by name.
     */
    @Mandatory
    Map<PrivilegeSettings> privilegeSettings;

    /**
     * Puts each named settings into the validation context.
     *
     * @param validationContext validation context
     */
    void initValidationContext(ValidationContext validationContext)
    {
        // Names from several groups share one map, so a name defined twice keeps the contents of
        // the group that was put last.
        validationContext.getAllNamedPrivilegeSettings().putAll(toJREMap());
    }

    /**
     * Validation for DTM runtime activation.
     *
     * @param validationContext validation context
     * @param activating the configuration being activated
     * @throws ConfigurationException if the configuration change is not acceptable
     */
    void runtimeValidateActivate(ValidationContext validationContext,
                                 DTMConfigDesc activating)
        throws ConfigurationException
    {
        // Every name must be absent from the registry before the includes are checked, and the
        // first clash throws.
        for (String name : privilegeSettings.keySet())
        {
            checkIsNew(name, activating);
        }

        PrivilegeSettings.runtimeValidateActivate(toJREMap(),
                                                  validationContext,
                                                  activating);
    }

    /**
     * Validation for DTM runtime replacement.
     *
     * @param prevGroup the group of the configuration being replaced
     * @param validationContext validation context
     * @param deactivating the configuration being replaced
     * @param activating the configuration being activated
     * @throws ConfigurationException if the configuration change is not acceptable
     */
    void runtimeValidateReplace(PrivilegeSettingsGroup prevGroup,
                                ValidationContext validationContext,
                                DTMConfigDesc deactivating,
                                DTMConfigDesc activating)
        throws ConfigurationException
    {
        for (String name : privilegeSettings.keySet())
        {
            // Kept names are already registered by the version being replaced, so only names this
            // version adds are checked.
            if (!prevGroup.privilegeSettings.containsKey(name))
            {
                checkIsNew(name, activating);
            }
        }

        PrivilegeSettings.runtimeValidateReplace(prevGroup.toJREMap(),
                                                 toJREMap(),
                                                 validationContext,
                                                 deactivating,
                                                 activating);
    }

    /**
     * Validation for DTM runtime deactivation.
     *
     * @param deactivating the configuration being deactivated
     * @throws ConfigurationException if the configuration change is not acceptable
     */
    void runtimeValidateDeactivate(DTMConfigDesc deactivating)
        throws ConfigurationException
    {
        PrivilegeSettings.runtimeValidateDeactivate(toJREMap(),
                                                    deactivating);
    }

    /**
     * Registers each named settings.
     *
     * @param activated the configuration being activated
     */
    void onActivate(DTMConfigDesc activated)
    {
        // Names are registered first and include references are recorded afterwards, so includes
        // between settings of this group point at names that are already registered.
        java.util.Map<String, PrivilegeSettings> named = toJREMap();
        for (java.util.Map.Entry<String, PrivilegeSettings> ent : named.entrySet())
        {
            PrivilegeSettingsRegistry.getInstance().createReferenceable(ent.getKey(), ent.getValue());
        }

        PrivilegeSettings.onActivate(named,
                                     activated);
    }

    /**
     * Removes each named settings from the registry.
     *
     * @param deactivated the configuration being deactivated
     */
    void onDeactivate(DTMConfigDesc deactivated)
    {
        // This is the reverse of onActivate: references are removed before the names they point to
        // are deleted.
        PrivilegeSettings.onDeactivate(toJREMap(),
                                       deactivated);

        for (String name : privilegeSettings.keySet())
        {
            PrivilegeSettingsRegistry.getInstance().deleteReferenceable(name);
        }
    }

    /**
     * Dropped names are removed from the registry, new ones are registered, and kept ones get
     * the new contents.
     *
     * @param prevGroup the group of the configuration being replaced
     * @param deactivated the configuration being replaced
     * @param activated the configuration being activated
     */
    void onReplace(PrivilegeSettingsGroup prevGroup,
                   DTMConfigDesc deactivated,
                   DTMConfigDesc activated)
    {
        // Names that the new version drops are deleted first.
        for (String name : prevGroup.privilegeSettings.keySet())
        {
            if (!privilegeSettings.containsKey(name))
            {
                PrivilegeSettingsRegistry.getInstance().deleteReferenceable(name);
            }
        }

        java.util.Map<String, PrivilegeSettings> named = toJREMap();
        for (java.util.Map.Entry<String, PrivilegeSettings> ent : named.entrySet())
        {
            if (prevGroup.privilegeSettings.containsKey(ent.getKey()))
            {
                // A kept name keeps its registry entry, and so the references to it, and only its
                // contents are swapped. The entry is expected to exist because the previous
                // version registered it on activation.
                PrivilegeSettingsRegistry.getInstance().getReferenceable(ent.getKey()).objectContents = ent.getValue();
            }
            else
            {
                PrivilegeSettingsRegistry.getInstance().createReferenceable(ent.getKey(), ent.getValue());
            }
        }

        PrivilegeSettings.onReplace(prevGroup.toJREMap(),
                                    named,
                                    deactivated,
                                    activated);
    }

    /**
     * Refuses a name that an active configuration already defines.
     */
    private void checkIsNew(String name, DTMConfigDesc activating)
        throws ConfigurationException
    {
        // Any registered entry counts, including one from this configuration's own active version,
        // which is why runtimeValidateReplace skips kept names.
        ConfigurationObjectReferences ref = PrivilegeSettingsRegistry.getInstance().getReferenceable(name);
        if (ref != null)
        {
            throw new ConfigurationException(
                MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_ALREADY_EXISTS,
                                     activating.version.groupId,
                                     activating.version.groupKindId,
                                     activating.version.versionId,
                                     name,
                                     ref.getOwningConfigDesc()));
        }
    }

    /**
     * Builds a new LinkedHashMap on every call, keeping the parser map's order. Each value is
     * cast, so a value that is not a PrivilegeSettings throws ClassCastException.
     */
    private java.util.Map<String, PrivilegeSettings> toJREMap()
    {
        java.util.Map<String, PrivilegeSettings> named = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, Object> ent : privilegeSettings.entrySet())
        {
            named.put(ent.getKey(), (PrivilegeSettings)ent.getValue());
        }
        return named;
    }
}
