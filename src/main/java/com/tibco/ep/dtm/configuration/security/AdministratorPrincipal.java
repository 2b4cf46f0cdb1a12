/*
 * Deprecated configuration object for one administrator principal. It holds the user name, hashed
 * password, password expiration period and roles and returns them through the AdminPrincipalConfig
 * getters; userName, hashedPassword and roles carry @Mandatory.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.dtm.realm.local.AdminPrincipalConfig;

@Deprecated
final class AdministratorPrincipal extends Configuration implements AdminPrincipalConfig {

    @Mandatory String userName;

    @Mandatory String hashedPassword;
    
    long passwordExpirationPeriodDays =0;

    @Mandatory String[] roles;
    
    boolean passwordAlwaysRequired = false;

    boolean trustedHostAccessOnly = false;

    @Override //AdminPrincipalConfig
    public String getUserName() {
        return userName;
    }

    @Override //AdminPrincipalConfig
	public String getHashedPassword() {
		return hashedPassword;
	}

    @Override //AdminPrincipalConfig
	public int getPasswordExpirationPeriodDays() {
		// The long field is narrowed to int, so only its low 32 bits are kept; the default of 0
		// returns 0.
		return (int)passwordExpirationPeriodDays;
	}

    @Override //AdminPrincipalConfig
	public String[] getRoles() {
		return roles;
	}        
}
