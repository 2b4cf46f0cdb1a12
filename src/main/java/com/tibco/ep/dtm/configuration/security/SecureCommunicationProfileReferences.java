package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * Managed object holding a registry of references to specified secure communication profile.
 */
@Managed
@Key(
        name = "ByName",
        fields = "profileName",
        unique = true)
final class SecureCommunicationProfileReferences
{
    /**
     * Holds the registered config object reference.
     */
    @Managed
    class ProfileReference
    {
        /**
         * The DTM internal key of the object referencing the specified profile.
         */
        String referencingConfigurationKey;
        
        /**
         * The name of the object referencing the specified profile.
         */
        String referencingConfigurationName;
        
        /**
         * The type of the object referencing the specified profile.
         */
        String referencingConfigurationType;
        
        /**
         * The name(s) of the engine(s) using the object referencing the specified profile.
         */
        String[] referencingConfigurationEngineNames;
                
        ProfileReference()
        {
        }
        
        ProfileReference(String       referencingConfigurationKey,
                         String       referencingConfigurationName,
                         String       referencingConfigurationType,
                         String []    referencingConfigurationEngineNames)
        {
            // The engine names array is stored as passed, so later changes the caller makes to
            // that array show through here.
            this.referencingConfigurationKey         = referencingConfigurationKey;
            this.referencingConfigurationName        = referencingConfigurationName;
            this.referencingConfigurationType        = referencingConfigurationType;
            this.referencingConfigurationEngineNames = referencingConfigurationEngineNames;
        }
    }
    
    /**
     * The name of the SecureCommunicationProfile being referenced. 
     */
    final String profileName;
    
    /** 
     * The name of the config object owning the profile.
     */
    String owningConfigName;
    
    /** 
     * The type of the config object owning the profile.
     */
    String owningConfigType;
    
    /** 
     * The name of the bundle version owning the profile.
     */
    String owningConfigVersion;
    
    /**
     * The list of references to the named profile.
     */
    ProfileReference []  profileReferences;
    
    /**
     * profileName is the unique ByName key, so there is at most one references record per profile
     * name. The field is final and is set only here.
     */
    SecureCommunicationProfileReferences(@KeyField(fieldName="profileName") String profileName)
    {
        this.profileName = profileName;
    }
}
