/*
 * Base for authentication realms that hand some authentication to a second, fallback realm, named
 * by fallbackAuthenticationRealmName. On activate and replace, the base realm-name checks run
 * first. Then the fallback must be a LocalAuthenticationRealm or an LDAPAuthenticationRealm, found
 * either in the activating version or among realms already in AuthenticationRealmRegistry. The
 * activate, deactivate and replace hooks keep the registry's record of this realm referencing its
 * fallback in step with the realm's own registration.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.security.realm.FallbackUsingRealmConfig;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.text.MessageFormat;

import org.apache.shiro.realm.AuthorizingRealm;

/**
 * An authentication realm that may relegate some or all aspects of authentication,
 * and, possibly, role membership to another authentication source.
 *
 */
public abstract class FallbackUsingAuthenticationRealm
        extends AuthenticationRealm
        implements FallbackUsingRealmConfig {

    /**
     * This mandatory attribute specifies the realm to use in the case where
     * the primary realm specified by this element cannot provide the desired
     * aspects of authentication.
     */
    @Mandatory
    String fallbackAuthenticationRealmName;

    @Override // FallbackUsingRealmConfig
    public AuthorizingRealm getFallbackAuthenticationRealm() {
        // Resolved by name in the Shiro realm registry at each call, so the result reflects
        // whichever realm is registered under that name at that moment.
        return ShiroRealmRegistry.getInstance().getRealm(fallbackAuthenticationRealmName);
    }

    @Override
    void runtimeValidateActivate(Version activating) throws ConfigurationException {
        // Base uniqueness checks run first, so a duplicate realm name is reported before any
        // fallback problem.
        super.runtimeValidateActivate(activating);
        commonValidate(activating);
    }

    @Override
    void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException {
        super.runtimeValidateReplace(deactivating, activating);
        commonValidate(activating);
    }

    /**
     * Checks that the fallback realm exists, in the activating version or already
     * activated, and is a local or LDAP authentication realm.
     */
    private void commonValidate(Version activating) throws ConfigurationException {
        boolean found = false;
        // The activating version is searched before the registry, so a fallback defined alongside
        // this realm needs no prior activation.
        for (Config config : activating.getConfigs()) {
            if (config instanceof AuthenticationRealm) {
                if (((AuthenticationRealm) config).name.equals(fallbackAuthenticationRealmName)) {
                    // A name match of any other realm type throws at once instead of falling
                    // through to the registry lookup.
                    if ((config instanceof LocalAuthenticationRealm) || (config instanceof LDAPAuthenticationRealm)) {
                        found = true;
                    } else {
                        // Fallback type is neither local nor LDAP
                        throw new ConfigurationException(MessageFormat.format(
                                SecurityMessageBundle.FALLBACK_REALM_INVALID_TYPE, name,
                                fallbackAuthenticationRealmName, config.getClass().getSimpleName()));
                    }
                    // This stops at the first name match; reaching the break means the type was
                    // accepted.
                    break;
                }
            }
        }
        // Example: realm front with fallback users, where users was activated in an earlier
        // version. No config in the activating version matches, so the registry entry for users is
        // fetched and its stored realm type is checked. If the registry has no entry either,
        // AUTH_REALM_REGISTRY_NO_SUCH_REALM is thrown.
        if (!found) {
            ConfigurationObjectReferences ref = AuthenticationRealmRegistry.getInstance().getReferenceable(fallbackAuthenticationRealmName);
            if (ref == null) {
                throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.AUTH_REALM_REGISTRY_NO_SUCH_REALM, fallbackAuthenticationRealmName));
            }
            // objectContents is the realm object the registry holds for that name;
            // AuthenticationRealm.onReplace resets it to the replacing object.
            AuthenticationRealm fallbackRealm = (AuthenticationRealm) ref.objectContents;
            if (!(fallbackRealm instanceof LocalAuthenticationRealm) && !(fallbackRealm instanceof LDAPAuthenticationRealm)) {
                throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.FALLBACK_REALM_INVALID_TYPE, name,
                        fallbackAuthenticationRealmName, fallbackRealm.getClass().getSimpleName()));
            }
        }
    }

    @Override
    void onActivate(Version activated) {
        // The realm is registered through super before its reference to the fallback is recorded.
        super.onActivate(activated);
        AuthenticationRealmRegistry.getInstance().addReferenceFrom(makeReferencerKey(activated.groupId, activated.groupKindId, name), activated, fallbackAuthenticationRealmName);
    }

    @Override
    void onDeactivate(Version deactivated) {
        super.onDeactivate(deactivated);
        // This drops both this realm's own registry entry and its reference to the fallback, using
        // the same key that onActivate built.
        AuthenticationRealmRegistry.getInstance().removeReferenceFrom(makeReferencerKey(deactivated.groupId, deactivated.groupKindId, name), fallbackAuthenticationRealmName);
    }

    @Override
    void onReplace(AuthenticationRealm previousRealm, Version deactivated, Version activated) {
        super.onReplace(previousRealm, deactivated, activated);
        // The old reference is removed under the previous realm's fallback name, because the
        // replacement may name a different fallback. The new reference is then added under the
        // activated version.
        AuthenticationRealmRegistry.getInstance().removeReferenceFrom(makeReferencerKey(deactivated.groupId, deactivated.groupKindId, name), ((FallbackUsingAuthenticationRealm)previousRealm).fallbackAuthenticationRealmName);
        AuthenticationRealmRegistry.getInstance().addReferenceFrom(makeReferencerKey(activated.groupId, activated.groupKindId, name), activated, fallbackAuthenticationRealmName);
    }

    private String makeReferencerKey(String configName, String configType, String owningRealmName) {
        // The key is built from the version group id, the group kind id and the realm name. For
        // example, group g, kind k and realm r1 give: Authentication realm r1 in configuration g,
        // k.
        return MessageFormat.format("Authentication realm {0} in configuration {1}, {2}", owningRealmName, configName, configType);
    }
}
