package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Secure communication profile for a server context.  Provides configuration for the TLS/SSL
 * layer of the server along with mapping of client certificates to user names.
 */
final public class SecureCommunicationServerProfile
extends SecureCommunicationProfile
implements SecureCommunicationServerConfig
{
    public static final String CN_KEYWORD           = "CN";
    public static final String DN_KEYWORD           = "DN";
    public static final String EMAIL_ADDRESS_KEYWORD = "emailAddress";
    public static final String USER_ID_KEYWORD       = "userID";
    /**
     * The map is filled once in the static block and only read after that. DN maps to the marker
     * "full" rather than an OID; the other keywords map to their attribute OIDs.
     */
    private static final Map<String, String> OID_SEARCH_PATH_MAP =
            new HashMap<String, String>();

    
    static
    {
        OID_SEARCH_PATH_MAP.put(DN_KEYWORD,
                                "full");
        OID_SEARCH_PATH_MAP.put(CN_KEYWORD,
                                "2.5.4.3");
        OID_SEARCH_PATH_MAP.put(EMAIL_ADDRESS_KEYWORD,
                                "1.2.840.113549.1.9.1");
        OID_SEARCH_PATH_MAP.put(USER_ID_KEYWORD,
                                "0.9.2342.19200300.100.1.1");
    }
    
    /**
     * By default the email address is tried first, then the common name, then the full
     * distinguished name.
     */
    public String[] userNameObjectIdentifierSearchPath =
    { 
        EMAIL_ADDRESS_KEYWORD,
        CN_KEYWORD,
        DN_KEYWORD
    };
    /**
     * The values are held as Object and are cast to String when copied out.
     */
    public com.tibco.ep.dtm.configuration.hocon.parser.Map<String> subjectNameElementToUserNameMappings;

    /**
     * Returns an instance of SecureCommunicationServerProfile corresponding to the named config.
     * 
     * @param secureCommunicationProfileName name of the configuration.
     * @return SecureCommunicationServerProfile instance, or null if there is no profile with the
     *         specified name.
     * @throws ConfigurationException if the profile is not for a server context.
     */
    public static SecureCommunicationServerProfile get(String secureCommunicationProfileName)
    throws ConfigurationException
    {
        SecureCommunicationProfile profile = SecureCommunicationProfile.getInternal(secureCommunicationProfileName);
        
        if (profile == null)
        {
            return null;
        }
        
        // A name that exists but belongs to a client profile throws instead of returning null.
        if (!(profile instanceof SecureCommunicationServerProfile))
        {
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.SECURE_COMM_SERVER_PROFILE_REQUIRED,
                                                                  secureCommunicationProfileName));
        }
        else
        {
            return (SecureCommunicationServerProfile)profile;
        }            
    }
    
    /**
     * Converts the keywords in the search path to the OIDs they identify.
     * Elements without a known keyword are kept as they are.
     * 
     * @return comma-separated list of converted path elements.
     */
    String convertSearchPathOIDs()
    {
        StringBuilder sb = new StringBuilder();
       
        for (String elt : userNameObjectIdentifierSearchPath)
        {
            String converted = OID_SEARCH_PATH_MAP.get(elt);
            
            if (converted != null)
            {
                sb.append(converted);
            }
            else
            {
                sb.append(elt);
            }
            
            // Append separator
            sb.append(", ");
        }
        
        // Removed extra separator
        if (sb.length() > 2)
        {
            sb.setLength(sb.length() - 2);
        }
        
        // An empty path returns an empty string, because nothing was appended that needs trimming.
        return sb.toString();
    }
    
    /**
     * Converts the keywords in the search path to the OIDs they identify.
     * Elements without a known keyword are kept as they are.
     * 
     * @return array of converted path elements.
     * 
     * @deprecated Use {@link #convertSearchPathOIDs()}
     */
    @Deprecated
    String[] convertSearchPathOIDsToArray()
    {
        // Same conversion as convertSearchPathOIDs, element for element, so DN becomes "full" here
        // too.
        String[] oids = new String[userNameObjectIdentifierSearchPath.length];
        
        int i = 0;
        for (String elt : userNameObjectIdentifierSearchPath)
        {
            String converted = OID_SEARCH_PATH_MAP.get(elt);
            
            if (converted != null)
            {
                oids[i++] = converted;
            }
            else
            {
                oids[i++] = elt;
            }
        }
        
        return oids;
    }

    /**
     * Returns the path used to search for the user's name in a client certificate's subject name,
     * with keywords other than DN converted to their OIDs.  Returns null if no search path is
     * configured.
     */
    public String[] getUserNameObjectIdentifierSearchPath()
    {
        // A null path is passed through as null, and an empty array gives an empty result.
        if (userNameObjectIdentifierSearchPath == null)
        {
            return null;
        }
        
        String[] convertedPath = new String[userNameObjectIdentifierSearchPath.length];
        for (int i = 0;
            i < userNameObjectIdentifierSearchPath.length;
            i++)
        {
            String pathElt = userNameObjectIdentifierSearchPath[i];
            
            if (pathElt.equals(DN_KEYWORD))
            {
                convertedPath[i] = pathElt; 
            }
            else
            {
                String converted = OID_SEARCH_PATH_MAP.get(pathElt);
                
                if (converted != null)
                {
                    convertedPath[i] = converted;
                }
                else
                {
                    convertedPath[i] = pathElt;
                }                
            }
        }
        
        return convertedPath;
    }

    /**
     * A map of subject name elements found in the client's certificate to the user names they
     * map to, or null if no mappings are configured.
     */
    public Map<String, String> getSubjectNameElementToUserNameMapping()
    {
        if (subjectNameElementToUserNameMappings == null)
        {
            return null;
        }
        
        // A fresh HashMap is built on each call, so callers can change it without touching the
        // configuration.
        Map<String, String> nameMap = new HashMap<String, String>();
        for (Map.Entry<String, Object> ent : subjectNameElementToUserNameMappings.entrySet())
        {
            nameMap.put(ent.getKey(), (String)ent.getValue());
        }
        
        return nameMap;
    }
}
