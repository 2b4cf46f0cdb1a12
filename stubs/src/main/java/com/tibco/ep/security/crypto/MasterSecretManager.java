// Stand-in for the security runtime's secret manager. It does no real encryption: a value that
// starts with #! is an "encrypted" secret whose rest is only Base64 (UTF-8).
package com.tibco.ep.security.crypto;

import com.tibco.ep.security.SecurityRuntimeException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class MasterSecretManager {

    private static final MasterSecretManager INSTANCE = new MasterSecretManager();

    private static final String ENCRYPTED_PREFIX = "#!";

    private MasterSecretManager() {
    }

    public static MasterSecretManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the clear text of an encrypted secret, or any other value as it is.
     *
     * @throws SecurityRuntimeException when an encrypted secret cannot be decoded
     */
    public String decryptIfNeeded(String value) {
        if (value == null || !value.startsWith(ENCRYPTED_PREFIX)) {
            return value;
        }
        try {
            return new String(Base64.getDecoder().decode(value.substring(ENCRYPTED_PREFIX.length())),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            throw new SecurityRuntimeException("Cannot decrypt the secret", ex);
        }
    }
}
