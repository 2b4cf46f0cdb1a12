/*
 * Holds the single registry instance that PrivilegeSettings and PrivilegeSettingsGroup share; the
 * superclass is given PrivilegeSettings.class as the type of objects it registers.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferenceRegistry;

/**
 * Registry of the named PrivilegeSettings of active configurations, and of the references that
 * other privilege settings make to them through their includes.
 */
public final class PrivilegeSettingsRegistry
extends ConfigurationObjectReferenceRegistry
{
    private static final PrivilegeSettingsRegistry INSTANCE =
        new PrivilegeSettingsRegistry();

    public static PrivilegeSettingsRegistry getInstance()
    {
        return INSTANCE;
    }

    private PrivilegeSettingsRegistry()
    {
        super(PrivilegeSettings.class);
    }
}
