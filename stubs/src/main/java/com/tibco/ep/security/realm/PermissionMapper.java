// Stand-in for the security runtime's mapping between privileges and permissions.
package com.tibco.ep.security.realm;

public interface PermissionMapper {

    String privilegeToPermission(String privilege);

    String permissionToPrivilege(String permission);
}
