// Stand-in for the platform's interface through which a package names its configuration schemas.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

public interface SchemaInfoProvider {

    /**
     * The class path resource paths of the schemas.
     */
    Set<String> getSchemaResourcePaths();
}
