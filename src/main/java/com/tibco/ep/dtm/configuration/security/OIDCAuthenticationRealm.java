package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.security.realm.oidc.OIDCIdentityProviderConfig;
import com.tibco.ep.security.realm.oidc.OIDCRealmConfig;

import java.util.LinkedHashMap;

/**
 * An OIDC authentication realm.
 */
final class OIDCAuthenticationRealm extends FallbackUsingAuthenticationRealm implements OIDCRealmConfig
{
	/**
	 * The set of Identity Providers configured for this realm.
	 */
	@Configuration.Mandatory
	Map<OIDCIdentityProvider> identityProviders;

	/**
	 * The duration (in seconds) for which a pending authentication state can remain in the pending state
	 * before the state is removed due to timeout.
	 */
	int pendingAuthenticationTimeoutSeconds = 5 * 60;

	/**
	 * The OAuth2 redirection endpoint through which Authorization servers will send responses to the callback URL.
	 */
	String defaultRedirectURL = null;

	@Override
	void runtimeValidateActivate(Version activating) throws ConfigurationException
	{
		super.runtimeValidateActivate(activating);
		commonValidate();
	}
	
	@Override
	void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
	{
		super.runtimeValidateReplace(deactivating, activating);
		commonValidate();
	}

	/**
	 * Validates every provider and collects failures as "key: [message]". For example, two failing
	 * providers give "a: [x], b: [y]".
	 */
	private void commonValidate() throws ConfigurationException
	{
		final StringBuilder errorBuffer = new StringBuilder();

		for (final java.util.Map.Entry<String, Object> entry : this.identityProviders.entrySet())
		{
			try
			{
				((OIDCIdentityProvider) entry.getValue()).validate();
			}
			catch (final ConfigurationException e)
			{
				errorBuffer.append(entry.getKey());
				errorBuffer.append(": [");
				errorBuffer.append(e.getMessage());
				errorBuffer.append("], ");
			}
		}

		if (errorBuffer.length() > 0)
		{
			// Removes the trailing ", " after the last entry.
			errorBuffer.setLength(errorBuffer.length() - 2);
			throw new ConfigurationException(errorBuffer.toString());
		}
	}

	/**
	 * Builds a new map on each call, keeping the source iteration order. Changes made by callers
	 * do not reach the realm's own map.
	 */
	@Override
	public java.util.Map<String, OIDCIdentityProviderConfig> getIdentityProviders()
	{
		final java.util.Map<String, OIDCIdentityProviderConfig> identityProvidersTranslated =
				new LinkedHashMap<>();
		this.identityProviders.entrySet().forEach(entry -> identityProvidersTranslated.put(entry.getKey(), (OIDCIdentityProvider) entry.getValue()));
		return identityProvidersTranslated;
	}

	/**
	 * Defaults to 5 * 60 = 300 seconds when not configured.
	 */
	@Override
	public int getPendingAuthenticationTimeoutSeconds()
	{
		return pendingAuthenticationTimeoutSeconds;
	}

	@Override
	public String getDefaultRedirectURL()
	{
		return this.defaultRedirectURL;
	}
}
