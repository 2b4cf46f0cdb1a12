// Stand-in for the security runtime's error.
package com.tibco.ep.security;

public class SecurityRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SecurityRuntimeException(String message) {
        super(message);
    }

    public SecurityRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
