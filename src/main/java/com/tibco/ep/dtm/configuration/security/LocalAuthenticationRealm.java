package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.dtm.realm.local.LocalRealmConfig;
import com.tibco.ep.security.dtm.realm.local.PrincipalConfig;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A local authentication realm.
 */
public final class LocalAuthenticationRealm extends PasswordAuthenticationRealm implements LocalRealmConfig
{
	/**
	 * Principals. Deprecated predecessor of 'initialPrincipals', still accepted and merged with them.
	 */
	@Deprecated
	Principal[] principals = new Principal[0];

	/**
	 * Initial Principals
	 */
	Principal[] initialPrincipals = new Principal[0];

	/**
	 * The number of allowed sequential login failures before a user is temporarily locked out.
	 */
	int failedLoginLockoutThreshold = 0;

	/**
	 * The duration in minutes of a lockout caused by too many sequential login failures.
	 */
	int failedLoginLockoutDurationMinutes = 0;

	/**
	 * A new array is built on each call, with the deprecated principals first. For example, 2
	 * principals and 3 initialPrincipals give 5 entries, and the deprecated ones occupy indexes 0
	 * and 1.
	 */
	@Override
	public PrincipalConfig[] getInitialPrincipals()
	{
		// Merge the principals and initialPrincipals arrays so that callers can access all the principals
		final Principal[] combinedPrincipals = new Principal[principals.length + initialPrincipals.length];

		System.arraycopy(principals, 0, combinedPrincipals, 0, principals.length);
		System.arraycopy(initialPrincipals, 0, combinedPrincipals, principals.length, initialPrincipals.length);

		return combinedPrincipals;
	}

	@Override
	public int getFailedLoginLockoutThreshold()
	{
		return failedLoginLockoutThreshold;
	}

	@Override
	public int getFailedLoginLockoutDurationMinutes()
	{
		return failedLoginLockoutDurationMinutes;
	}

	/**
	 * This runtime validation is called when one or more new local authentication realms are created.
	 */
	@Override
	void runtimeValidateActivate(Version activating) throws ConfigurationException
	{
		super.runtimeValidateActivate(activating);

		// One name set covers both arrays, so a user listed in both principals and
		// initialPrincipals counts as a duplicate.
		final Set<String> uniqueNames = new HashSet<>();
		final Set<String> duplicateNames = new HashSet<>();

		final StringBuilder duplicateNamesStr = new StringBuilder();
		final StringBuilder badPasswordNamesStr = new StringBuilder();

		// First check compatibility fields
		if (principals != null)
		{
			for (final Principal p : principals)
			{
				// A name seen for the second time is reported as a duplicate; all other principals get
				// their password checked
				if (!uniqueNames.add(p.userName) && duplicateNames.add(p.userName))
				{
					duplicateNamesStr.append(p.userName);
					duplicateNamesStr.append(", ");
				}
				else
				{
					try
					{
						// The result is discarded; this only checks that the stored password can
						// be decrypted.
						MasterSecretManager.getInstance().decryptIfNeeded(p.password);
					}
					catch (SecurityRuntimeException e)
					{
						badPasswordNamesStr.append(p.userName);
						badPasswordNamesStr.append(", ");
					}
				}
			}
		}

		// Now the main fields
		if (initialPrincipals != null)
		{
			for (final Principal p : initialPrincipals)
			{
				// A name seen for the second time is reported as a duplicate; all other principals get
				// their password checked
				if (!uniqueNames.add(p.userName) && duplicateNames.add(p.userName))
				{
					duplicateNamesStr.append(p.userName);
					duplicateNamesStr.append(", ");
				}
				else
				{
					try
					{
						MasterSecretManager.getInstance().decryptIfNeeded(p.password);
					}
					catch (SecurityRuntimeException e)
					{
						badPasswordNamesStr.append(p.userName);
						badPasswordNamesStr.append(", ");
					}
				}
			}
		}

		// Duplicate users are reported first; bad passwords are reported only when there are no
		// duplicates.
		if (duplicateNamesStr.length() > 0)
		{
			duplicateNamesStr.setLength(duplicateNamesStr.length() - 2);

			throw new ConfigurationException(
					MessageFormat.format(SecurityMessageBundle.LOCAL_REALM_DUPLICATE_USERS, duplicateNamesStr.toString()));
		}

		if (badPasswordNamesStr.length() > 0)
		{
			badPasswordNamesStr.setLength(badPasswordNamesStr.length() - 2);

			throw new ConfigurationException(
					MessageFormat.format(SecurityMessageBundle.LOCAL_REALM_BAD_PASSWORDS, badPasswordNamesStr.toString()));
		}
	}

	/**
	 * This runtime validation is called when a local authentication realm is updated
	 */
	@Override
	void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
	{
		super.runtimeValidateReplace(deactivating, activating);

		// The built-in default realm can never be replaced; deactivation is refused the same way.
		if (name.equals("default-realm"))
		{
			throw new ConfigurationException(
					MessageFormat.format(SecurityMessageBundle.DEFAULT_REALM_UPDATE_PROHIBITED, name));
		}

		// Make sure the initial principals haven't changed.
		for (final Config config : deactivating.getConfigs())
		{
			if ((config instanceof LocalAuthenticationRealm) && (((LocalAuthenticationRealm) config).name.equals(name)))
			{
				comparePrincipals(((LocalAuthenticationRealm) config).principals, this.principals);
				comparePrincipals(((LocalAuthenticationRealm) config).initialPrincipals, this.initialPrincipals);
			}
		}
	}

	@Override
	void runtimeValidateDeactivate(Version deactivating) throws ConfigurationException
	{
		super.runtimeValidateDeactivate(deactivating);

		if (name.equals("default-realm"))
		{
			throw new ConfigurationException(
					MessageFormat.format(SecurityMessageBundle.DEFAULT_REALM_UPDATE_PROHIBITED, name));
		}
	}

	/**
	 * Helper method to compare two sets of Principals
	 *
	 * @param p1  array of Principals 1
	 * @param p2  array of Principals 2
	 * @throws ConfigurationException if they differ
	 */
	private void comparePrincipals(final Principal[] p1, final Principal[] p2) throws ConfigurationException
	{
		// Exactly one null array counts as a change. Arrays.equals compares element by element in
		// order, so reordering principals also counts as a change.
		if ((p1 == null) ^ (p2 == null))
		{
			throw new ConfigurationException(
					MessageFormat.format(SecurityMessageBundle.LOCAL_REALM_INITIAL_PRINCIPAL_MODIFICATION, this.name));
		}

		if (p1 == null)
		{
			// Two null arrays are fine
			return;
		}

		if (!Arrays.equals(p1, p2))
		{
			throw new ConfigurationException(
					MessageFormat.format(SecurityMessageBundle.LOCAL_REALM_INITIAL_PRINCIPAL_MODIFICATION, this.name));
		}
	}
}
