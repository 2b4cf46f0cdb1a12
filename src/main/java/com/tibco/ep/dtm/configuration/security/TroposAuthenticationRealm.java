/*
 * Holds the settings of a JWT realm and returns them through the TroposRealmConfig getters. The
 * fields are package-private with no setters here, so values are assigned from within the package.
 * When they are not set, the identity attribute defaults to "guid" and the key-set cache timeout
 * to 3600 seconds, while the audience and key-set URL have no default and stay null.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.security.realm.tropos.TroposRealmConfig;

/**
 * The JWT realm configuration
 * Example:
 * <pre>
 * jwtRealm1 : {
 *    type : "JWT",
 *    order : 1,
 *    identityAttributeName : "preferred_username",
 *    jwtVerificationJWKSURL : "https://login.microsoftonline.com/&lt;tenant-id&gt;/discovery/v2.0/keys",
 *    jwtAudience : "&lt;client-id&gt;",
 *    jwtVerificationJWKSCacheTimeoutSeconds : 3600
 *  }
 *  </pre>
 *
 */
public final class TroposAuthenticationRealm extends FallbackUsingAuthenticationRealm implements TroposRealmConfig {

    /**
     * Used only when identityAttributeName is not set. The example in the class Javadoc overrides
     * it with preferred_username.
     */
    public static final String DEFAULT_IDENTITY_ATTRIBUTE_NAME = "guid";

    public static final int DEFAULT_JWKS_CACHE_TIMEOUT_SECONDS = 3600;

    /**
     * 3600 seconds is one hour.
     */
    int jwtVerificationJWKSCacheTimeoutSeconds = DEFAULT_JWKS_CACHE_TIMEOUT_SECONDS;

    String jwtVerificationJWKSURL;

    String identityAttributeName = DEFAULT_IDENTITY_ATTRIBUTE_NAME;

    String jwtAudience;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJWTAudience() {
        return jwtAudience;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getJWTVerificationJWKSCacheTimeoutSeconds() {
        return jwtVerificationJWKSCacheTimeoutSeconds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJWTVerificationJWKSURL() {
        return jwtVerificationJWKSURL;
    }

    @Override
    public String getIdentityAttributeName() {
        return identityAttributeName;
    }

}
