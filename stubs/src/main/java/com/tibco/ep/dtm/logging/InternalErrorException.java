// Stand-in for the platform's internal error.
package com.tibco.ep.dtm.logging;

public class InternalErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
