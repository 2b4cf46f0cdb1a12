// Stand-in for the platform's configuration map: string keys, values of type T held as Object.
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.util.LinkedHashMap;

public class Map<T> extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
