// Stand-in for the security runtime's OIDC realm settings.
package com.tibco.ep.security.realm.oidc;

import com.tibco.ep.security.realm.RealmConfig;

import java.util.Map;

public interface OIDCRealmConfig extends RealmConfig {

    Map<String, OIDCIdentityProviderConfig> getIdentityProviders();

    int getPendingAuthenticationTimeoutSeconds();

    String getDefaultRedirectURL();
}
