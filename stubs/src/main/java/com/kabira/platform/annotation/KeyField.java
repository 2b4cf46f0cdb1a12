// Stand-in for the platform's annotation binding a constructor parameter to a key field.
package com.kabira.platform.annotation;

public @interface KeyField {
    String fieldName();
}
