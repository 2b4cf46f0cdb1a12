/*
 * Adds two flags to the realm base and serves them through the PasswordRealmConfig getters.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.security.realm.PasswordRealmConfig;

// Authentication realm with common password-related settings.
abstract class PasswordAuthenticationRealm
    extends AuthenticationRealm
    implements PasswordRealmConfig
{
    /**
     * By default a password is required and client authentication over secure communication is not
     * allowed.
     */
    boolean     allowSecureCommunicationClientAuthentication = false;
    boolean     requirePassword = true;

    public boolean isAllowSecureCommunicationClientAuthentication()
    {
        return allowSecureCommunicationClientAuthentication;
    }

    public boolean isRequirePassword()
    {
        return requirePassword;
    }
}
