// Stand-in for the platform's configuration object type.
package com.kabira.platform.switchconfig;

public interface Config {
}
