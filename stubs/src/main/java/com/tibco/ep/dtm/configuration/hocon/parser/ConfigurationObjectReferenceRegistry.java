// Stand-in for the platform's registry of named configuration objects and of the references that
// other configuration objects make to those names.
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ConfigurationObjectReferenceRegistry {

    private final java.util.Map<String, ConfigurationObjectReferences> referenceables = new HashMap<>();

    /**
     * Referenced name to referencer key to the version that made the reference. References are
     * kept apart from the named objects, so one may be recorded before its target exists.
     */
    private final java.util.Map<String, java.util.Map<String, Version>> references = new HashMap<>();

    /**
     * @param referenceableType the type of the named objects; the stand-in does not check it
     */
    protected ConfigurationObjectReferenceRegistry(Class<?> referenceableType) {
    }

    public synchronized void createReferenceable(String name, Object contents) {
        referenceables.put(name, new ConfigurationObjectReferences(contents));
    }

    public synchronized void deleteReferenceable(String name) {
        referenceables.remove(name);
    }

    /**
     * Returns the entry of the named object, or null when there is none.
     */
    public synchronized ConfigurationObjectReferences getReferenceable(String name) {
        return referenceables.get(name);
    }

    public synchronized void addReferenceFrom(String referencerKey, Version referencer, String name) {
        references.computeIfAbsent(name, n -> new LinkedHashMap<>()).put(referencerKey, referencer);
    }

    public synchronized void removeReferenceFrom(String referencerKey, String name) {
        java.util.Map<String, Version> referencers = references.get(name);
        if (referencers != null) {
            referencers.remove(referencerKey);
        }
    }

    /**
     * Returns null when no configuration other than the deactivating one (same name and type)
     * refers to the name, else the referencer keys joined by ", ".
     */
    public synchronized String getReferencesTo(String name, Version deactivating) {
        List<String> keys = new ArrayList<>();
        for (java.util.Map.Entry<String, Version> ent : references.getOrDefault(name, new HashMap<>()).entrySet()) {
            Version referencer = ent.getValue();
            if (!referencer.groupId.equals(deactivating.groupId) || !referencer.groupKindId.equals(deactivating.groupKindId)) {
                keys.add(ent.getKey());
            }
        }
        return keys.isEmpty() ? null : String.join(", ", keys);
    }

    public synchronized void checkIsReferenceable(String name, String message, Object[] args)
            throws ConfigurationException {
        if (!referenceables.containsKey(name)) {
            throw new ConfigurationException(MessageFormat.format(message, args));
        }
    }
}
