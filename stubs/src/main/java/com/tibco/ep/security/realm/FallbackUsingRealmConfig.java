// Stand-in for the security runtime's settings of a realm that falls back on another realm.
package com.tibco.ep.security.realm;

import org.apache.shiro.realm.AuthorizingRealm;

public interface FallbackUsingRealmConfig extends RealmConfig {

    AuthorizingRealm getFallbackAuthenticationRealm();
}
