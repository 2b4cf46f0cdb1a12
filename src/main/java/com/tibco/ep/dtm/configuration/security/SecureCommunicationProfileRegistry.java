package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferenceRegistry;

/**
 * Registry of SecureCommunicationProfile instances.
 *
 */
public final class SecureCommunicationProfileRegistry
extends ConfigurationObjectReferenceRegistry
{
    /**
     * A single instance is created eagerly. The constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static final SecureCommunicationProfileRegistry INSTANCE =
        new SecureCommunicationProfileRegistry();

    public static SecureCommunicationProfileRegistry getInstance()
    {
        return INSTANCE;
    }

    private SecureCommunicationProfileRegistry()
    {
        // Tells the base registry which configuration type it holds.
        super(SecureCommunicationProfile.class);
    }
    
    /**
     * Checks if a SecureCommunicationProfile instance of the specified name
     * can be referenced in the registry.  This method will result in a 
     * validation failure if a matching instance of SecureCommunicationProfile cannot 
     * be referenced.
     * 
     * This method is for convenience.
     * 
     * @param referencedObjectName the name of the SecureCommunicationProfile object to be
     *        referenced
     *        
     * @throws ConfigurationException if a matching object cannot currently 
     *         be referenced 
     */
    public void checkIsReferenceable(String referencedObjectName)
        throws ConfigurationException
    {
        // The profile name is the only argument filled into the no-such-profile message.
        checkIsReferenceable(referencedObjectName,
                             SecurityMessageBundle.SECURE_COMM_PROFILE_REGISTRY_NO_SUCH_PROFILE,
                             new Object[] { referencedObjectName });
    }
}
