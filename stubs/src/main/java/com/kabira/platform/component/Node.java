// Stand-in for the node that hosts the security configuration: it does the node's part and no
// more. At its start it loads the package's schemas and starts ComponentNotifier; it loads HOCON
// configuration files into versions and hands each activate, replace and deactivate to the
// configuration listeners of the file's type; at its end it stops the notifier.
//
//     Node [activate FILE | deactivate NAME | show]...
//
// runs the commands in order and exits with 1 when one was refused, else 0.
package com.kabira.platform.component;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationListener;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.security.ComponentNotifier;
import com.tibco.ep.dtm.configuration.security.SecuritySchemaInfoProvider;
import com.tibco.ep.security.comm.SecureCommunicationConfig;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.FallbackUsingRealmConfig;
import com.tibco.ep.security.realm.PermissionMapper;
import com.tibco.ep.security.realm.PrivilegeConfig;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.shiro.realm.AuthorizingRealm;

public class Node {

    private final Notifier notifier = new ComponentNotifier();

    /**
     * Loads every schema of the package, then starts the notifier.
     *
     * @throws ConfigurationException naming a schema that cannot be loaded
     */
    public void start() throws ConfigurationException {
        for (String path : new SecuritySchemaInfoProvider().getSchemaResourcePaths()) {
            try {
                ConfigFactory.parseResources(Node.class.getClassLoader(), path,
                        ConfigParseOptions.defaults().setAllowMissing(false));
            } catch (ConfigException ex) {
                throw new ConfigurationException("Cannot load schema " + path + ": " + ex.getMessage(), ex);
            }
        }
        notifier.preConfigurationInitialize();
    }

    public void stop() {
        notifier.postConfigurationTerminate();
    }

    /**
     * Activates a configuration file, as a replace when a configuration of the same name and type
     * is active.
     *
     * @return the activated version
     * @throws ConfigurationException when the file cannot be loaded or a listener refuses it
     */
    public Version activate(Path file) throws ConfigurationException {
        Version activating = Configuration.load(file);
        Version active = findActive(activating.groupId, activating.groupKindId);
        List<ConfigurationListener> listeners = listeners(activating.groupKindId);
        try {
            for (ConfigurationListener listener : listeners) {
                if (active == null) {
                    listener.auditActivate(activating);
                } else {
                    listener.auditReplace(active, activating);
                }
            }
        } catch (ConfigurationException ex) {
            ManagedObject.delete(activating);
            throw ex;
        }

        activating.state = Version.State.Active;
        if (active == null) {
            for (ConfigurationListener listener : listeners) {
                listener.activated(activating);
            }
        } else {
            active.state = Version.State.Inactive;
            for (ConfigurationListener listener : listeners) {
                listener.replaced(active, activating);
            }
        }
        return activating;
    }

    /**
     * Deactivates the active configuration of that name and deletes its version.
     *
     * @throws ConfigurationException when there is none or a listener refuses it
     */
    public void deactivate(String name) throws ConfigurationException {
        Version deactivating = findActive(name, null);
        if (deactivating == null) {
            throw new ConfigurationException("No active configuration " + name);
        }
        List<ConfigurationListener> listeners = listeners(deactivating.groupKindId);
        for (ConfigurationListener listener : listeners) {
            listener.auditDeactivate(deactivating);
        }
        deactivating.state = Version.State.Inactive;
        for (ConfigurationListener listener : listeners) {
            listener.deactivated(deactivating);
        }
        ManagedObject.delete(deactivating);
    }

    /**
     * Prints the state of the security runtime.
     */
    public void show(PrintStream out) {
        out.println("Realms:");
        for (ConfigManagedRealm realm : ShiroRealmRegistry.getInstance().getRealms()) {
            String fallback = "";
            if (realm.getConfig() instanceof FallbackUsingRealmConfig) {
                AuthorizingRealm fallbackRealm = ((FallbackUsingRealmConfig) realm.getConfig()).getFallbackAuthenticationRealm();
                fallback = ", fallback " + (fallbackRealm == null ? null : fallbackRealm.getName());
            }
            out.println("    " + realm.getName() + " (" + realm.getConfig().getClass().getSimpleName() + ")" + fallback);
        }

        out.println("Secure communication profiles:");
        for (SecureCommunicationConfig profile : SecureCommunicationConfigRegistry.getInstance().getConfigs()) {
            out.println("    " + profile.getName() + " (" + profile.getClass().getSimpleName() + "), trust store "
                    + profile.getTrustStore());
        }

        out.println("Trusted hosts:");
        for (Map.Entry<String, String[]> ent : ShiroRealmRegistry.getInstance().getTrustedHostsManager()
                .getTrustedHosts().entrySet()) {
            out.println("    " + ent.getKey() + ": " + String.join(", ", ent.getValue()));
        }

        out.println("Role maps:");
        ShiroRealmRegistry.RoleManager roleManager = ShiroRealmRegistry.getInstance().getRoleManager();
        PermissionMapper mapper = roleManager.getPermissionMapper();
        for (Map.Entry<String, Map<String, PrivilegeConfig[]>> roleMap : roleManager.getRoleMaps().entrySet()) {
            out.println("    " + roleMap.getKey() + ":");
            for (Map.Entry<String, PrivilegeConfig[]> role : new TreeMap<>(roleMap.getValue()).entrySet()) {
                out.println("        " + role.getKey() + ":");
                for (PrivilegeConfig privilege : role.getValue()) {
                    out.println("            " + privilege.getPrivilege()
                            + (privilege.getResource() == null ? "" : " on " + privilege.getResource())
                            + ", permission " + mapper.privilegeToPermission(privilege.getPrivilege()));
                }
            }
        }
    }

    /**
     * The active version of that name and type (any type when null), or null.
     */
    private static Version findActive(String name, String type) {
        for (Version version : ManagedObject.extent(Version.class)) {
            if (version.state == Version.State.Active && version.groupId.equals(name)
                    && (type == null || version.groupKindId.equals(type))) {
                return version;
            }
        }
        return null;
    }

    private static List<ConfigurationListener> listeners(String type) {
        List<ConfigurationListener> listeners = new ArrayList<>();
        for (ConfigurationListener listener : ManagedObject.extent(ConfigurationListener.class)) {
            if (listener.getGroupKindId().equals(type)) {
                listeners.add(listener);
            }
        }
        return listeners;
    }

    public static void main(String[] args) {
        Node node = new Node();
        try {
            node.start();
        } catch (ConfigurationException ex) {
            System.out.println(ex.getMessage());
            System.exit(1);
        }

        boolean refused = false;
        for (int i = 0; i < args.length; i++) {
            try {
                if (args[i].equals("activate") && i + 1 < args.length) {
                    Version version = node.activate(Paths.get(args[++i]));
                    System.out.println("Activated " + version.groupId + " version " + version.versionId);
                } else if (args[i].equals("deactivate") && i + 1 < args.length) {
                    node.deactivate(args[++i]);
                    System.out.println("Deactivated " + args[i]);
                } else if (args[i].equals("show")) {
                    node.show(System.out);
                } else {
                    throw new ConfigurationException("Usage: Node [activate FILE | deactivate NAME | show]...");
                }
            } catch (ConfigurationException ex) {
                System.out.println("Refused: " + ex.getMessage());
                refused = true;
            }
        }

        node.stop();
        System.exit(refused ? 1 : 0);
    }
}
