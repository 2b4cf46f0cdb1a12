/*
 * Holds one configured user: name, password, password expiration period, lock flag and roles,
 * served through the PrincipalConfig getters. equals compares every field, with roles compared
 * element by element in order, and hashCode is built so that equal principals hash alike.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.dtm.realm.local.PrincipalConfig;

import java.util.Arrays;

final class Principal
    extends Configuration
    implements PrincipalConfig
{
    @Mandatory
    String      userName;

    @Mandatory
    String      password;

    /**
     * Defaults to 0 when the setting is absent.
     */
    int         passwordExpirationPeriodDays = 0;

    boolean     locked = false;

    @Mandatory
    String[]    roles;
    
    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public int getPasswordExpirationPeriodDays()
    {
        return passwordExpirationPeriodDays;
    }

    public boolean isLocked()
    {
        return locked;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this principal.
     */
    public String[] getRoles()
    {
        return roles;
    }

    @Override
	public boolean equals(Object principal) {
		if (principal == this) {
			return true;
		}
		if (!(principal instanceof Principal)) {
			return false;
		}
		Principal principalObj = (Principal) principal;
		// Unequal when exactly one side is null; the next check then compares values only when
		// both are set.
		if ((principalObj.userName != null) != (this.userName != null)) {
			return false;
		}
		if (principalObj.userName != null) {
			if (!principalObj.userName.equals(this.userName)) {
				return false;
			}
		}
		if ((principalObj.password != null) != (this.password != null)) {
			return false;
		}
		if (principalObj.password != null) {
			if (!principalObj.password.equals(this.password)) {
				return false;
			}
		}
		if (principalObj.passwordExpirationPeriodDays != this.passwordExpirationPeriodDays) {
			return false;
		}
		if (principalObj.locked != this.locked) {
			return false;
		}
		if ((principalObj.roles != null) != (this.roles != null)) {
			return false;
		}
		if (principalObj.roles != null) {
			if (!Arrays.equals(principalObj.roles, this.roles)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// XOR of the role hashes ignores order, which still agrees with the order-sensitive
		// Arrays.equals; a role listed twice cancels out, so {"a","a"} adds 0.
		int roleHashCode = 0;
		if (roles != null) {
			for (int i = 0; i < roles.length; i++) {
				roleHashCode ^= roles[i].hashCode();
			}
		}
		return (userName == null ? 0 : userName.hashCode()) ^ (password == null ? 0 : password.hashCode())
				^ Boolean.hashCode(locked) ^ Integer.hashCode(passwordExpirationPeriodDays) ^ roleHashCode;
	}
}
