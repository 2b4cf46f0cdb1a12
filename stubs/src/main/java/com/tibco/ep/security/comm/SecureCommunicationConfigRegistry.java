// Stand-in for the security runtime's registry of secure communication settings, by name.
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityRuntimeException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SecureCommunicationConfigRegistry {

    private static final SecureCommunicationConfigRegistry INSTANCE = new SecureCommunicationConfigRegistry();

    private final Map<String, SecureCommunicationConfig> configs = new LinkedHashMap<>();

    private SecureCommunicationConfigRegistry() {
    }

    public static SecureCommunicationConfigRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void addConfig(SecureCommunicationConfig config) {
        if (configs.containsKey(config.getName())) {
            throw new SecurityRuntimeException("Secure communication configuration " + config.getName()
                    + " is already registered");
        }
        configs.put(config.getName(), config);
    }

    public synchronized void updateConfig(SecureCommunicationConfig config) {
        configs.put(config.getName(), config);
    }

    public synchronized void removeConfig(SecureCommunicationConfig config) {
        configs.remove(config.getName());
    }

    /**
     * The registered configurations, for the node to show.
     */
    public synchronized List<SecureCommunicationConfig> getConfigs() {
        return new ArrayList<>(configs.values());
    }
}
