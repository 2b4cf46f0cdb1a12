/*
 * Configuration whose hosts array lists host names or IP addresses and stays null until assigned.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 *
 *        "trustedHosts" : [ "localhost", "127.0.0.1", "myhost.example", "203.0.113.10" ]
 *
 */
public final class TrustedHosts extends Configuration {

    String[] hosts;

}
