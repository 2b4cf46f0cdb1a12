/*
 * Tests authentication realm configurations by activating or refusing HOCON text through
 * NodeTestSupport. Each case checks either the exact refusal message or the realm config that ends
 * up registered. The tests cover merged local principals, realm names that must be unique within a
 * version and among active configurations, the one-of-a-kind admin and Kerberos realms, Kerberos
 * file and fallback checks, OIDC client secrets and Tropos defaults. Within a test, later asserts
 * rely on configurations activated earlier, and each test uses its own configuration and realm
 * names.
 */
package com.tibco.ep.dtm.configuration.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tibco.ep.security.dtm.realm.local.LocalRealmConfig;
import com.tibco.ep.security.realm.FallbackUsingRealmConfig;
import com.tibco.ep.security.realm.oidc.OIDCRealmConfig;
import com.tibco.ep.security.realm.tropos.TroposRealmConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AuthenticationRealmTest extends NodeTestSupport {

    /**
     * Throws ClassCastException for a realm config that does not take a fallback.
     */
    private static String fallbackOf(String realm) {
        return ((FallbackUsingRealmConfig) realmConfig(realm)).getFallbackAuthenticationRealm().getName();
    }

    @Test
    void localRealmMergesDeprecatedPrincipalsFirst() throws Exception {
        activate("local-merge", "1", """
                LocalAuthenticationRealm {
                    name = local-merge
                    principals = [ { userName = old, password = p, roles = [ a ] } ]
                    initialPrincipals = [ { userName = new, password = "#!cA==", roles = [ b ] } ]
                }""");
        // The asserted order old, new shows that deprecated principals come ahead of
        // initialPrincipals in the merged array.
        assertEquals(List.of("old", "new"), Arrays.stream(((LocalRealmConfig) realmConfig("local-merge"))
                .getInitialPrincipals()).map(p -> ((Principal) p).userName).toList());
    }

    @Test
    void localRealmReportsDuplicateUsersBeforeBadPasswords() {
        // bob is in both lists and carol's password would also fail, yet only the duplicate is
        // reported, so the duplicate check runs first and stops there.
        assertEquals("Duplicate local realm users: bob", refused("local-bad", "1", """
                LocalAuthenticationRealm {
                    name = local-bad
                    principals = [ { userName = bob, password = p, roles = [] } ]
                    initialPrincipals = [
                        { userName = bob, password = p, roles = [] }
                        { userName = carol, password = "#!%%", roles = [] }
                    ]
                }"""));
        // With no duplicates, every user whose password fails is listed, from both lists, with
        // principals first.
        assertEquals("The passwords of these local realm users cannot be decrypted: carol, dave",
                refused("local-bad", "1", """
                LocalAuthenticationRealm {
                    name = local-bad
                    principals = [ { userName = carol, password = "#!%%", roles = [] } ]
                    initialPrincipals = [ { userName = dave, password = "#!%%", roles = [] } ]
                }"""));
    }

    @Test
    void realmNamesAreUniqueWithinAVersionAndAmongActiveOnes() throws Exception {
        // Two realms with one name in the same version are refused as a clash within that
        // configuration.
        assertEquals("Configuration uniq-a of type " + TYPE + ", version 1: authentication realm name uniq is already "
                + "used by another object of the same configuration",
                refused("uniq-a", "1", "LocalAuthenticationRealm = [ { name = uniq }, { name = uniq } ]"));
        activate("uniq-a", "1", "LocalAuthenticationRealm { name = uniq }");
        // The clash with an active configuration names its owner and version, and it holds across
        // realm types: here a local realm against an LDAP one.
        assertEquals("Configuration uniq-b of type " + TYPE + ", version 1: authentication realm name uniq is already "
                + "used by configuration uniq-a of type " + TYPE + ", version 1",
                refused("uniq-b", "1", "LDAPAuthenticationRealm { name = uniq, servers = [] }"));
    }

    @Test
    void adminRealmHasItsFixedNameAndIsOneOfAKind() throws Exception {
        String admin = "LocalAdminAuthenticationRealm { principals = [ { userName = root, hashedPassword = h, roles = [ a ] } ] }";
        // A local realm given the admin realm's fixed name clashes with it inside one version.
        assertEquals("Configuration admin-a of type " + TYPE + ", version 1: authentication realm name "
                + "node-administration-realm is already used by another object of the same configuration",
                refused("admin-a", "1", admin + "\nLocalAuthenticationRealm { name = node-administration-realm }"));

        activate("admin-a", "1", admin);
        assertInstanceOf(LocalAdminAuthenticationRealm.class, realmConfig("node-administration-realm"));
        // A second admin realm in another configuration is reported by the count limit, not as a
        // name clash.
        assertEquals("At most 1 LocalAdminAuthenticationRealm may be active, 2 would be", refused("admin-b", "1", admin));
        assertEquals("Configuration admin-b of type " + TYPE + ", version 1: authentication realm name "
                + "node-administration-realm is already used by configuration admin-a of type " + TYPE + ", version 1",
                refused("admin-b", "1", "LocalAuthenticationRealm { name = node-administration-realm }"));
        // a replace counts without the version it replaces
        assertSame(activate("admin-a", "2", admin).getConfigs().get(0), realmConfig("node-administration-realm"));
    }

    @Test
    void kerberosRealmReportsEveryMissingFileAndNeedsALocalOrLdapFallback() throws Exception {
        // Real files are created so the existence checks pass in the accepted case.
        Path krb5 = Files.createFile(dir.resolve("krb5.conf"));
        Path keytab = Files.createFile(dir.resolve("server.keytab"));
        String kerberos = """
                KerberosAuthenticationRealm {
                    name = %s
                    fallbackAuthenticationRealmName = %s
                    kerberosConfigurationFile = "%s"
                    serverKeytabFile = "%s"
                    ticketCacheFile = "%s"
                    serverPrincipalName = "HTTP/localhost"
                }""";
        // The fallback realms live in a separate active configuration, so the Kerberos realm has
        // to resolve them among active ones.
        activate("krb-fallbacks", "1", "LocalAuthenticationRealm { name = krb-local }\n"
                + "TroposAuthenticationRealm { name = krb-jwt, fallbackAuthenticationRealmName = krb-local }");

        // All three missing files are reported in one message, in the order config file, keytab,
        // ticket cache. The cache file itself need not exist: the later activation with dir/cache
        // passes although only krb5.conf and server.keytab were created.
        assertEquals("Kerberos file " + dir.resolve("no.conf") + " does not exist, Kerberos file " + dir.resolve("no.keytab")
                + " does not exist, Kerberos file " + dir.resolve("no/cache") + " does not exist",
                refused("krb", "1", kerberos.formatted("krb", "krb-local", dir.resolve("no.conf"), dir.resolve("no.keytab"),
                        dir.resolve("no/cache"))));
        // A fallback is refused by its type: the Tropos realm exists but is neither local nor
        // LDAP.
        assertEquals("Authentication realm krb: fallback authentication realm krb-jwt is a TroposAuthenticationRealm, "
                + "not a local or LDAP authentication realm",
                refused("krb", "1", kerberos.formatted("krb", "krb-jwt", krb5, keytab, dir.resolve("cache"))));
        assertEquals("Authentication realm krb-none does not exist",
                refused("krb", "1", kerberos.formatted("krb", "krb-none", krb5, keytab, dir.resolve("cache"))));

        activate("krb", "1", kerberos.formatted("krb", "krb-local", krb5, keytab, dir.resolve("cache")));
        assertEquals("krb-local", fallbackOf("krb"));
        // A second Kerberos realm is refused by the count limit even though its files are valid.
        assertEquals("At most 1 KerberosAuthenticationRealm may be active, 2 would be",
                refused("krb-2", "1", kerberos.formatted("krb-2", "krb-local", krb5, keytab, dir.resolve("cache"))));
    }

    @Test
    void oidcRealmReportsEachProviderWithABadClientSecret() throws Exception {
        String oidc = """
                LDAPAuthenticationRealm { name = oidc-ldap, servers = [] }
                OIDCAuthenticationRealm {
                    name = oidc
                    fallbackAuthenticationRealmName = oidc-ldap
                    identityProviders {
                        one { documentDiscoveryURL = "https://localhost/1", clientID = c, clientSecret = "%s", identityAttributeName = sub }
                        two { documentDiscoveryURL = "https://localhost/2", clientID = c, clientSecret = "%s", identityAttributeName = sub }
                    }
                }""";
        // Each failing provider is listed by its key with its errors in brackets, joined by
        // commas.
        assertEquals("one: [The client secret cannot be decrypted], two: [The client secret cannot be decrypted]",
                refused("oidc", "1", oidc.formatted("#!%%", "#!%%")));

        // Both providers' secret values here pass validation.
        activate("oidc", "1", oidc.formatted("#!cA==", "plain"));
        assertEquals(Set.of("one", "two"), ((OIDCRealmConfig) realmConfig("oidc")).getIdentityProviders().keySet());
        assertEquals("oidc-ldap", fallbackOf("oidc"));
    }

    @Test
    void jwtRealmFallsBackAndKeepsItsDefaults() throws Exception {
        // The fallback has to exist when validation runs.
        assertEquals("Authentication realm jwt-local does not exist",
                refused("jwt", "1", "TroposAuthenticationRealm { name = jwt, fallbackAuthenticationRealmName = jwt-local }"));
        // Defining the fallback in the same configuration is enough, because it is found among
        // that change's own realms.
        activate("jwt", "1", "LocalAuthenticationRealm { name = jwt-local }\n"
                + "TroposAuthenticationRealm { name = jwt, fallbackAuthenticationRealmName = jwt-local }");
        TroposRealmConfig realm = (TroposRealmConfig) realmConfig("jwt");
        assertEquals("jwt-local", fallbackOf("jwt"));
        // Unset options take their defaults: identity attribute guid, a JWKS cache timeout of 3600
        // seconds and no audience.
        assertEquals("guid", realm.getIdentityAttributeName());
        assertEquals(3600, realm.getJWTVerificationJWKSCacheTimeoutSeconds());
        assertNull(realm.getJWTAudience());
    }
}
