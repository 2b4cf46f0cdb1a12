/*
 * Holds the settings of one OIDC identity provider as read from configuration and serves them
 * through the OIDCIdentityProviderConfig getters. validate checks only the client secret, by
 * trying to decrypt it with the master secret manager and turning a failure into a
 * ConfigurationException. equals and hashCode cover the same five fields, so two providers with
 * identical settings compare and hash alike. getSubjectProviderMappings converts the parsed
 * mapping into a plain Java map of strings.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.realm.oidc.OIDCIdentityProviderConfig;

import java.util.LinkedHashMap;

final class OIDCIdentityProvider
        extends Configuration
        implements OIDCIdentityProviderConfig
{
    @Mandatory
    String                      documentDiscoveryURL;
    @Mandatory
    String                      clientID;
    @Mandatory
    String                      clientSecret;
    @Mandatory
    String                      identityAttributeName;
    /**
     * Optional; stays null when no mappings are configured, and equals, hashCode and the getter
     * each handle that null as a separate case.
     */
    Map<String>                 subjectProviderMappings = null;

    void validate() throws ConfigurationException
    {
        // Each error is appended followed by a ", " separator, which is cut off before throwing;
        // with the single check below, the message is just the bad-secret text.
        StringBuilder errorBuffer = new StringBuilder();

        try
        {
            // The decrypted value is discarded: the call only proves that the secret can be
            // decrypted, and a SecurityRuntimeException is reported as a bad client secret.
            MasterSecretManager.getInstance().decryptIfNeeded( clientSecret );
        }
        catch( SecurityRuntimeException e )
        {
            errorBuffer.append( SecurityMessageBundle.OIDC_IDENTITY_PROVIDER_BAD_CLIENT_SECRET );
            errorBuffer.append( ", " );
        }

        if( errorBuffer.length() > 0 )
        {
            errorBuffer.setLength( errorBuffer.length() - 2 );
            throw new ConfigurationException( errorBuffer.toString() );
        }
    }

    @Override
    public String toString()
    {
        return String.format( "OIDC Identity Provider: documentDiscoveryUrl: %s; clientId: %s; " +
                              "clientSecret: %s; identityAttributeName: %s, subjectProviderMappings: %s",
                              documentDiscoveryURL, clientID, clientSecret,
                              identityAttributeName, subjectProviderMappings );
    }

    @Override
    public boolean equals( Object other )
    {
        if( other instanceof OIDCIdentityProvider )
        {
            OIDCIdentityProvider info = (OIDCIdentityProvider) other;
            // Mappings are compared only when this side has them; a null map matches only another
            // null map.
            return( documentDiscoveryURL.equals( info.documentDiscoveryURL ) &&
                    clientID.equals( info.clientID ) &&
                    clientSecret.equals( info.clientSecret ) &&
                    identityAttributeName.equals( info.identityAttributeName ) &&
                    ( subjectProviderMappings == null
                            ? info.subjectProviderMappings == null
                            : subjectProviderMappings.equals( info.subjectProviderMappings ) ) );

        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Combines the fields that equals compares, using the usual 17 and 31 multipliers and 0
        // for a null field.
        int result = 17;
        result = 31 * result + ( documentDiscoveryURL == null ? 0 : documentDiscoveryURL.hashCode() );
        result = 31 * result + ( clientID == null ? 0 : clientID.hashCode() );
        result = 31 * result + ( clientSecret == null ? 0 : clientSecret.hashCode() );
        result = 31 * result + ( identityAttributeName == null ? 0 : identityAttributeName.hashCode() );
        result = 31 * result + ( subjectProviderMappings == null ? 0 : subjectProviderMappings.hashCode() );
        return result;
    }

    public String getDocumentDiscoveryURL()
    {
        return documentDiscoveryURL;
    }

    public String getClientID()
    {
        return clientID;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public String getIdentityAttributeName()
    {
        return identityAttributeName;
    }

    public java.util.Map<String,String> getSubjectProviderMappings()
    {
        // Builds a fresh map on each call in the parsed map's iteration order, and returns it
        // empty when no mappings are set; a value that is not a String fails the cast with
        // ClassCastException.
        java.util.Map<String,String> subjectProviderMappingsTranslated = new LinkedHashMap<>();
        if( subjectProviderMappings != null )
        {
            for( java.util.Map.Entry<String,Object> entry : subjectProviderMappings.entrySet() )
                subjectProviderMappingsTranslated.put( entry.getKey(), (String)entry.getValue() );
        }
        return subjectProviderMappingsTranslated;
    }
}
