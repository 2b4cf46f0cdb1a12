// Stand-in for the security runtime's LDAP realm settings.
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.realm.RealmConfig;

public interface LDAPRealmConfig extends RealmConfig {

    LDAPServerConfig[] getServers();
}
