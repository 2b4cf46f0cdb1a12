// Stand-in for the security runtime's realm settings.
package com.tibco.ep.security.realm;

public interface RealmConfig {

    String getName();

    boolean isRequireTrustedHostMembership();
}
