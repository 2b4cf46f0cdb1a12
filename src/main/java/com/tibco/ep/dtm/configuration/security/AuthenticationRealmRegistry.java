package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferenceRegistry;

/**
 * Provides management of references to authentication realm configuration objects
 * from other configuration objects that reference realms by name.
 * */
public final class AuthenticationRealmRegistry extends ConfigurationObjectReferenceRegistry {

    /**
     * Created eagerly when the class loads; every caller shares this one registry.
     */
    private static final AuthenticationRealmRegistry INSTANCE = new AuthenticationRealmRegistry();

    public static AuthenticationRealmRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Private constructor ensures singleton, initializes manager
     */
    private AuthenticationRealmRegistry() {
        // Ties the registry to AuthenticationRealm objects.
        super(AuthenticationRealm.class);
    }

    /**
     * Used to check if a reference can be made. Method throws a ConfigurationException if a reference to the supplied
     * name cannot be made.
     *
     * @param referencedObjectName the authentication realm name to check
     * @throws ConfigurationException with post-tokenized error message if the reference cannot be made
     */
    public void checkIsReferenceable(String referencedObjectName) throws ConfigurationException {
        // The no-such-realm message takes the realm name as its only argument.
        checkIsReferenceable(referencedObjectName, SecurityMessageBundle.AUTH_REALM_REGISTRY_NO_SUCH_REALM, new Object[]{referencedObjectName});
    }

}
