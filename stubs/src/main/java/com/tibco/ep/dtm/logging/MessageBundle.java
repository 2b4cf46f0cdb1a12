// Stand-in for the platform's message bundles: the texts come from a properties resource of the
// bundle class's name, beside the class.
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class MessageBundle {

    protected MessageBundle() {
    }

    /**
     * Sets every public static String field of the class from its properties resource.
     */
    public static void initializeMessages(Class<?> bundleClass) {
        String resource = bundleClass.getSimpleName() + ".properties";
        Properties messages = new Properties();
        try (InputStream in = bundleClass.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("no resource " + resource + " beside " + bundleClass.getName());
            }
            messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (Field field : bundleClass.getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == String.class) {
                    field.set(null, messages.getProperty(field.getName()));
                }
            }
        } catch (IOException | IllegalAccessException ex) {
            throw new InternalErrorException("Cannot load the messages of " + bundleClass.getName(), ex);
        }
    }
}
