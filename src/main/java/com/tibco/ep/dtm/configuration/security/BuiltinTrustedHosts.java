package com.tibco.ep.dtm.configuration.security;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the built-in trusted hosts for use by other code (not directly when
 * processing configuration) to determine whether a host is trusted.
 *
 */
public final class BuiltinTrustedHosts {

    /**
     * Starts empty, so getHosts returns an empty set until setHosts is called.
     */
    private static String[] hosts = new String[0];

    /**
     * Returns a copy of the trusted hosts. 
     * 
     * @return set of trusted host strings 
     */
    public static Set<String> getHosts() {
        // Each call builds a new set: duplicates collapse, and changing the set does not touch the
        // stored array.
        Set<String> hostsSet = new HashSet<>();
        for (String host: hosts) {
            hostsSet.add(host);
        }
        return hostsSet;
    }

    /**
     * Sets the host strings of trusted hosts.
     */
    static void setHosts(String[] hosts) {
       // The array is stored without copying. Passing null makes getHosts throw
       // NullPointerException.
       BuiltinTrustedHosts.hosts = hosts;
    }
}
