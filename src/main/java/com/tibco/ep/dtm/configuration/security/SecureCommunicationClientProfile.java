package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.security.comm.SecureCommunicationClientConfig;

import java.text.MessageFormat;

/**
 * Secure communication profile for a client context.
 */
final public class SecureCommunicationClientProfile
extends SecureCommunicationProfile
implements SecureCommunicationClientConfig
{
    /**
     * Returns an instance of SecureCommunicationClientProfile corresponding to the named config.
     * 
     * @param secureCommunicationProfileName name of the configuration.
     * @return SecureCommunicationClientProfile instance, or null if there is no profile with the
     *         specified name.
     * @throws ConfigurationException if the profile is not for a client context.
     */
    public static SecureCommunicationClientProfile get(String secureCommunicationProfileName)
    throws ConfigurationException
    {
        // Only active configurations are searched, and the first profile with this name is used.
        SecureCommunicationProfile profile = SecureCommunicationProfile.getInternal(secureCommunicationProfileName);
        
        if (profile == null)
        {
            return null;
        }
        
        // A name that exists but belongs to a server profile throws instead of returning null, so
        // callers can tell a missing profile from one of the wrong kind.
        if (!(profile instanceof SecureCommunicationClientProfile))
        {
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.SECURE_COMM_CLIENT_PROFILE_REQUIRED,
                                                                  secureCommunicationProfileName));
        }
        else
        {
            return (SecureCommunicationClientProfile)profile;
        }            
    }
}
