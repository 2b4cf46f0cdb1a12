// Stand-in for the security runtime's node administration realm settings.
package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.realm.RealmConfig;

public interface AdminRealmConfig extends RealmConfig {

    AdminPrincipalConfig[] getPrincipals();
}
