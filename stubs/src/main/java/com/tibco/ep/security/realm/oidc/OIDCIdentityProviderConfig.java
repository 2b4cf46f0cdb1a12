// Stand-in for the security runtime's settings of one OIDC identity provider.
package com.tibco.ep.security.realm.oidc;

public interface OIDCIdentityProviderConfig {
}
