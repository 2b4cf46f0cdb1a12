// Stand-in for the security runtime's secure communication (TLS) settings.
package com.tibco.ep.security.comm;

public interface SecureCommunicationConfig {

    String getName();

    String getTrustStore();

    String getTrustStorePassword();

    String getTrustStoreType();

    String getKeyStore();

    String getKeyStorePassword();

    String getKeyStoreType();

    String getKeyPassword();

    boolean isRequireClientAuthentication();

    String[] getIncludedCipherSuites();

    String[] getExcludedCipherSuitePatterns();

    String[] getIncludedProtocols();

    String[] getExcludedProtocolPatterns();
}
