// Stand-in for the security runtime's settings of one LDAP server.
package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.comm.SecureCommunicationClientConfig;

public interface LDAPServerConfig {

    enum PrincipalAuthenticationAlgorithm {
        BIND,
        LOCAL_PASSWORD_COMPARE,
        REMOTE_PASSWORD_COMPARE
    }

    String getHost();

    int getPortNumber();

    SecureCommunicationClientConfig getSecureCommunicationConfig();

    String getSystemPrincipal();

    String getSystemPassword();

    PrincipalAuthenticationAlgorithm getPrincipalAuthenticationAlgorithm();

    String getPrincipalPasswordAttribute();

    String[] getPrincipalSearchRoots();

    String getPrincipalSearchFilter();

    String[] getRoleSearchRoots();

    String getRoleSearchFilter();

    String getRoleNameAttribute();
}
