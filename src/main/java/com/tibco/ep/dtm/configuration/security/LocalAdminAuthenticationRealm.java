package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.security.dtm.realm.local.AdminPrincipalConfig;
import com.tibco.ep.security.dtm.realm.local.AdminRealmConfig;

import java.text.MessageFormat;

/**
 * An 'admin' local authentication realm used for node administration only. The realm's name is well known
 * and therefore never specified by the user.
 */
@Deprecated
// Note that this class does not inherit from AuthenticationRealm; it implements the realm registry
// handling itself.
final class LocalAdminAuthenticationRealm extends Configuration implements AdminRealmConfig
{
	/**
	 * Defaults to an empty array, so a configuration with no principals yields an empty result
	 * rather than null.
	 */
	AdministratorPrincipal[] principals = new AdministratorPrincipal[0];

	/**
	 * The name is fixed, so at most one such realm can be registered at a time.
	 */
	@Override
	public String getName()
	{
		return "node-administration-realm";
	}

	@Override
	public boolean isRequireTrustedHostMembership()
	{
		return false;
	}

	@Override
	public AdminPrincipalConfig[] getPrincipals()
	{
		return principals;
	}

	/**
	 * This runtime validation is called when the realm is created.
	 */
	void runtimeValidateActivate(Version activating) throws ConfigurationException
	{
		// Ensure the realm does not conflict with other realm names, including other local realms
		ConfigurationObjectReferences ref = AuthenticationRealmRegistry.getInstance().getReferenceable(getName());
		if (ref != null)
		{
			throw new ConfigurationException(MessageFormat.format(
					SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME,
					activating.groupId,
					activating.groupKindId,
					activating.versionId,
					getName(),
					ref.getOwningConfigDesc()));
		}
	}
	
	/**
	 * This runtime validation is called when the realm is deleted
	 */
	void runtimeValidateDeactivate(Version deactivating) throws ConfigurationException
	{
		// Check the reference count
		String refResult = AuthenticationRealmRegistry.getInstance().getReferencesTo(getName(), deactivating);
		if (refResult != null)
		{
			throw new ConfigurationException(MessageFormat.format(
					SecurityMessageBundle.AUTH_REALM_IS_REFERENCED,
					deactivating.groupId,
					deactivating.groupKindId,
					deactivating.versionId,
					getName(),
					refResult));
		}
	}

	/**
	 * This runtime validation is called when the realm is updated
	 */
	void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
	{
		// Can update local realms
	}
	
	/**
	 * This method is called when the realm is created.
	 */
	void onActivate(Version activated)
	{
		// Add registry entry for this new object
		AuthenticationRealmRegistry.getInstance().createReferenceable(getName(), this);
	}
	
	/**
	 * This method is called when the realm is deleted.
	 */
	void onDeactivate(Version deactivated)
	{
		// Remove the registry entry for the deleted object
		AuthenticationRealmRegistry.getInstance().deleteReferenceable(getName());
	}

	/**
	 * This method is called when a new version of the realm is
	 * activated and the previous version is deactivated.
	 */
	void onReplace(LocalAdminAuthenticationRealm previousRealm, Version deactivated, Version activated)
	{
		// This updates the local realm registry entry for this object
		ConfigurationObjectReferences ref = AuthenticationRealmRegistry.getInstance().getReferenceable(getName());
		ref.objectContents = this;
	}
}
