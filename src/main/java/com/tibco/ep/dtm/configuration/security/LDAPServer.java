/*
 * Holds one LDAP server's connection, system credentials and principal and role search settings,
 * exposed through the LDAPServerConfig getters. The owning realm calls
 * runtimeValidateActivateOrReplace before a version is applied, then onActivate and onDeactivate
 * as versions switch. These two keep the secure communication profile registry's references in
 * step. Because the server has no name of its own, each reference is keyed by a string built from
 * the version, the realm name and the server's array index.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationClientConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.realm.ldap.LDAPServerConfig;

import java.text.MessageFormat;

final class LDAPServer extends Configuration implements LDAPServerConfig
{
	/**
	 * The constants must match LDAPServerConfig.PrincipalAuthenticationAlgorithm by name, because
	 * getPrincipalAuthenticationAlgorithm converts through valueOf. A constant added here without
	 * a same-named one there makes that call throw IllegalArgumentException.
	 */
	enum PrincipalAuthenticationAlgorithm
	{
		BIND,
		LOCAL_PASSWORD_COMPARE,
		REMOTE_PASSWORD_COMPARE
	}
	
	String host = "localhost";

	int portNumber = 389;

	/**
	 * The name of a secure communication client profile configuration to
	 * use to configure a secure connection to the LDAP server.
	 */
	String secureCommunicationProfileName;

	@Mandatory
	String systemPrincipal;

	@Mandatory
	String systemPassword;

	PrincipalAuthenticationAlgorithm principalAuthenticationAlgorithm = PrincipalAuthenticationAlgorithm.BIND;

	String principalPasswordAttribute = "userPassword";

	@Mandatory
	String[] principalSearchRoots;

	String principalSearchFilter = "CN={0}";

	String[] roleSearchRoots;

	String roleSearchFilter = "roleOccupant={1}";

	String roleNameAttribute = "CN";

	@Override
	public String getHost()
	{
		return host;
	}

	@Override
	public int getPortNumber()
	{
		return portNumber;
	}

	@Override
	public SecureCommunicationClientConfig getSecureCommunicationConfig()
	{
		try
		{
			// A null profile name yields null, meaning no secure client config. A lookup failure
			// is rethrown unchecked as InternalErrorException, since this interface method
			// declares no checked exception.
			return secureCommunicationProfileName == null ? null : SecureCommunicationClientProfile.get(secureCommunicationProfileName);
		}
		catch (ConfigurationException e)
		{
			throw new InternalErrorException(e.getMessage(), e);
		}
	}

	@Override
	public String getSystemPrincipal()
	{
		return systemPrincipal;
	}

	@Override
	public String getSystemPassword()
	{
		return systemPassword;
	}

	@Override
	public LDAPServerConfig.PrincipalAuthenticationAlgorithm getPrincipalAuthenticationAlgorithm()
	{
		return LDAPServerConfig.PrincipalAuthenticationAlgorithm.valueOf(principalAuthenticationAlgorithm.toString());
	}

	@Override
	public String getPrincipalPasswordAttribute()
	{
		return principalPasswordAttribute;
	}

	@Override
	public String[] getPrincipalSearchRoots()
	{
		return principalSearchRoots;
	}

	@Override
	public String getPrincipalSearchFilter()
	{
		return principalSearchFilter;
	}

	@Override
	public String[] getRoleSearchRoots()
	{
		return roleSearchRoots;
	}

	@Override
	public String getRoleSearchFilter()
	{
		return roleSearchFilter;
	}

	@Override
	public String getRoleNameAttribute()
	{
		return roleNameAttribute;
	}

	
	void runtimeValidateActivateOrReplace(Version activating) throws ConfigurationException
	{
		if (systemPassword != null)
		{
			try
			{
				// The decrypted value is discarded. The call only proves that the stored password
				// can be decrypted, and a failure becomes a configuration error.
				MasterSecretManager.getInstance().decryptIfNeeded(systemPassword);
			}
			catch (SecurityRuntimeException e)
			{
				throw new ConfigurationException(
						SecurityMessageBundle.LDAP_REALM_BAD_SYSTEM_PASSWORD, e);
			}
		}

		// Validate the secure communication profile, if one is referenced.
		if (secureCommunicationProfileName != null)
		{
			boolean found = false;
			
			// The profile may arrive in the same version being activated. A profile with a
			// matching name that is not a client profile fails at once.
			for (Config config : activating.getConfigs())
			{
				if (config instanceof SecureCommunicationProfile && ((SecureCommunicationProfile) config).name.equals(secureCommunicationProfileName))
				{
					if (config instanceof SecureCommunicationClientProfile)
					{
						// Found it
						found = true;
						break;
					}
					else
					{
						throw new ConfigurationException(MessageFormat.format(
								SecurityMessageBundle.SECURE_COMM_CLIENT_PROFILE_REQUIRED, secureCommunicationProfileName));
					}
				}
			}
			
			// The registry is consulted only when the activating version lacks the profile, and
			// the get call is made just for its validation, with its result dropped.
			if (!found)
			{
				// Not found in the supplied config, so look it up in the registry.
				SecureCommunicationProfileRegistry.getInstance().checkIsReferenceable(secureCommunicationProfileName);
				
				// Force validate of the secure communication config
				SecureCommunicationClientProfile.get(secureCommunicationProfileName);
			}
		}
	}

	void onActivate(Version activated, String realmName, int index)
	{
		if (secureCommunicationProfileName != null)
		{
			// onDeactivate must rebuild the same key from the same version, realm name and index
			// to remove this reference.
			SecureCommunicationProfileRegistry.getInstance().addReferenceFrom(makeReferencerKey(
					activated.groupId, activated.groupKindId, realmName, index), activated, secureCommunicationProfileName);
		}
	}

	void onDeactivate(Version deactivated, String realmName, int index)
	{
		if (secureCommunicationProfileName != null)
		{
			SecureCommunicationProfileRegistry.getInstance().removeReferenceFrom(makeReferencerKey(
					deactivated.groupId, deactivated.groupKindId, realmName, index), secureCommunicationProfileName);
		}
	}

	// This is used to internally identify a specific LDAPServer configuration object. The object itself
	// has no name, so the configuration name and type are used along with the name of its realm and the
	// index of the object in that realm to produce a pseudo-name.
	private String makeReferencerKey(String configName, String configType, String realmName, int index)
	{
		// Example: index 2 in realm r1, config c1 of type t gives "LDAP server 2 of realm r1, c1,
		// t". MessageFormat applies locale grouping to the int, so index 1000 would read "1,000".
		return MessageFormat.format("LDAP server {0} of realm {1}, {2}, {3}", index, realmName, configName, configType);
	}
}
