// Stand-in for the platform's annotation marking a managed type.
package com.kabira.platform.annotation;

public @interface Managed {
}
