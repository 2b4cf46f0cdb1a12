package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.realm.kerberos.KerberosRealmConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * A Kerberos authentication realm.
 */
public final class KerberosAuthenticationRealm extends FallbackUsingAuthenticationRealm implements KerberosRealmConfig
{
	/**
	 * The path to the Kerberos configuration file.
	 */
	@Configuration.Mandatory
	String kerberosConfigurationFile;

	/**
	 * The path to a keytab file that contains an entry for the service principal name. 
	 */
	@Configuration.Mandatory
	String serverKeytabFile;

	/**
	 * The name of the service principal. 
	 */
	@Configuration.Mandatory
	String serverPrincipalName;

	/**
	 * The path to a ticket cache file for the service.
	 */
	String ticketCacheFile;

	/**
	 * If true, enable JAAS debug information.
	 */
	boolean jaasDebug = false;

	/**
	 * The path to a keytab file for the internal client principal.
	 */
	String internalClientKeytabFile;

	/**
	 * The name of the internal client principal.
	 */
	String internalClientPrincipalName;

	/**
	 * The path to the JAAS login configuration file for the internal client.
	 */
	String internalClientLoginConfigurationFile;

	@Override
	public String getKerberosConfigFile()
	{
		return kerberosConfigurationFile;
	}

	@Override
	public String getServerKeytabFile()
	{
		return serverKeytabFile;
	}

	@Override
	public String getServerPrincipalName()
	{
		return serverPrincipalName;
	}

	@Override
	public String getTicketCacheFile()
	{
		return ticketCacheFile;
	}

	@Override
	public boolean isJaasDebug()
	{
		return jaasDebug;
	}

	@Override
	public String getInternalClientKeytabFile()
	{
		return internalClientKeytabFile;
	}

	@Override
	public String getInternalClientPrincipalName()
	{
		return internalClientPrincipalName;
	}

	@Override
	public String getInternalClientLoginConfigFile()
	{
		return internalClientLoginConfigurationFile;
	}

	/**
	 * An empty property value is treated the same as an unset one, and both give null.
	 */
	@Override
	public Path getTempFolder()
	{
		// Use the engine data area from the system property, or null if it is not set.
		final String tempFolderStr = System.getProperty("com.tibco.ep.dtm.engine.data.area");
		if (tempFolderStr != null && !tempFolderStr.isEmpty())
		{
			return Paths.get(tempFolderStr);
		}
		else
		{
			return null;
		}
	}

	/**
	 * The parent realm's checks run first, so its errors are reported before any missing-file
	 * errors.
	 */
	@Override
	void runtimeValidateActivate(Version activating) throws ConfigurationException
	{
		super.runtimeValidateActivate(activating);
		commonValidate(activating);
	}
	
	@Override
	void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
	{
		super.runtimeValidateReplace(deactivating, activating);
		commonValidate(activating);
	}

	/**
	 * Checks every configured path and reports all failures in one exception instead of stopping
	 * at the first. A null field is skipped here, even for mandatory ones.
	 */
	private void commonValidate(Version activating) throws ConfigurationException
	{
		StringBuilder errorBuffer = new StringBuilder();

		if (kerberosConfigurationFile != null && !Files.exists(Paths.get(kerberosConfigurationFile)))
		{
			errorBuffer.append(MessageFormat.format(
					SecurityMessageBundle.KERBEROS_REALM_INVALID_CONFIG_FILE, kerberosConfigurationFile));
			errorBuffer.append(", ");
		}

		if (serverKeytabFile != null && !Files.exists(Paths.get(serverKeytabFile)))
		{
			errorBuffer.append(MessageFormat.format(
					SecurityMessageBundle.KERBEROS_REALM_INVALID_CONFIG_FILE, serverKeytabFile));
			errorBuffer.append(", ");
		}

		// Only the parent directory of the ticket cache has to exist, because the file itself may
		// not exist yet. A bare file name such as "krb5cc" has no parent and is rejected.
		if (ticketCacheFile != null)
		{
			Path ticketCacheFileParent = Paths.get(ticketCacheFile).getParent();
			if (ticketCacheFileParent == null || !Files.isDirectory(ticketCacheFileParent))
			{
				errorBuffer.append(MessageFormat.format(
						SecurityMessageBundle.KERBEROS_REALM_INVALID_CONFIG_FILE, ticketCacheFile));
				errorBuffer.append(", ");
			}
		}

		if (internalClientKeytabFile != null && !Files.exists(Paths.get(internalClientKeytabFile)))
		{
			errorBuffer.append(MessageFormat.format(
					SecurityMessageBundle.KERBEROS_REALM_INVALID_CONFIG_FILE, internalClientKeytabFile));
			errorBuffer.append(", ");
		}

		if (internalClientLoginConfigurationFile != null && !Files.exists(Paths.get(internalClientLoginConfigurationFile)))
		{
			errorBuffer.append(MessageFormat.format(
					SecurityMessageBundle.KERBEROS_REALM_INVALID_CONFIG_FILE, internalClientLoginConfigurationFile));
			errorBuffer.append(", ");
		}

		// Each message was followed by ", ", so dropping the last two characters leaves a list
		// like "A, B" with no trailing separator.
		if (errorBuffer.length() > 0)
		{
			errorBuffer.setLength(errorBuffer.length() - 2);
			throw new ConfigurationException(errorBuffer.toString());
		}
	}
}
