// Stand-in for the security runtime's Kerberos realm settings.
package com.tibco.ep.security.realm.kerberos;

import com.tibco.ep.security.realm.RealmConfig;

import java.nio.file.Path;

public interface KerberosRealmConfig extends RealmConfig {

    String getKerberosConfigFile();

    String getServerKeytabFile();

    String getServerPrincipalName();

    String getTicketCacheFile();

    boolean isJaasDebug();

    String getInternalClientKeytabFile();

    String getInternalClientPrincipalName();

    String getInternalClientLoginConfigFile();

    Path getTempFolder();
}
