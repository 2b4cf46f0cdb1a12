package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * Parent class for secure communication profiles.  Contains common attributes
 * and utilities used by derived classes.
 */
abstract public class SecureCommunicationProfile
extends Configuration
implements SecureCommunicationConfig
{

    /**
     * Searches active configurations for one whose name attribute matches the argument.
     * 
     * @param secureCommunicationProfileName name of a matching SecureCommunicationProfile configuration.
     * @return reference to the configuration or null if not defined.
     */
    static SecureCommunicationProfile getInternal(String secureCommunicationProfileName)
    {
        // Every Version managed object is scanned. Only active versions whose group kind id equals
        // this package's name are considered, and the first profile whose name matches is
        // returned.
        for (Version version : ManagedObject.extent(Version.class))
        {
            if (version.groupKindId.equals(SecureCommunicationProfile.class.getPackage().getName()) &&
                version.state.equals(Version.State.Active))
            {
                for (Config config : version.getConfigs())
                {
                    if (config instanceof SecureCommunicationProfile &&
                        ((SecureCommunicationProfile)config).name.equals(secureCommunicationProfileName))
                    {
                        return (SecureCommunicationProfile)config;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * name is the key for the registry, for the uniqueness checks, and for getInternal lookups.
     */
    @Mandatory
    public String    name;
    public String    keyStore;
    public String    keyStorePassword;
    public static final String DEFAULT_STORE_TYPE = "jks";
    /**
     * Both store types default to "jks" when they are not configured.
     */
    public String    keyStoreType           = DEFAULT_STORE_TYPE;
    public String    keyPassword;
    public String    trustStore;
    public String    trustStorePassword;
    public String    trustStoreType         = DEFAULT_STORE_TYPE;
    /**
     * When this is set, or when the profile is a client profile, setDefaultTrustStoreIfNeeded
     * fills in a missing trust store.
     */
    public boolean   requireClientAuthentication = false;
    public String[]  includedCipherSuites;
    public String[]  excludedCipherSuitePatterns;
    public String[]  includedProtocols;
    
    /**
     * @deprecated Use {@link #includedProtocols}
     */
    @Deprecated
    public String[]  excludedProtocolPatterns;
    
    /**
     * Validation for activation.
     */
    void runtimeValidateActivate(Version activating)
    throws ConfigurationException
    {
        // Check name
        for (Config config : activating.getConfigs())
        {
            // The name must be unique within the version being activated. config.equals(this)
            // skips this profile itself.
            if (config instanceof SecureCommunicationProfile &&
                !config.equals(this) &&
                name.equals(((SecureCommunicationProfile)config).name))
            {
                throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_PROFILE_NAME,
                                                                      activating.groupId,
                                                                      activating.groupKindId,
                                                                      activating.versionId,
                                                                      name,
                                                                      SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC));
            }
        }
        // The name is then checked against profiles already registered by other active versions,
        // and the error names the owning configuration.
        ConfigurationObjectReferences ref = 
                SecureCommunicationProfileRegistry.getInstance().getReferenceable(name);
        if (ref != null)
        {
            throw new ConfigurationException(
                    MessageFormat.format(
                            SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_PROFILE_NAME,
                            activating.groupId,
                            activating.groupKindId,
                            activating.versionId,
                            name,
                            ref.getOwningConfigDesc()));
        }
        
        // File and password checks run only after both name checks have passed.
        commonValidate();
    }
    
    /**
     * Validation for deactivation.
     */
    void runtimeValidateDeactivate(Version deactivating)
    throws ConfigurationException
    {
        // Deactivation is refused while any reference to this profile name is recorded. refResult
        // describes the referencing configurations.
        String refResult = 
                SecureCommunicationProfileRegistry.getInstance().getReferencesTo(name, deactivating);
        
        if (refResult != null)
        {
            throw new ConfigurationException(
                    MessageFormat.format(
                            SecurityMessageBundle.SECURE_COMM_PROFILE_IS_REFERENCED,
                            deactivating.groupId,
                            deactivating.groupKindId,
                            deactivating.versionId,
                            name,
                            refResult));
        }
    }
    
    /**
     * Validation for replacement.
     */
    void runtimeValidateReplace(Version deactivating, Version activating)
    throws ConfigurationException
    {
        // A profile that keeps its name across a replace must also keep its subclass, so a client
        // profile cannot become a server profile or the reverse.
        for (Config config : deactivating.getConfigs())
        {
            if (config instanceof SecureCommunicationProfile)
            {
                SecureCommunicationProfile deactivatingProfile = (SecureCommunicationProfile)config;
                if (name.equals(deactivatingProfile.name) &&
                    !getClass().equals(deactivatingProfile.getClass()))
                {
                    throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_PROFILE_TYPE_CHANGE,
                                                                          deactivating.groupId,
                                                                          deactivating.groupKindId,
                                                                          activating.versionId,
                                                                          deactivating.versionId,
                                                                          deactivatingProfile.name,
                                                                          deactivatingProfile.getClass().getSimpleName(),
                                                                          getClass().getSimpleName()));
                }
            }
        }

        // Check name
        for (Config config : activating.getConfigs())
        {
            // This is the same in-version uniqueness check as activation. The registry is not
            // checked here: the name is still registered by the version being replaced, and
            // onReplace reuses that entry.
            if (config instanceof SecureCommunicationProfile &&
                !config.equals(this) &&
                name.equals(((SecureCommunicationProfile)config).name))
            {
                throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_PROFILE_NAME,
                                                                      activating.groupId,
                                                                      activating.groupKindId,
                                                                      activating.versionId,
                                                                      name,
                                                                      SecurityMessageBundle.CONFIG_NOTIFIER_SAME_CONFIG_DESC));
            }
        }
        
        commonValidate();
    }
    
    /**
     * Performs validation that is common across activate and replace.
     * 
     * @throws ConfigurationException with all collected errors, if any.
     */
    private void commonValidate()
    throws ConfigurationException
    {
        // Errors are collected so that every problem is reported in one exception, joined by ", ".
        StringBuilder errorBuffer = new StringBuilder();

        // check files
        if (keyStore != null &&
            !Files.exists(Paths.get(keyStore)))
        {
            // A store is checked only when it is set, and a null store is not an error. Relative
            // paths resolve against the process working directory.
            errorBuffer.append(MessageFormat.format(SecurityMessageBundle.SECURE_COMM_INVALID_KEY_STORE,
                                                    keyStore));
            errorBuffer.append(", ");
        }
        if (trustStore != null &&
            !Files.exists(Paths.get(trustStore)))
        {
            errorBuffer.append(MessageFormat.format(SecurityMessageBundle.SECURE_COMM_INVALID_TRUST_STORE, 
                                                    trustStore));
            errorBuffer.append(", ");
        }
        
        // Confirm we can decrypt passwords
        if (keyPassword != null)
        {
            try
            {
                // The decrypted value is discarded. Only whether decryption throws matters here.
                MasterSecretManager.getInstance().decryptIfNeeded(keyPassword);
            }
            catch (SecurityRuntimeException e)
            {
                errorBuffer.append(SecurityMessageBundle.SECURE_COMM_BAD_KEY_PASSWORD);
                errorBuffer.append(", ");
            }
        }
        if (keyStorePassword != null)
        {
            try
            {
                MasterSecretManager.getInstance().decryptIfNeeded(keyStorePassword);
            }
            catch (SecurityRuntimeException e)
            {
                errorBuffer.append(SecurityMessageBundle.SECURE_COMM_BAD_KEY_STORE_PASSWORD);
                errorBuffer.append(", ");
            }
        }
        if (trustStorePassword != null)
        {
            try
            {
                MasterSecretManager.getInstance().decryptIfNeeded(trustStorePassword);
            }
            catch (SecurityRuntimeException e)
            {
                errorBuffer.append(SecurityMessageBundle.SECURE_COMM_BAD_TRUST_STORE_PASSWORD);
                errorBuffer.append(", ");
            }
        }
            
        if (errorBuffer.length() > 0)
        {
            // Trim last separator
            errorBuffer.setLength(errorBuffer.length() - 2);
            throw new ConfigurationException(errorBuffer.toString());
        }
    }

    /**
     * Stores profile in the registry for future references.
     */
    void onActivate(Version activating)
    {
        // The trust store default is applied after validation has run, so the default path is
        // never checked for existence.
        SecureCommunicationProfileRegistry.getInstance()
                                          .createReferenceable(name,
                                                               this);
        setDefaultTrustStoreIfNeeded();
    }

    /**
     * Removes a profile from the registry.
     */
    void onDeactivate(Version deactivating)
    {
        SecureCommunicationProfileRegistry.getInstance()
                                          .deleteReferenceable(name);
    }

    /**
     * Replaces profile in the registry.
     */
    void onReplace(SecureCommunicationProfile previousProfile, Version deactivating, Version activating)
    {
        ConfigurationObjectReferences ref = 
                SecureCommunicationProfileRegistry.getInstance().getReferenceable(name);
        
        // The existing registry entry is reused, so references recorded against the name survive
        // the replace. Only the entry's contents change.
        ref.objectContents = this;
        setDefaultTrustStoreIfNeeded();
    }
    
    private void setDefaultTrustStoreIfNeeded()
    {
        // Client profiles, and server profiles that verify client certificates, need a trust
        // store. The JRE's cacerts is used when none is configured, e.g. java.home /opt/jre gives
        // /opt/jre/lib/security/cacerts. trustStoreType is left unchanged.
        if (((this instanceof SecureCommunicationClientProfile) ||
             requireClientAuthentication) &&
            trustStore == null)
        {
            // Default truststore to system value
            trustStore =
                Paths.get(
                    System.getProperty("java.home"),
                    "lib",
                    "security",
                    "cacerts").toString();
        }
    }

    /**
     * Returns the name of the profile, used for lookup.
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Returns the truststore.
     */
    @Override
    public String getTrustStore()
    {
        return trustStore;
    }

    /**
     * Returns the password used to decrypt or verify the integrity of the truststore.
     *
     * If the truststore is encrypted, this property should return it in encrypted form.
     */
    @Override
    public String getTrustStorePassword()
    {
        return trustStorePassword;
    }

    /**
     * Returns the truststore type (usually either "JKS" or "PKCS").
     */
    @Override
    public String getTrustStoreType()
    {
        return trustStoreType;
    }

    /**
     * Returns the keystore.
     */
    @Override
    public String getKeyStore()
    {
        return keyStore;
    }

    /**
     * Returns the password used to decrypt or verify the integrity of the keystore.
     *
     * If the keystore is encrypted, this property should return it in encrypted form.
     */
    @Override
    public String getKeyStorePassword()
    {
        return keyStorePassword;
    }

    /**
     * Returns the keystore type (usually either "JKS" or "PKCS").
     */
    @Override
    public String getKeyStoreType()
    {
        return keyStoreType;
    }

    /**
     * Returns the password used to decrypt the private key in the keystore.
     */
    @Override
    public String getKeyPassword()
    {
        return keyPassword;
    }

    /**
     * Returns true if client authentication (2-way SSL) is required.
     */
    @Override
    public boolean isRequireClientAuthentication()
    {
        return requireClientAuthentication;
    }

    /**
     * If not null, returns a list of exact names of suites that must be supported. Each name must be the full standard name of a cipher suite defined by 
     * <A HREF="http://docs.oracle.com/javase/7/docs/technotes/guides/security/StandardNames.html#JSSECipherSuiteNames">Oracle Supported Cipher Suite Names</A>.
     */
    @Override
    public String [] getIncludedCipherSuites()
    {
        return includedCipherSuites;
    }

    /**
     * If not null, returns a list of regular expression patterns to be applied to all supported cipher suites and removes matching suites.
     */
    @Override
    public String [] getExcludedCipherSuitePatterns()
    {
        return excludedCipherSuitePatterns;
    }

    /**
     * If not null, returns a list of exact names of protocols that must be supported. Each name must be a full standard name of a protocol defined by <A HREF="http://docs.oracle.com/javase/7/docs/technotes/guides/security/StandardNames.html#SSLContext">Oracle Supported Protocol Names</A>.
     */
    @Override
    public String [] getIncludedProtocols()
    {
        return includedProtocols;
    }

    /**
     * If not null, returns a list of regular expression patterns to be applied to all supported protocols and removes matching protocols.
     *
     * This property has been deprecated in favor of {@link #getIncludedProtocols()}.
     */
    @Deprecated
    @Override
    public String [] getExcludedProtocolPatterns()
    {
        return excludedProtocolPatterns;
    }
}
