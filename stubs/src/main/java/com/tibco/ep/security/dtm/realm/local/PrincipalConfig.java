// Stand-in for the security runtime's settings of one local realm user.
package com.tibco.ep.security.dtm.realm.local;

public interface PrincipalConfig {
}
