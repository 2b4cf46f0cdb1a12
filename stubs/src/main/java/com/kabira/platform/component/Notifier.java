// Stand-in for the platform's component notifier: the node calls these around configuration.
package com.kabira.platform.component;

public class Notifier {

    protected void preConfigurationInitialize() {
    }

    protected void postConfigurationTerminate() {
    }
}
