// Stand-in for the security runtime's secure communication settings of a server.
package com.tibco.ep.security.comm;

public interface SecureCommunicationServerConfig extends SecureCommunicationConfig {
}
