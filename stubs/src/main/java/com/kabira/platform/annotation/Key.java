// Stand-in for the platform's annotation declaring a key of a managed type.
package com.kabira.platform.annotation;

public @interface Key {
    String name();

    String[] fields();

    boolean unique();
}
