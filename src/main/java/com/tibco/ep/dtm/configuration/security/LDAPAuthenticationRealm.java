/*
 * Configures a password realm backed by one or more LDAP servers and passes the server array to
 * the security runtime through getServers. Each lifecycle hook runs the superclass step first and
 * then visits every server. Validation passes the activating version. Activate and deactivate pass
 * the realm name and the server's position in the array, which together identify that server's
 * profile reference.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.realm.ldap.LDAPRealmConfig;
import com.tibco.ep.security.realm.ldap.LDAPServerConfig;

/**
 * An LDAP based authentication realm. 
 */
public final class LDAPAuthenticationRealm extends PasswordAuthenticationRealm implements LDAPRealmConfig
{
	/**
	 * The server configuration.
	 */
	@Configuration.Mandatory
	LDAPServer[] servers;

	@Override
	public LDAPServerConfig[] getServers()
	{
		return servers;
	}

	@Override
	void runtimeValidateActivate(Version activating)
			throws ConfigurationException
	{
		super.runtimeValidateActivate(activating);
		for (LDAPServer server : servers)
		{
			server.runtimeValidateActivateOrReplace(activating);
		}
	}

	@Override
	void runtimeValidateReplace(Version deactivating, Version activating)
			throws ConfigurationException
	{
		super.runtimeValidateReplace(deactivating, activating);
		for (LDAPServer server : servers)
		{
			server.runtimeValidateActivateOrReplace(activating);
		}
	}
	
	@Override
	void onActivate(Version activated)
	{
		super.onActivate(activated);
		int i = 0;
		for (LDAPServer server : servers) server.onActivate(activated, name, i++);
	}
	
	@Override
	void onDeactivate(Version deactivated)
	{
		super.onDeactivate(deactivated);
		int i = 0;
		for (LDAPServer server : servers) server.onDeactivate(deactivated, name, i++);
	}
	
	@Override
	void onReplace(AuthenticationRealm previousRealm, Version deactivated, Version activated)
	{
		super.onReplace(previousRealm, deactivated, activated);
		int i = 0;
		// The previous realm's servers release their references first, using that array's own
		// indexes. The current servers then register from index 0, so a key reused at the same
		// position is removed before it is added again.
		for (LDAPServer server : ((LDAPAuthenticationRealm) previousRealm).servers) server.onDeactivate(deactivated, name, i++);
		i = 0;
		for (LDAPServer server : servers) server.onActivate(activated, name, i++);
	}
}
