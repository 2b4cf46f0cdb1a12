// Stand-in for the platform's HOCON configuration framework: the base of configuration objects,
// and the loader that turns a HOCON configuration file into a Version.
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

public abstract class Configuration implements Config {

    /**
     * Marks a field that a configuration file must set.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Mandatory {
    }

    /**
     * The version that holds this object, set when the object is loaded.
     */
    Version version;

    /**
     * Refuses the change when the instances of the class in the activating version and in every
     * other active version of its type, except the deactivating one, number more than max.
     */
    public static void checkCardinality(Class<?> configClass, int max, Version activating, Version deactivating)
            throws ConfigurationException {
        int count = count(configClass, activating);
        for (Version version : ManagedObject.extent(Version.class)) {
            if (version != activating && version != deactivating && version.state == Version.State.Active
                    && version.groupKindId.equals(activating.groupKindId)) {
                count += count(configClass, version);
            }
        }
        if (count > max) {
            throw new ConfigurationException(MessageFormat.format(
                    "At most {0} {1} may be active, {2} would be", max, configClass.getSimpleName(), count));
        }
    }

    private static int count(Class<?> configClass, Version version) {
        int count = 0;
        for (Config config : version.getConfigs()) {
            if (configClass.isInstance(config)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Loads a HOCON configuration file (name, version, type and configuration) into a new,
     * inactive version.
     */
    public static Version load(Path file) throws ConfigurationException {
        try {
            com.typesafe.config.Config hocon = ConfigFactory.parseFile(file.toFile(),
                    ConfigParseOptions.defaults().setAllowMissing(false)).resolve();
            String name = hocon.getString("name");
            String versionId = hocon.getString("version");
            String type = hocon.getString("type");
            ConfigObject configuration = hocon.getObject("configuration");

            List<Configuration> created = new ArrayList<>();
            List<Config> configs = new ArrayList<>();
            for (String key : new TreeSet<>(configuration.keySet())) {
                ConfigValue value = configuration.get(key);
                Class<?> configClass = configurationClass(type, key, value);
                if (value.valueType() == ConfigValueType.LIST) {
                    for (ConfigValue element : (ConfigList) value) {
                        configs.add((Config) convert(element, configClass, key, created));
                    }
                } else {
                    configs.add((Config) convert(value, configClass, key, created));
                }
            }

            Version version = new Version(name, type, versionId, configs);
            for (Configuration object : created) {
                object.version = version;
            }
            return version;
        } catch (ConfigException ex) {
            throw new ConfigurationException(ex.getMessage(), ex);
        }
    }

    private static Class<?> configurationClass(String type, String key, ConfigValue value)
            throws ConfigurationException {
        try {
            Class<?> configClass = Class.forName(type + "." + key);
            if (Configuration.class.isAssignableFrom(configClass) && !Modifier.isAbstract(configClass.getModifiers())) {
                return configClass;
            }
        } catch (ClassNotFoundException ex) {
            // reported below
        }
        throw new ConfigurationException(MessageFormat.format("{0}: unknown configuration {1} for type {2}",
                value.origin().description(), key, type));
    }

    private static Object convert(ConfigValue value, Type type, String key, List<Configuration> created)
            throws ConfigurationException {
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Map.class) {
            Type valueType = ((ParameterizedType) type).getActualTypeArguments()[0];
            ConfigObject object = expect(value, ConfigValueType.OBJECT, key);
            Map<Object> map = new Map<>();
            for (String entryKey : new TreeSet<>(object.keySet())) {
                map.put(entryKey, convert(object.get(entryKey), valueType, key, created));
            }
            return map;
        }
        Class<?> valueClass = (Class<?>) type;
        if (valueClass.isArray()) {
            ConfigList list = expect(value, ConfigValueType.LIST, key);
            Object array = Array.newInstance(valueClass.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, convert(list.get(i), valueClass.getComponentType(), key, created));
            }
            return array;
        }
        if (Configuration.class.isAssignableFrom(valueClass)) {
            return build(valueClass, expect(value, ConfigValueType.OBJECT, key), created);
        }
        com.typesafe.config.Config holder = value.atKey(key);
        if (valueClass == String.class) {
            return holder.getString(key);
        } else if (valueClass == int.class) {
            return holder.getInt(key);
        } else if (valueClass == long.class) {
            return holder.getLong(key);
        } else if (valueClass == boolean.class) {
            return holder.getBoolean(key);
        } else if (valueClass.isEnum()) {
            return holder.getEnum(valueClass.asSubclass(Enum.class), key);
        }
        throw new ConfigurationException(MessageFormat.format("{0}: {1} has an unsupported type {2}",
                value.origin().description(), key, valueClass.getName()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T expect(ConfigValue value, ConfigValueType valueType, String key)
            throws ConfigurationException {
        if (value.valueType() != valueType) {
            throw new ConfigurationException(MessageFormat.format("{0}: {1} must be of type {2}, not {3}",
                    value.origin().description(), key, valueType, value.valueType()));
        }
        return (T) value;
    }

    private static Configuration build(Class<?> configClass, ConfigObject object, List<Configuration> created)
            throws ConfigurationException {
        // The keys are the fields of the class and of its superclasses below Configuration.
        java.util.Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> c = configClass; c != Configuration.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    fields.putIfAbsent(field.getName(), field);
                }
            }
        }
        for (String key : new TreeSet<>(object.keySet())) {
            if (!fields.containsKey(key)) {
                throw new ConfigurationException(MessageFormat.format("{0}: unknown key {1} in {2}",
                        object.get(key).origin().description(), key, configClass.getSimpleName()));
            }
        }
        try {
            Constructor<?> constructor = configClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Configuration instance = (Configuration) constructor.newInstance();
            for (Field field : fields.values()) {
                ConfigValue value = object.get(field.getName());
                if (value == null) {
                    if (field.isAnnotationPresent(Mandatory.class)) {
                        throw new ConfigurationException(MessageFormat.format("{0}: missing mandatory key {1} in {2}",
                                object.origin().description(), field.getName(), configClass.getSimpleName()));
                    }
                    continue;
                }
                field.setAccessible(true);
                field.set(instance, convert(value, field.getGenericType(), field.getName(), created));
            }
            created.add(instance);
            return instance;
        } catch (ReflectiveOperationException ex) {
            throw new ConfigurationException("Cannot create " + configClass.getName(), ex);
        }
    }
}
