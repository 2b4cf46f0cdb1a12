// Stand-in for the security runtime's JWT realm settings.
package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.security.realm.RealmConfig;

public interface TroposRealmConfig extends RealmConfig {

    String getJWTAudience();

    int getJWTVerificationJWKSCacheTimeoutSeconds();

    String getJWTVerificationJWKSURL();

    String getIdentityAttributeName();
}
