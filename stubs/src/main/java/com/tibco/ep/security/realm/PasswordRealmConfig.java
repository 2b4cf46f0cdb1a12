// Stand-in for the security runtime's settings of a realm that checks passwords.
package com.tibco.ep.security.realm;

public interface PasswordRealmConfig extends RealmConfig {
}
