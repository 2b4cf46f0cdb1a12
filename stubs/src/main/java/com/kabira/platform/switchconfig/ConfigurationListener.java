// Stand-in for the platform's configuration listener: it gets the changes of one configuration
// type from the node until it is deleted with ManagedObject.delete.
package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;

public abstract class ConfigurationListener extends ManagedObject {

    private final String groupKindId;

    public ConfigurationListener(String groupKindId) {
        this.groupKindId = groupKindId;
    }

    public String getGroupKindId() {
        return groupKindId;
    }

    public abstract void auditActivate(Version activating) throws ConfigurationException;

    public abstract void auditDeactivate(Version deactivating) throws ConfigurationException;

    public abstract void auditReplace(Version deactivating, Version activating) throws ConfigurationException;

    public abstract void activated(Version activating);

    public abstract void deactivated(Version deactivating);

    public abstract void replaced(Version deactivating, Version activating);
}
