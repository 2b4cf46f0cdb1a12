/*
 * Wraps the Version of a configuration change, which messages and registry calls read through a
 * DTMConfigDesc.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.Version;

/**
 * Describes the configuration of a change: its version, for messages and for the registry calls
 * that need it.
 */
final class DTMConfigDesc
{
    final Version version;

    DTMConfigDesc(Version version)
    {
        this.version = version;
    }
}
