/*
 * Tests node-level wiring: start and stop of the node, agreement between schema resources and
 * configuration classes, the privilege-to-permission mapper, the registries' refusal of unknown
 * names, and the copy returned for builtin trusted hosts. Several tests act on process-wide
 * singletons such as ShiroRealmRegistry and BuiltinTrustedHosts.
 */
package com.tibco.ep.dtm.configuration.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigValue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class NodeTest extends NodeTestSupport {

    @Test
    void startInstallsTheMapperAndStopEndsTheChanges() throws Exception {
        ShiroRealmRegistry registry = ShiroRealmRegistry.getInstance();
        node.stop();
        // The mapper is cleared while the node is stopped, so the assert below can only pass if
        // start installs a new one.
        registry.getRoleManager().setPermissionMapper(null);
        node.start();
        assertInstanceOf(ConfigPermissionMapper.class, registry.getRoleManager().getPermissionMapper());

        activate("node-on", "1", "LocalAuthenticationRealm { name = node-on }");
        assertNotNull(registry.getRealm("node-on"));
        // Deactivation has to remove the realm from the realm registry.
        node.deactivate("node-on");
        assertNull(registry.getRealm("node-on"));

        node.stop();
        // Once stopped, an activation no longer reaches the realm registry; the test leaves the
        // node stopped.
        activate("node-off", "1", "LocalAuthenticationRealm { name = node-off }");
        assertNull(registry.getRealm("node-off"));
    }

    @Test
    void everySchemaLoadsAndListsTheKeysOfItsClasses() throws Exception {
        for (String path : new SecuritySchemaInfoProvider().getSchemaResourcePaths()) {
            com.typesafe.config.Config schema = ConfigFactory.parseResources(path,
                    ConfigParseOptions.defaults().setAllowMissing(false));
            // A schema's file name must match its configuration value.
            assertTrue(path.endsWith("/" + schema.getString("configuration") + ".schema"), path);
            for (Map.Entry<String, ConfigValue> object : schema.getObject("objects").entrySet()) {
                Map<String, Object> keys = new TreeMap<>();
                // Walks from the class named by TYPE and the object key up to Configuration,
                // treating every non-static, non-final field as a key.
                for (Class<?> c = Class.forName(TYPE + "." + object.getKey()); c != Configuration.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                            keys.put(field.getName(),
                                    field.isAnnotationPresent(Configuration.Mandatory.class) ? "mandatory" : "optional");
                        }
                    }
                }
                // Both sides are TreeMaps, so the order of keys in the schema does not matter.
                assertEquals(keys, new TreeMap<>(((ConfigObject) object.getValue()).unwrapped()), path);
            }
        }
    }

    @Test
    void permissionMapperMapsEachPrivilegeToItsOwnPermissionAndBack() {
        ConfigPermissionMapper mapper = new ConfigPermissionMapper();
        for (Privilege.PrivilegeType type : Privilege.PrivilegeType.values()) {
            // Every privilege type must survive the round trip to a permission and back.
            assertEquals(type.getValue(), mapper.permissionToPrivilege(mapper.privilegeToPermission(type.getValue())));
        }
        // The mapping is directional: a privilege name maps to a permission, but a permission
        // string is not taken as a privilege, nor a privilege name as a permission.
        assertEquals("alert:*", mapper.privilegeToPermission("LiveViewAlertAll"));
        assertNull(mapper.privilegeToPermission("alert:*"));
        assertNull(mapper.permissionToPrivilege("LiveViewAlertAll"));
    }

    @Test
    void registriesRefuseReferencesToUnknownNames() throws Exception {
        // Unknown names are refused with messages that include the type of object that was asked
        // for.
        assertEquals("Authentication realm node-ref does not exist", assertThrows(ConfigurationException.class,
                () -> AuthenticationRealmRegistry.getInstance().checkIsReferenceable("node-ref")).getMessage());
        assertEquals("Secure communication profile node-ref does not exist", assertThrows(ConfigurationException.class,
                () -> SecureCommunicationProfileRegistry.getInstance().checkIsReferenceable("node-ref")).getMessage());

        activate("node-ref", "1", "LocalAuthenticationRealm { name = node-ref }\n"
                + "SecureCommunicationClientProfile { name = node-ref }");
        // After activation the same checks pass without throwing.
        AuthenticationRealmRegistry.getInstance().checkIsReferenceable("node-ref");
        SecureCommunicationProfileRegistry.getInstance().checkIsReferenceable("node-ref");
    }

    @Test
    void builtinTrustedHostsAreACopy() {
        assertEquals(Set.of(), BuiltinTrustedHosts.getHosts());
        // Duplicates in the array collapse in the returned set.
        BuiltinTrustedHosts.setHosts(new String[] { "node-a", "node-b", "node-a" });
        try {
            Set<String> hosts = BuiltinTrustedHosts.getHosts();
            assertEquals(Set.of("node-a", "node-b"), hosts);
            // Clearing the returned set leaves the stored hosts unchanged.
            hosts.clear();
            assertEquals(Set.of("node-a", "node-b"), BuiltinTrustedHosts.getHosts());
        } finally {
            // Resets to empty so other tests see the starting state.
            BuiltinTrustedHosts.setHosts(new String[0]);
        }
    }
}
