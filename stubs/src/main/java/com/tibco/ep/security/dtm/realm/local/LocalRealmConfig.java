// Stand-in for the security runtime's local realm settings.
package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.realm.RealmConfig;

public interface LocalRealmConfig extends RealmConfig {

    PrincipalConfig[] getInitialPrincipals();

    int getFailedLoginLockoutThreshold();

    int getFailedLoginLockoutDurationMinutes();
}
