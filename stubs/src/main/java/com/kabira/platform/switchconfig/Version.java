// Stand-in for the platform's configuration version: one loaded configuration file.
package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;

import java.util.Collections;
import java.util.List;

public class Version extends ManagedObject {

    public enum State {
        Active, Inactive
    }

    /** The configuration name. */
    public final String groupId;
    /** The configuration type. */
    public final String groupKindId;
    public final String versionId;
    public State state = State.Inactive;
    private final List<Config> configs;

    public Version(String groupId, String groupKindId, String versionId, List<Config> configs) {
        this.groupId = groupId;
        this.groupKindId = groupKindId;
        this.versionId = versionId;
        this.configs = Collections.unmodifiableList(configs);
    }

    /**
     * The configuration objects of the file, in file order.
     */
    public List<Config> getConfigs() {
        return configs;
    }
}
