// Stand-in for the security runtime's Shiro realm built from a realm configuration. Authentication
// itself is the runtime's: the two doGet...Info methods below are a plain stand-in that finds
// nothing.
package com.tibco.ep.security.realm;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class ConfigManagedRealm extends AuthorizingRealm {

    private volatile RealmConfig config;

    public ConfigManagedRealm(RealmConfig config) {
        this.config = config;
        setName(config.getName());
    }

    public RealmConfig getConfig() {
        return config;
    }

    public void update(RealmConfig config) {
        this.config = config;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        return null;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        return null;
    }
}
