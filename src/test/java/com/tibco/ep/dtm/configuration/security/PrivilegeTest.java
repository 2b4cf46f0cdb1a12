/*
 * Checks how privilege settings and role mappings reach the runtime role manager. The tests
 * activate configurations and read each role's resolved privileges back through privilegesOf,
 * rendered as text. Other tests compare refusal messages for unknown includes, include cycles,
 * names already defined elsewhere, and references that block deactivation or a replace. Settings
 * names are global across active configurations, so one configuration can include settings defined
 * by another.
 */
package com.tibco.ep.dtm.configuration.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.ep.security.realm.PrivilegeConfig;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PrivilegeTest extends NodeTestSupport {

    /**
     * Role maps are keyed first by configuration name, then by role. An unknown configuration or
     * role ends in a NullPointerException. Each privilege becomes its display name plus " on
     * resource" when it has one, for example "StreamEnqueue on orders".
     */
    private static List<String> privilegesOf(String configName, String role) {
        Map<String, PrivilegeConfig[]> roleMap = ShiroRealmRegistry.getInstance().getRoleManager().getRoleMaps().get(configName);
        return Arrays.stream(roleMap.get(role))
                .map(p -> p.getPrivilege() + (p.getResource() == null ? "" : " on " + p.getResource())).toList();
    }

    @Test
    void roleMapResolvesIncludesAndAddsImplicitControlPrivileges() throws Exception {
        // priv-streams includes priv-status, so resolving it must follow the include to a second
        // settings object.
        activate("priv-named", "1", """
                PrivilegeSettingsGroup {
                    privilegeSettings {
                        priv-streams { privileges = [ { privilege = STREAM_ENQUEUE, resource = orders } ], includes = [ priv-status ] }
                        priv-status { privileges = [ { privilege = STREAM_STATUS } ] }
                    }
                }""");
        // trader gets privileges both from the included settings and from the privileges map.
        // auditor appears only in the privileges map.
        activate("priv-roles", "1", """
                RoleToPrivilegeMappings {
                    roles {
                        trader { includes = [ priv-streams ] }
                        reader { privileges = [ { privilege = STREAM_DEQUEUE, resource = fills } ] }
                        viewer { privileges = [ { privilege = LV_TABLE_LIST } ] }
                    }
                    privileges { trader = [ { privilege = API_CONNECT } ], auditor = [ { privilege = LV_ALL } ] }
                }""");
        // The expected order traces resolution. First comes priv-streams' own StreamEnqueue on
        // orders, then its included priv-status, then APIConnect from the privileges map. Last
        // come the implicit StreamEnqueue on system.control and StreamStatus. StreamStatus appears
        // twice, so duplicates are kept.
        assertEquals(List.of("StreamEnqueue on orders", "StreamStatus", "APIConnect", "StreamEnqueue on system.control",
                "StreamStatus"), privilegesOf("priv-roles", "trader"));
        // A dequeue privilege likewise gains StreamDequeue on system.control and StreamStatus at
        // the end.
        assertEquals(List.of("StreamDequeue on fills", "StreamDequeue on system.control", "StreamStatus"),
                privilegesOf("priv-roles", "reader"));
        // A LiveView privilege gains no implicit control privileges.
        assertEquals(List.of("LiveViewTableList"), privilegesOf("priv-roles", "viewer"));
        // A role named only in the privileges map still gets its own role map entry.
        assertEquals(List.of("LiveViewAll"), privilegesOf("priv-roles", "auditor"));
    }

    @Test
    void privilegeSettingsRefuseUnknownIncludesCyclesAndTakenNames() throws Exception {
        // All problems come back in one comma-joined message. A cycle is reported once for each
        // member, each time starting from that member.
        assertEquals("Configuration priv-bad of type " + TYPE + ", version 1: invalid privilege settings: "
                + "Privilege settings priv-a include unknown privilege settings priv-none, "
                + "Privilege settings priv-b include themselves: priv-b -> priv-c -> priv-b, "
                + "Privilege settings priv-c include themselves: priv-c -> priv-b -> priv-c",
                refused("priv-bad", "1", """
                PrivilegeSettingsGroup {
                    privilegeSettings {
                        priv-a { includes = [ priv-none ] }
                        priv-b { includes = [ priv-c ] }
                        priv-c { includes = [ priv-b ] }
                    }
                }"""));
        // Includes written directly on a role are named as "(role r)" in the message.
        assertEquals("Configuration priv-role of type " + TYPE + ", version 1: invalid privilege settings: "
                + "Privilege settings (role r) include unknown privilege settings priv-none",
                refused("priv-role", "1", "RoleToPrivilegeMappings { roles { r { includes = [ priv-none ] } } }"));

        // Defines priv-taken so that the next configuration's identical name clashes with an
        // active one.
        activate("priv-owner", "1", "PrivilegeSettingsGroup { privilegeSettings { priv-taken {} } }");
        assertEquals("Configuration priv-clash of type " + TYPE + ", version 1: privilege settings priv-taken are already "
                + "defined by configuration priv-owner of type " + TYPE + ", version 1",
                refused("priv-clash", "1", "PrivilegeSettingsGroup { privilegeSettings { priv-taken {} } }"));
    }

    @Test
    void includedSettingsStayWhileReferencedAndReferencesMoveOnReplace() throws Exception {
        // priv-lib defines two settings, and priv-user includes only priv-lib-a.
        activate("priv-lib", "1", "PrivilegeSettingsGroup { privilegeSettings { priv-lib-a {}, priv-lib-b {} } }");
        activate("priv-user", "1", "RoleToPrivilegeMappings { roles { r { includes = [ priv-lib-a ] } } }");
        // The %s is the referenced settings name. The message names the active priv-lib version
        // and the configuration that includes it.
        String referenced = "Configuration priv-lib of type " + TYPE + ", version 1: privilege settings %s are included "
                + "by Privilege settings (role r) in configuration priv-user, " + TYPE;
        assertEquals(referenced.formatted("priv-lib-a"), refusedDeactivation("priv-lib"));
        // A replace that drops priv-lib-a is refused with the same message, which still says
        // version 1, the active version, not the refused version 2.
        assertEquals(referenced.formatted("priv-lib-a"),
                refused("priv-lib", "2", "PrivilegeSettingsGroup { privilegeSettings { priv-lib-b {} } }"));

        // Moving the reference to priv-lib-b first is what lets priv-lib version 2 drop priv-lib-a
        // on the next line.
        activate("priv-user", "2", "RoleToPrivilegeMappings { roles { r { includes = [ priv-lib-b ] } } }");
        activate("priv-lib", "2", "PrivilegeSettingsGroup { privilegeSettings { priv-lib-b {} } }");
        assertEquals(referenced.replace("version 1", "version 2").formatted("priv-lib-b"), refusedDeactivation("priv-lib"));

        // A single configuration may define settings and include them itself.
        activate("priv-self", "1", "PrivilegeSettingsGroup { privilegeSettings { priv-self-a {} } }\n"
                + "RoleToPrivilegeMappings { roles { r { includes = [ priv-self-a ] } } }");
        // The replacement drops priv-self-a. The include is reported as unknown, not as still
        // referenced, so settings defined only by the outgoing version do not count for the new
        // version's includes.
        assertEquals("Configuration priv-self of type " + TYPE + ", version 2: invalid privilege settings: "
                + "Privilege settings (role r) include unknown privilege settings priv-self-a",
                refused("priv-self", "2", "RoleToPrivilegeMappings { roles { r { includes = [ priv-self-a ] } } }"));
    }
}
