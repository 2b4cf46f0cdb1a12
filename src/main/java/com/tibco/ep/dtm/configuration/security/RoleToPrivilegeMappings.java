package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.security.realm.PrivilegeConfig;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Configuration mapping roles to privileges.
 *
 */
final public class RoleToPrivilegeMappings extends Configuration
{
    /**
     * The privilege names are fetched once from the enum. addImplicitIfNeeded compares them by
     * string equality against whatever each PrivilegeConfig reports.
     */
    private static final String ENQUEUE_PRIV = Privilege.PrivilegeType.STREAM_ENQUEUE.getValue();
    private static final String DEQUEUE_PRIV = Privilege.PrivilegeType.STREAM_DEQUEUE.getValue();
    /**
     * Any role that can enqueue to or dequeue from a stream gets the same right on this stream.
     */
    private static final String QUALIFIED_CONTROL_STREAM = "system.control";
    private static final String STATUS_PRIV = Privilege.PrivilegeType.STREAM_STATUS.getValue();
    
    /**
     * Map of role keys to arrays of privileges as read from the configuration.
     * @deprecated See {@link #roles}
     */
    @Deprecated
    Map<Privilege []> privileges = new Map<>();

    /**
     * Role keys mapped to privilege settings. getRoleMap merges this map with the deprecated
     * privileges map.
     */
    Map<PrivilegeSettings> roles = new Map<>();

    /**
     * Validation for DTM runtime activation.
     * 
     * @param validationContext validation context
     * @param activating the configuration being activated
     * @throws ConfigurationException if the configuration change is not acceptable
     */
    void runtimeValidateActivate(ValidationContext validationContext,
                                 DTMConfigDesc activating)
        throws ConfigurationException
    {
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("activating", activating);
        
        // PrivilegeSettings receives a plain java.util.Map whose keys are formatted names, not the
        // bare role keys.
        PrivilegeSettings.runtimeValidateActivate(toJREMap(roles),
                                                  validationContext,
                                                  activating);
    }

    /**
     * Validation for DTM runtime replacement.
     *
     * @param prevMappings a reference to the value of the pre-changed configuration
     * @param validationContext validation context
     * @param deactivating the configuration being replaced
     * @param activating the configuration being activated
     * @throws ConfigurationException if the configuration change is not acceptable
     */
    void runtimeValidateReplace(RoleToPrivilegeMappings prevMappings,
                                ValidationContext validationContext,
                                DTMConfigDesc deactivating,
                                DTMConfigDesc activating)
        throws ConfigurationException
    {
        BasicUtils.assertNotNull("prevMappings", prevMappings);
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("deactivating", deactivating);
        BasicUtils.assertNotNull("activating", activating);

        // Old and new settings are converted the same way, so their keys line up for comparison.
        PrivilegeSettings.runtimeValidateReplace(toJREMap(prevMappings.roles),
                                                 toJREMap(roles),
                                                 validationContext,
                                                 deactivating,
                                                 activating);
    }

    /**
     * Validation for DTM runtime deactivation.
     * 
     * @param deactivating the configuration being deactivated
     * @throws ConfigurationException if the configuration change is not acceptable
     */
    void runtimeValidateDeactivate(DTMConfigDesc deactivating)
        throws ConfigurationException
    {
        PrivilegeSettings.runtimeValidateDeactivate(toJREMap(roles),
                                                    deactivating);
    }
    
    /**
     * Called when this configuration has been activated.
     * 
     * @param activated the configuration being activated
     */
    void onActivate(DTMConfigDesc activated)
    {
        BasicUtils.assertNotNull("activated", activated);

        PrivilegeSettings.onActivate(toJREMap(roles),
                                     activated);
    }

    /**
     * Called when this configuration has replaced a previous one.
     * 
     * @param prevMappings a reference to the value of the pre-changed configuration
     * @param deactivating the configuration being replaced
     * @param activating the configuration being activated
     */
    void onReplace(RoleToPrivilegeMappings prevMappings,
                   DTMConfigDesc deactivating,
                   DTMConfigDesc activating)
    {
        BasicUtils.assertNotNull("prevMappings", prevMappings);
        BasicUtils.assertNotNull("deactivated", deactivating);
        BasicUtils.assertNotNull("activated", activating);

        PrivilegeSettings.onReplace(toJREMap(prevMappings.roles),
                                    toJREMap(roles),
                                    deactivating,
                                    activating);
    }
    
    /**
     * Called when this configuration has been deactivated.
     * 
     * @param deactivated the configuration being deactivated
     */
    void onDeactivate(DTMConfigDesc deactivated)
    {
        BasicUtils.assertNotNull("activated", deactivated);
        
        PrivilegeSettings.onDeactivate(toJREMap(roles),
                                       deactivated);
    }
    
    /**
     * Keys are the R2PM_ANONYMOUS_PRIVILEGE_SETTINGS_NAME message with the role key filled in. A
     * null map gives null.
     */
    private java.util.Map<String, PrivilegeSettings> toJREMap(Map<PrivilegeSettings> in)
    {
        if (in == null)
        {
            return null;
        }
        
        // The raw cast is needed because the parser map's entries carry Object values.
        // Collectors.toMap throws IllegalStateException if two keys format to the same string.
        return (java.util.Map)in.entrySet()
                 .stream()
                 .collect(
                     Collectors.toMap(
                         ent ->
                             java.text.MessageFormat.format(
                                 SecurityMessageBundle.R2PM_ANONYMOUS_PRIVILEGE_SETTINGS_NAME,
                                 ent.getKey()),
                         ent -> ent.getValue()));
    }

    /**
     * Returns map of role keys to configured privileges, after accounting for any named
     * privileges, includes, and implicit privileges.
     * 
     * @return map of keys to privileges.
     */
    java.util.Map<String, PrivilegeConfig []> getRoleMap()
    {
        // Lists come first so that new-style and old-style privileges for one role can be joined
        // before they become arrays.
        java.util.Map<String, List<PrivilegeConfig>> roleMapOfLists = new java.util.HashMap<>();
        
        // First process the new style roles
        for (java.util.Map.Entry<String, Object> ent : roles.entrySet())
        {
            List<PrivilegeConfig> privList = new java.util.ArrayList<>();
            // The list is put in the map before it is filled, so a role with no privileges still
            // comes out with an empty array.
            roleMapOfLists.put(ent.getKey(), privList);
            
            addPrivileges(privList, (PrivilegeSettings)ent.getValue());
        }
        
        // Now process the old style map
        for (java.util.Map.Entry<String, Object> ent : privileges.entrySet())
        {
            // A role found in both maps keeps its new-style privileges, and the old-style ones are
            // appended after them.
            List<PrivilegeConfig> privList = roleMapOfLists.get(ent.getKey());
            if (privList == null)
            {
                privList = new java.util.ArrayList<>();
                roleMapOfLists.put(ent.getKey(), privList);
            }
            // Deprecated values arrive as Object arrays. Each element is cast to Privilege, and a
            // ClassCastException is thrown if one is not.
            for (Object p : (Object [])ent.getValue())
            {
                privList.add((Privilege)p);
            }
        }
        
        // Convert from lists to arrays
        java.util.Map<String, PrivilegeConfig[]> roleMapOfArrays = new java.util.HashMap<>();
        // Implicit privileges are added only after both sources are merged, so an enqueue or
        // dequeue from either source triggers them.
        for (java.util.Map.Entry<String,  List<PrivilegeConfig>> ent : roleMapOfLists.entrySet())
        {
            // Add implicit system.control enqueue/dequeue and system.status if needed
            addImplicitIfNeeded(ent.getValue());
            
            // Add array to map
            roleMapOfArrays.put(ent.getKey(), ent.getValue().toArray(new PrivilegeConfig[ent.getValue().size()]));
        }
                
        
        return roleMapOfArrays; 
    }
    
    /**
     * Adds the Privilege entries from the specified PrivilegeSettings to the privilege list.
     * Recursively handles an embedded includes.
     * 
     * @param privList the list to add the privileges.
     * @param privilegeSettings settings containing privileges to add to the privList
     */
    private void addPrivileges(List<PrivilegeConfig> privList, PrivilegeSettings privilegeSettings)
    {
        // Either array is null when the settings block omits it, and it is then skipped.
        if (privilegeSettings.privileges != null)
        {
            java.util.Arrays.stream(privilegeSettings.privileges)
            .forEach(p ->
            {
                privList.add(p);  
            });
        }
            
        if (privilegeSettings.includes != null)
        {
            // Includes are walked depth first, so included privileges follow the block's own
            // privileges in the list.
            java.util.Arrays.stream(privilegeSettings.includes)
            .forEach(inc -> addPrivileges(privList, inc));
        }
    }
    
    /**
     * Looks up the named PrivilegeSettings object and adds its Privilege entries (and recursively
     * any entries from an included PrivilegeSettings) to the privilege list.
     * 
     * @param privList the list to add the privileges.
     * @param privilegeSettingsName name of PrivilegeSettings containing privileges
     */
    private void addPrivileges(List<PrivilegeConfig> privList, String privilegeSettingsName)
    {
        ConfigurationObjectReferences ref = PrivilegeSettingsRegistry.getInstance()
                                                                     .getReferenceable(privilegeSettingsName);
        
        assert(ref != null) : String.format("reference to privilege settings \"%s\" not found in registry", 
                                            privilegeSettingsName);
    
        addPrivileges(privList,
                      (PrivilegeSettings)ref.objectContents);
    }
    
    /*
     * Checks if the role contains enqueue or dequeue privilege on any stream, and if so appends
     * the matching enqueue/dequeue privileges on system.control plus a status privilege.
     * 
     * @param privList the list to possibly append implicit privileges.
     */
    private void addImplicitIfNeeded(List<PrivilegeConfig> privList)
    {
        // The scan only sets flags, so the list is not modified while it is being iterated.
        boolean addControlEnqueue = false;
        boolean addControlDequeue = false;
        
        for (PrivilegeConfig priv : privList)
        {
            if (priv.getPrivilege().equals(ENQUEUE_PRIV))
            {
                addControlEnqueue = true;
            }
            if (priv.getPrivilege().equals(DEQUEUE_PRIV))
            {
                addControlDequeue = true;
            }
        }
        
        // Entries are appended after the scan, so the new system.control entries do not feed back
        // into the flags. Example: a role holding only enqueue on s1 ends with three entries: that
        // one, enqueue on system.control, and status.
        if (addControlEnqueue)
        {
            privList.add(new InternalPrivilegeConfig(ENQUEUE_PRIV,
                                                     QUALIFIED_CONTROL_STREAM));
        }
        if (addControlDequeue)
        {
            privList.add(new InternalPrivilegeConfig(DEQUEUE_PRIV,
                                                     QUALIFIED_CONTROL_STREAM));
        }
        if (addControlEnqueue ||
            addControlDequeue)
        {
            // Exactly one status privilege, with a null resource, is added whether one or both
            // control privileges were added.
            privList.add(new InternalPrivilegeConfig(STATUS_PRIV,
                                                     null));
        }
    }
    
    /**
     * Internal class for object implementing interface PrivilegeConfig.  Intended to create
     * privileges not read from configuration.
     */
    private class InternalPrivilegeConfig
    implements PrivilegeConfig
    {
        /**
         * privilege must not be null, because hashCode and equals dereference it.
         */
        private final String privilege;
        private final String resource;
        
        private InternalPrivilegeConfig(String privilege, String resource)
        {
            this.privilege = privilege;
            this.resource  = resource;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String getPrivilege()
        {
            return privilege;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getResource()
        {
            return resource;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            // A null resource contributes 0, so two objects that are equal under equals also get
            // the same hash.
            return privilege.hashCode() ^ (resource == null ? 0 : resource.hashCode());
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            
            // Equality holds against any PrivilegeConfig, not only this class, when both the
            // privilege and resource strings match. A null resource matches only another null
            // resource.
            if (!(o instanceof PrivilegeConfig))
            {
                return false;
            }
            
            if (!privilege.equals(((PrivilegeConfig)o).getPrivilege()))
            {
                return false;
            }
            
            // Differs if one is null but other is not.
            if ((resource == null) != (((PrivilegeConfig)o).getResource() == null))
            {
                return false;
            }
            
            // If resource string defined it must match.
            if (resource != null &&
                !resource.equals(((PrivilegeConfig)o).getResource()))
            {
                return false;
            }
            
            return true;   
        }
    }
}
