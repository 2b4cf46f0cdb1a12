// Stand-in for the security runtime's privilege on a resource.
package com.tibco.ep.security.realm;

public interface PrivilegeConfig {

    String getPrivilege();

    String getResource();
}
