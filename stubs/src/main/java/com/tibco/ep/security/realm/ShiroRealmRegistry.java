// Stand-in for the security runtime's registry of realms, role maps and trusted hosts. It keeps
// what it is given, for the node to show.
package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityRuntimeException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.realm.AuthorizingRealm;

public final class ShiroRealmRegistry {

    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();

    private final Map<String, ConfigManagedRealm> realms = new LinkedHashMap<>();
    private final RoleManager roleManager = new RoleManager();
    private final TrustedHostsManager trustedHostsManager = new TrustedHostsManager();

    private ShiroRealmRegistry() {
    }

    public static ShiroRealmRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void addRealm(RealmConfig config) {
        if (realms.containsKey(config.getName())) {
            throw new SecurityRuntimeException("Realm " + config.getName() + " is already registered");
        }
        realms.put(config.getName(), new ConfigManagedRealm(config));
    }

    public synchronized void removeRealm(RealmConfig config) {
        realms.remove(config.getName());
    }

    /**
     * Returns the named realm, or null when there is none.
     */
    public synchronized AuthorizingRealm getRealm(String name) {
        return realms.get(name);
    }

    /**
     * The registered realms, for the node to show.
     */
    public synchronized List<ConfigManagedRealm> getRealms() {
        return new ArrayList<>(realms.values());
    }

    public RoleManager getRoleManager() {
        return roleManager;
    }

    public TrustedHostsManager getTrustedHostsManager() {
        return trustedHostsManager;
    }

    /**
     * The role maps of the active configurations, by configuration name.
     */
    public static final class RoleManager {

        private final Map<String, Map<String, PrivilegeConfig[]>> roleMaps = new LinkedHashMap<>();
        private volatile PermissionMapper permissionMapper;

        public void setPermissionMapper(PermissionMapper permissionMapper) {
            this.permissionMapper = permissionMapper;
        }

        public PermissionMapper getPermissionMapper() {
            return permissionMapper;
        }

        public synchronized void onActivate(String configName, Map<String, PrivilegeConfig[]> roleMap) {
            roleMaps.put(configName, roleMap);
        }

        public synchronized void onReplace(String configName, Map<String, PrivilegeConfig[]> roleMap) {
            roleMaps.put(configName, roleMap);
        }

        public synchronized void onDeactivate(String configName) {
            roleMaps.remove(configName);
        }

        public synchronized Map<String, Map<String, PrivilegeConfig[]>> getRoleMaps() {
            return new LinkedHashMap<>(roleMaps);
        }
    }

    /**
     * The trusted hosts of the active configurations, by configuration name.
     */
    public static final class TrustedHostsManager {

        private final Map<String, String[]> trustedHosts = new LinkedHashMap<>();

        public synchronized void onActivate(String configName, String[] hosts) {
            trustedHosts.put(configName, hosts);
        }

        public synchronized void onReplace(String configName, String[] hosts) {
            trustedHosts.put(configName, hosts);
        }

        public synchronized void onDeactivate(String configName) {
            trustedHosts.remove(configName);
        }

        public synchronized Map<String, String[]> getTrustedHosts() {
            return new LinkedHashMap<>(trustedHosts);
        }
    }
}
