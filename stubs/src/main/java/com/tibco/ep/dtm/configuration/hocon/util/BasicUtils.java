// Stand-in for the platform's argument checks.
package com.tibco.ep.dtm.configuration.hocon.util;

public final class BasicUtils {

    private BasicUtils() {
    }

    public static void assertNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
