/*
 * Implements SchemaInfoProvider by returning the classpath resource paths of the nine schema files
 * for the security configuration types. These cover four realm kinds, privilege settings groups,
 * role-to-privilege mappings, both secure communication profiles and trusted hosts.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

public class SecuritySchemaInfoProvider implements SchemaInfoProvider {
    public Set<String> getSchemaResourcePaths() {
        // A new HashSet is built on each call, so every caller gets its own set, the paths come
        // back in no fixed order, and a repeated path would appear only once.
        Set<String> paths = new HashSet<>();
        // Paths are slash-separated with no leading slash, the form that ClassLoader resource
        // lookups take, and they sit under this class's own package.
        paths.add("com/tibco/ep/dtm/configuration/security/KerberosAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/LDAPAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/LocalAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/OIDCAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/PrivilegeSettingsGroup.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/RoleToPrivilegeMappings.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/SecureCommunicationClientProfile.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/SecureCommunicationServerProfile.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/TrustedHosts.schema");
        return paths;
    }
}
