/*
 * Checks secure communication profiles and the LDAP realms that use them. It covers password
 * decryption, key and trust store checks, profile name uniqueness, and the type of profile an LDAP
 * server may name. It also checks what the activated profiles look like in the runtime and through
 * the get lookups of the client and server profile classes. LDAP fills a realm body from three
 * values, and refused compares the messages of configurations that should fail.
 */
package com.tibco.ep.dtm.configuration.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.security.comm.SecureCommunicationConfig;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.realm.ldap.LDAPRealmConfig;
import com.tibco.ep.security.realm.ldap.LDAPServerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SecureCommunicationTest extends NodeTestSupport {

    /**
     * Format slots: realm name, client profile name and system password. A password starting with
     * "#!" is taken as encrypted. In a formatted string, "#!%%" yields "#!%", which cannot be
     * decrypted.
     */
    private static final String LDAP = """
            LDAPAuthenticationRealm {
                name = %s
                servers = [ {
                    secureCommunicationProfileName = %s
                    systemPrincipal = "cn=admin"
                    systemPassword = "%s"
                    principalSearchRoots = [ "dc=example" ]
                } ]
            }""";

    @Test
    void ldapServersNeedADecryptableSystemPasswordAndAClientProfile() throws Exception {
        // ldap-client does not exist yet, but only the password problem is reported, so the
        // password is checked first and this failure stops the remaining checks.
        assertEquals("The LDAP server system password cannot be decrypted",
                refused("ldap", "1", LDAP.formatted("ldap", "ldap-client", "#!%%")));
        // A profile defined in the same configuration is found, but a server profile is refused
        // for an LDAP server.
        assertEquals("Secure communication profile ldap-server is not a client profile",
                refused("ldap", "1", "SecureCommunicationServerProfile { name = ldap-server }\n"
                        + LDAP.formatted("ldap", "ldap-server", "p")));
        assertEquals("Secure communication profile ldap-client does not exist",
                refused("ldap", "1", LDAP.formatted("ldap", "ldap-client", "p")));

        // Profiles activated by another configuration are visible to later ones, with the same
        // kind check.
        activate("ldap-profiles", "1", "SecureCommunicationClientProfile { name = ldap-client }\n"
                + "SecureCommunicationServerProfile { name = ldap-server }");
        assertEquals("Secure communication profile ldap-server is not a client profile",
                refused("ldap", "1", LDAP.formatted("ldap", "ldap-server", "p")));
        // This encrypted password is accepted, and the profile now exists.
        activate("ldap", "1", LDAP.formatted("ldap", "ldap-client", "#!cA=="));
        LDAPServerConfig server = ((LDAPRealmConfig) realmConfig("ldap")).getServers()[0];
        assertEquals("ldap-client", server.getSecureCommunicationConfig().getName());
        // No algorithm is given in LDAP, so BIND is the default.
        assertEquals(LDAPServerConfig.PrincipalAuthenticationAlgorithm.BIND, server.getPrincipalAuthenticationAlgorithm());

        // A realm and a profile may share a name, and the realm may use a profile from its own
        // configuration.
        activate("ldap-inline", "1", "SecureCommunicationClientProfile { name = ldap-inline }\n"
                + LDAP.formatted("ldap-inline", "ldap-inline", "p"));
    }

    @Test
    void profileStoresAndPasswordsAreCheckedTogether() {
        // All five problems are joined into one message: the stores first, then the key, key store
        // and trust store passwords. The store paths appear as written, here absolute paths under
        // the temp directory.
        assertEquals("Key store " + dir.resolve("no.jks") + " does not exist, Trust store " + dir.resolve("no.ts")
                + " does not exist, The key password cannot be decrypted, The key store password cannot be decrypted, "
                + "The trust store password cannot be decrypted",
                refused("store", "1", """
                SecureCommunicationServerProfile {
                    name = store
                    keyStore = "%s"
                    trustStore = "%s"
                    keyPassword = "#!%%"
                    keyStorePassword = "#!%%"
                    trustStorePassword = "#!%%"
                }""".formatted(dir.resolve("no.jks"), dir.resolve("no.ts"))));
    }

    @Test
    void profileNamesAreUniqueWithinAVersionAndAmongActiveOnes() throws Exception {
        // Profile names are unique across client and server kinds within one configuration.
        assertEquals("Configuration uniq-p of type " + TYPE + ", version 1: secure communication profile name uniq-p is "
                + "already used by another object of the same configuration",
                refused("uniq-p", "1", "SecureCommunicationClientProfile { name = uniq-p }\n"
                        + "SecureCommunicationServerProfile { name = uniq-p }"));
        activate("uniq-p", "1", "SecureCommunicationClientProfile { name = uniq-p }");
        // The message names the active configuration and version that already own the profile
        // name.
        assertEquals("Configuration uniq-q of type " + TYPE + ", version 1: secure communication profile name uniq-p is "
                + "already used by configuration uniq-p of type " + TYPE + ", version 1",
                refused("uniq-q", "1", "SecureCommunicationClientProfile { name = uniq-p }"));
    }

    @Test
    void profilesReachTheRuntimeAndGetRefusesTheWrongKind() throws Exception {
        // An empty file passes, so activation checks only that the key store exists, not its
        // contents.
        Path keyStore = Files.createFile(dir.resolve("server.jks"));
        activate("profiles", "1", """
                SecureCommunicationClientProfile { name = profiles-client }
                SecureCommunicationServerProfile {
                    name = profiles-server
                    keyStore = "%s"
                    userNameObjectIdentifierSearchPath = [ emailAddress, DN, uid ]
                    subjectNameElementToUserNameMappings { "CN=Ann" = ann }
                }""".formatted(keyStore));

        // A client profile without a trust store gets the JDK's default cacerts under java.home.
        assertEquals(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString(),
                SecureCommunicationClientProfile.get("profiles-client").getTrustStore());
        SecureCommunicationServerProfile server = SecureCommunicationServerProfile.get("profiles-server");
        // A server profile gets no such default.
        assertNull(server.getTrustStore());
        // emailAddress is turned into its object identifier; DN and uid pass through unchanged.
        assertArrayEquals(new String[] { "1.2.840.113549.1.9.1", "DN", "uid" }, server.getUserNameObjectIdentifierSearchPath());
        assertEquals(Map.of("CN=Ann", "ann"), server.getSubjectNameElementToUserNameMapping());
        // containsAll lets other profiles sit in the singleton registry without failing the check.
        assertTrue(SecureCommunicationConfigRegistry.getInstance().getConfigs().stream()
                .map(SecureCommunicationConfig::getName).toList().containsAll(java.util.List.of("profiles-client", "profiles-server")));

        // Asking for a profile of the wrong kind throws, while an unknown name (see below) returns
        // null.
        assertEquals("Secure communication profile profiles-server is not a client profile", assertThrows(
                ConfigurationException.class, () -> SecureCommunicationClientProfile.get("profiles-server")).getMessage());
        assertEquals("Secure communication profile profiles-client is not a server profile", assertThrows(
                ConfigurationException.class, () -> SecureCommunicationServerProfile.get("profiles-client")).getMessage());
        assertNull(SecureCommunicationClientProfile.get("profiles-none"));
    }
}
