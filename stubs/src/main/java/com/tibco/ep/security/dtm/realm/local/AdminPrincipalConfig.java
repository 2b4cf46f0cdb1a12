// Stand-in for the security runtime's settings of one node administration user.
package com.tibco.ep.security.dtm.realm.local;

public interface AdminPrincipalConfig {

    String getUserName();

    String getHashedPassword();

    int getPasswordExpirationPeriodDays();

    String[] getRoles();
}
