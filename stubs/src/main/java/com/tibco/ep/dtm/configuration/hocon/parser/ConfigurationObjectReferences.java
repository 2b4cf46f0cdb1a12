// Stand-in for the platform's registry entry of one named configuration object.
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Version;

import java.text.MessageFormat;

public class ConfigurationObjectReferences {

    /** The named configuration object. */
    public Object objectContents;

    ConfigurationObjectReferences(Object objectContents) {
        this.objectContents = objectContents;
    }

    /**
     * Names the configuration (name, type, version) that holds the object.
     */
    public String getOwningConfigDesc() {
        Version version = ((Configuration) objectContents).version;
        return MessageFormat.format("configuration {0} of type {1}, version {2}",
                version.groupId, version.groupKindId, version.versionId);
    }
}
