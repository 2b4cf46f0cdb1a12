/*
 * Holds the security configuration's message texts as public static String fields, one per message
 * key, grouped by prefix such as realm registry, configuration notifier, secure communication,
 * realm types and privilege settings. A static initializer hands this class to
 * MessageBundle.initializeMessages when the class is first initialized, so that call runs before
 * any field can be read.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Subclasses MessageBundle and passes its own Class object in the static block below, so the setup
 * call gets this class rather than the base class.
 */
public class SecurityMessageBundle extends MessageBundle {

    static {
        // Runs once, when the JVM initializes this class, which happens on the first read of any
        // field below. The fields are non-final and have no initializers, so each one holds null
        // unless this call or other code assigns it.
        MessageBundle.initializeMessages(SecurityMessageBundle.class);
    }

    /**
     * Each field's name is its message key. A field that is never assigned stays null, so code
     * that formats these texts should not assume a value is present.
     */
    public static String AUTH_REALM_IS_REFERENCED;

    public static String AUTH_REALM_REGISTRY_NO_ENGINE_NAME;

    public static String AUTH_REALM_REGISTRY_NO_SUCH_REALM;

    public static String CONFIG_NOTIFIER_ADMIN_USER_ADD_ERROR;

    public static String CONFIG_NOTIFIER_FILE_GENERATE_FAILURE;

    public static String CONFIG_NOTIFIER_NON_UNIQUE_PROFILE_NAME;

    public static String CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME;

    public static String CONFIG_NOTIFIER_SAME_CONFIG_DESC;

    public static String CUSTOM_SSL_CONTEXT_CREATE_ERROR;

    public static String CUSTOM_SSL_CONTEXT_NO_SSL_CONTEXT;

    public static String CUSTOM_SSL_CONTEXT_UNKNOWN_SERVER_ID;

    public static String EXPORTER_NO_ENGINE_CAN_EXPORT;

    public static String EXPORTER_NO_SUCH_PRINCIPAL;

    public static String LDAP_CONFIG_GEN_AUTO_GEN_HEADER;

    public static String LDAP_CONFIG_GEN_PROP_WRITE_ERROR;

    public static String SECURE_COMM_CLIENT_PROFILE_REQUIRED;

    public static String SECURE_COMM_INVALID_KEY_STORE;

    public static String SECURE_COMM_INVALID_TRUST_STORE;

    public static String SECURE_COMM_PROFILE_IS_REFERENCED;

    public static String SECURE_COMM_PROFILE_REGISTRY_NO_SUCH_PROFILE;

    public static String SECURE_COMM_SERVER_PROFILE_REQUIRED;

    public static String SECURE_COMM_MISSING_CONDITIONAL_REQUIRED;
    
    public static String SECURE_COMM_MISSING_REQUIRED;

    public static String SECURITY_NULL_VALUE;

    public static String CONFIG_NOTIFIER_PROFILE_TYPE_CHANGE;

    public static String CONFIG_NOTIFIER_REALM_TYPE_CHANGE;

    public static String DEFAULT_REALM_UPDATE_PROHIBITED;

    public static String FALLBACK_REALM_INVALID_TYPE;

    public static String FALLBACK_REALM_REFERENCER_KEY;

    public static String KERBEROS_REALM_INVALID_CONFIG_FILE;

    public static String LDAP_REALM_BAD_SYSTEM_PASSWORD;

    public static String LDAP_SERVER_REFERENCER_KEY;

    public static String LOCAL_REALM_BAD_PASSWORDS;

    public static String LOCAL_REALM_DUPLICATE_USERS;

    public static String LOCAL_REALM_INITIAL_PRINCIPAL_MODIFICATION;

    public static String SECURE_COMM_BAD_KEY_PASSWORD;

    public static String SECURE_COMM_BAD_KEY_STORE_PASSWORD;

    public static String SECURE_COMM_BAD_TRUST_STORE_PASSWORD;

    public static String OIDC_IDENTITY_PROVIDER_BAD_CLIENT_SECRET;

    public static String OIDC_REALM_BAD_DEFAULT_REDIRECT_URL_FORMAT;

    public static String PRIV_SETTINGS_ALREADY_EXISTS;

    public static String PRIV_SETTINGS_INCLUDE_CYCLE;

    public static String PRIV_SETTINGS_NOT_FOUND;

    public static String PRIV_SETTINGS_REFERENCED;

    public static String PRIV_SETTINGS_REFERENCER_KEY;

    public static String PRIV_SETTINGS_VALIDATE_ERROR;

    public static String R2PM_ANONYMOUS_PRIVILEGE_SETTINGS_NAME;
}
