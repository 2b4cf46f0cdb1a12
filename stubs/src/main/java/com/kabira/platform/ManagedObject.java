// Stand-in for the platform's managed object store: an in-memory list of live objects.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the platform objects that become managed when they are created.
 */
public class ManagedObject {

    /**
     * Held only in this JVM's heap; the platform keeps managed objects in shared memory, outside
     * any one JVM.
     */
    private static final List<Object> OBJECTS = new ArrayList<>();

    protected ManagedObject() {
        synchronized (OBJECTS) {
            OBJECTS.add(this);
        }
    }

    /**
     * Every live managed object that is an instance of the class, in creation order.
     */
    public static <T> List<T> extent(Class<T> type) {
        List<T> found = new ArrayList<>();
        synchronized (OBJECTS) {
            for (Object object : OBJECTS) {
                if (type.isInstance(object)) {
                    found.add(type.cast(object));
                }
            }
        }
        return found;
    }

    public static void delete(Object object) {
        synchronized (OBJECTS) {
            OBJECTS.remove(object);
        }
    }
}
