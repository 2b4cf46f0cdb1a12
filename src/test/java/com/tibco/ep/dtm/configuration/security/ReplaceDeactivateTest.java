/*
 * Exercises replacing and deactivating security configurations. A replace may not change an
 * object's kind or a local realm's initial principals, and default-realm can be neither replaced
 * nor deactivated. References from other configurations block deactivation and must be moved
 * before a target can drop the referenced object. A final test checks that trusted hosts, realms,
 * profiles, role maps and reference entries all leave the runtime registries with their
 * configuration.
 */
package com.tibco.ep.dtm.configuration.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import org.junit.jupiter.api.Test;

class ReplaceDeactivateTest extends NodeTestSupport {

    @Test
    void replaceRefusesRealmAndProfileTypeChanges() throws Exception {
        // One configuration holds a realm and a profile, so version 2 can change the kind of
        // either one.
        activate("type", "1", "LocalAuthenticationRealm { name = type-realm }\n"
                + "SecureCommunicationClientProfile { name = type-profile }");
        // Only the realm's kind differs here. This message puts both versions in its text rather
        // than after the type.
        assertEquals("Configuration type of type " + TYPE + ": authentication realm type-realm is a LocalAuthenticationRealm "
                + "in version 1 and cannot become a LDAPAuthenticationRealm in version 2",
                refused("type", "2", "LDAPAuthenticationRealm { name = type-realm, servers = [] }\n"
                        + "SecureCommunicationClientProfile { name = type-profile }"));
        // The realm kind is unchanged this time, so the profile's kind check is reached, and its
        // message carries ", version 2".
        assertEquals("Configuration type of type " + TYPE + ", version 2: secure communication profile type-profile is a "
                + "SecureCommunicationClientProfile in version 1 and cannot become a SecureCommunicationServerProfile",
                refused("type", "2", "LocalAuthenticationRealm { name = type-realm }\n"
                        + "SecureCommunicationServerProfile { name = type-profile }"));
    }

    @Test
    void replaceKeepsInitialPrincipalsAndTheDefaultRealm() throws Exception {
        // The three slots are the realm name, requireTrustedHostMembership and ann's role.
        String local = "LocalAuthenticationRealm { name = %s, requireTrustedHostMembership = %s, "
                + "initialPrincipals = [ { userName = ann, password = p, roles = [ %s ] } ] }";
        activate("keep", "1", local.formatted("keep", false, "a"));
        // Only ann's role differs from version 1, and that is enough to refuse the replace.
        assertEquals("The initial principals of local authentication realm keep cannot be changed",
                refused("keep", "2", local.formatted("keep", false, "b")));
        // Changing only the trusted-host flag is allowed, and the replacement's value reaches the
        // realm settings.
        activate("keep", "2", local.formatted("keep", true, "a"));
        assertTrue(realmConfig("keep").isRequireTrustedHostMembership());

        String prohibited = "Authentication realm default-realm cannot be replaced or deactivated";
        // This name also stays in the teardown stack, and teardown's deactivate is refused there
        // as well.
        activate("keep-default", "1", local.formatted("default-realm", false, "a"));
        // Version 2 is identical to version 1, so the refusal comes from the realm name alone.
        assertEquals(prohibited, refused("keep-default", "2", local.formatted("default-realm", false, "a")));
        assertEquals(prohibited, refusedDeactivation("keep-default"));
    }

    @Test
    void referencesBlockDeactivationAndMoveOnReplace() throws Exception {
        // HOCON list form defines two realms and two client profiles in one configuration.
        activate("ref-targets", "1", "LocalAuthenticationRealm = [ { name = ref-local-1 }, { name = ref-local-2 } ]\n"
                + "SecureCommunicationClientProfile = [ { name = ref-client-1 }, { name = ref-client-2 } ]");
        // %s picks which local realm the fallback references, 1 or 2; the LDAP template below does
        // the same for its client profile.
        String jwt = "TroposAuthenticationRealm { name = ref-jwt, fallbackAuthenticationRealmName = ref-local-%s }\n";
        String ldap = "LDAPAuthenticationRealm { name = ref-ldap, servers = [ { secureCommunicationProfileName = ref-client-%s, "
                + "systemPrincipal = a, systemPassword = p, principalSearchRoots = [ r ] } ] }";
        activate("ref-user", "1", jwt.formatted("1") + ldap.formatted("1"));
        // ref-client-1 is also referenced, by the LDAP server, but the message names only the
        // realm reference.
        assertEquals("Configuration ref-targets of type " + TYPE + ", version 1: authentication realm ref-local-1 is "
                + "referenced by Authentication realm ref-jwt in configuration ref-user, " + TYPE,
                refusedDeactivation("ref-targets"));

        // The references move to the 2 targets first, which is what lets ref-targets version 2
        // drop both 1 objects.
        activate("ref-user", "2", jwt.formatted("2") + ldap.formatted("2"));
        activate("ref-targets", "2", "LocalAuthenticationRealm { name = ref-local-2 }\n"
                + "SecureCommunicationClientProfile { name = ref-client-2 }");
        assertEquals("Configuration ref-targets of type " + TYPE + ", version 2: authentication realm ref-local-2 is "
                + "referenced by Authentication realm ref-jwt in configuration ref-user, " + TYPE,
                refusedDeactivation("ref-targets"));

        // Version 3 drops the Tropos realm, so the only remaining reference is the LDAP server's
        // profile. Server 0 is the first entry of servers.
        activate("ref-user", "3", ldap.formatted("2"));
        assertEquals("Configuration ref-targets of type " + TYPE + ", version 2: secure communication profile ref-client-2 "
                + "is referenced by LDAP server 0 of realm ref-ldap, ref-user, " + TYPE, refusedDeactivation("ref-targets"));
    }

    @Test
    void trustedHostsAndTheRestOfTheRuntimeLeaveWithTheirConfiguration() throws Exception {
        // Shared by all three versions; only the TrustedHosts block comes and goes.
        String rest = """
                LocalAuthenticationRealm { name = clear }
                SecureCommunicationClientProfile { name = clear }
                RoleToPrivilegeMappings { roles { r { privileges = [ { privilege = API_CONNECT } ] } } }""";
        ShiroRealmRegistry registry = ShiroRealmRegistry.getInstance();
        // Trusted hosts are kept under the configuration's name.
        activate("clear", "1", rest + "\nTrustedHosts { hosts = [ clear-a, clear-b ] }");
        assertArrayEquals(new String[] { "clear-a", "clear-b" }, registry.getTrustedHostsManager().getTrustedHosts().get("clear"));
        activate("clear", "2", rest);
        // A replace without TrustedHosts removes the entry rather than keeping version 1's hosts.
        assertNull(registry.getTrustedHostsManager().getTrustedHosts().get("clear"));
        activate("clear", "3", rest + "\nTrustedHosts { hosts = [ clear-c ] }");
        // Re-adding hosts gives only the new list, with nothing left over from version 1.
        assertArrayEquals(new String[] { "clear-c" }, registry.getTrustedHostsManager().getTrustedHosts().get("clear"));
        assertNotNull(registry.getRealm("clear"));

        // Called directly, so "clear" stays in the teardown stack; teardown's repeat deactivation
        // is refused and ignored.
        node.deactivate("clear");
        assertNull(registry.getTrustedHostsManager().getTrustedHosts().get("clear"));
        assertNull(registry.getRealm("clear"));
        assertNull(registry.getRoleManager().getRoleMaps().get("clear"));
        assertFalse(SecureCommunicationConfigRegistry.getInstance().getConfigs().stream().anyMatch(p -> p.getName().equals("clear")));
        // The reference registries of this package must also forget the realm and profile, or
        // later configurations could still reference them.
        assertNull(AuthenticationRealmRegistry.getInstance().getReferenceable("clear"));
        assertNull(SecureCommunicationProfileRegistry.getInstance().getReferenceable("clear"));
    }
}
