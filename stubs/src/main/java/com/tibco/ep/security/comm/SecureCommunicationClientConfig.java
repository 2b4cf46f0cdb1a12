// Stand-in for the security runtime's secure communication settings of a client.
package com.tibco.ep.security.comm;

public interface SecureCommunicationClientConfig extends SecureCommunicationConfig {
}
