/*
 * Validates and tracks the include links between privilege settings as configurations are
 * activated, replaced and deactivated. Validation walks the includes depth-first from each
 * settings. It resolves each name through the ValidationContext and then through the shared
 * PrivilegeSettingsRegistry, and gathers every dangling include or cycle into one
 * ConfigurationException. The on-methods keep the registry's reference records in step with the
 * active settings, keyed by settings name plus configuration name and type. Deactivation and
 * replacement first ask the registry whether a name that is going away is still referenced. The
 * on-methods do no checks of their own, so the matching validation must run before them.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of privileges, with the names of named privilege settings whose privileges it includes.
 * The static methods work on a map of settings by name: the named settings of a
 * PrivilegeSettingsGroup, or the anonymous settings of each role of a RoleToPrivilegeMappings.
 */
final class PrivilegeSettings
    extends Configuration
{
    /**
     * The privileges granted directly.
     */
    Privilege[] privileges;

    /**
     * Names of named privilege settings whose privileges are granted too.
     */
    String[] includes;

    /**
     * Validation for DTM runtime activation: every include must resolve, first in the validation
     * context and then among the active named settings, and no chain of includes may come back to
     * a settings on the way.
     *
     * @param privilegeSettings settings by name
     * @param validationContext validation context
     * @param activating the configuration being activated
     * @throws ConfigurationException with every error found
     */
    static void runtimeValidateActivate(java.util.Map<String, PrivilegeSettings> privilegeSettings,
                                        ValidationContext validationContext,
                                        DTMConfigDesc activating)
        throws ConfigurationException
    {
        // A LinkedHashSet keeps errors in the order found and drops repeats. For example, if
        // settings x includes a missing m and root y includes x, walking from x and from y both
        // produce the same (x, m) message, and it is kept once.
        Set<String> errors = new LinkedHashSet<>();
        for (java.util.Map.Entry<String, PrivilegeSettings> ent : privilegeSettings.entrySet())
        {
            // Each root starts a fresh path holding only its own name, so a cycle is any include
            // that names a settings already on the current chain.
            List<String> path = new ArrayList<>();
            path.add(ent.getKey());
            checkIncludes(ent.getValue(), path, validationContext, activating, errors);
        }

        if (!errors.isEmpty())
        {
            // All gathered errors go into one exception, comma-joined after the group, kind and
            // version ids of the activating configuration.
            throw new ConfigurationException(
                MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_VALIDATE_ERROR,
                                     activating.version.groupId,
                                     activating.version.groupKindId,
                                     activating.version.versionId,
                                     String.join(", ", errors)));
        }
    }

    /**
     * Validation for DTM runtime replacement: a name that is dropped must not be referenced from
     * another configuration, then the checks of activation.
     *
     * @param prevPrivilegeSettings settings by name of the configuration being replaced
     * @param privilegeSettings settings by name of the configuration being activated
     * @param validationContext validation context
     * @param deactivating the configuration being replaced
     * @param activating the configuration being activated
     * @throws ConfigurationException if the configuration change is not acceptable
     */
    static void runtimeValidateReplace(java.util.Map<String, PrivilegeSettings> prevPrivilegeSettings,
                                       java.util.Map<String, PrivilegeSettings> privilegeSettings,
                                       ValidationContext validationContext,
                                       DTMConfigDesc deactivating,
                                       DTMConfigDesc activating)
        throws ConfigurationException
    {
        // Only names the new version drops are checked, because kept names still resolve for
        // whoever includes them.
        for (String name : prevPrivilegeSettings.keySet())
        {
            if (!privilegeSettings.containsKey(name))
            {
                // This runs before the include checks, so a dropped name that is still referenced
                // throws on its own and stops the validation before any include errors are
                // gathered.
                checkIsNotReferenced(name, deactivating);
            }
        }

        runtimeValidateActivate(privilegeSettings, validationContext, activating);
    }

    /**
     * Validation for DTM runtime deactivation: no name may be referenced from another
     * configuration.
     *
     * @param privilegeSettings settings by name
     * @param deactivating the configuration being deactivated
     * @throws ConfigurationException if a name is still referenced
     */
    static void runtimeValidateDeactivate(java.util.Map<String, PrivilegeSettings> privilegeSettings,
                                          DTMConfigDesc deactivating)
        throws ConfigurationException
    {
        // Every name disappears on deactivation, so any outside reference refuses the change, and
        // the first referenced name found throws.
        for (String name : privilegeSettings.keySet())
        {
            checkIsNotReferenced(name, deactivating);
        }
    }

    /**
     * Records a reference from each settings to each name it includes.
     *
     * @param privilegeSettings settings by name
     * @param activated the configuration being activated
     */
    static void onActivate(java.util.Map<String, PrivilegeSettings> privilegeSettings,
                           DTMConfigDesc activated)
    {
        for (java.util.Map.Entry<String, PrivilegeSettings> ent : privilegeSettings.entrySet())
        {
            // A null includes array is skipped, in the same way checkIncludes treats it.
            if (ent.getValue().includes != null)
            {
                for (String include : ent.getValue().includes)
                {
                    // The referencer key names the settings and the configuration but not the
                    // version; the version travels as a separate argument.
                    PrivilegeSettingsRegistry.getInstance().addReferenceFrom(
                        makeReferencerKey(ent.getKey(), activated), activated.version, include);
                }
            }
        }
    }

    /**
     * Removes the references that onActivate recorded.
     *
     * @param privilegeSettings settings by name
     * @param deactivated the configuration being deactivated
     */
    static void onDeactivate(java.util.Map<String, PrivilegeSettings> privilegeSettings,
                             DTMConfigDesc deactivated)
    {
        for (java.util.Map.Entry<String, PrivilegeSettings> ent : privilegeSettings.entrySet())
        {
            if (ent.getValue().includes != null)
            {
                for (String include : ent.getValue().includes)
                {
                    // Removal builds the same version-free key as onActivate, so it matches
                    // references recorded by any version of this configuration.
                    PrivilegeSettingsRegistry.getInstance().removeReferenceFrom(
                        makeReferencerKey(ent.getKey(), deactivated), include);
                }
            }
        }
    }

    /**
     * Moves the references from the previous settings to the new ones.
     *
     * @param prevPrivilegeSettings settings by name of the configuration being replaced
     * @param privilegeSettings settings by name of the configuration being activated
     * @param deactivated the configuration being replaced
     * @param activated the configuration being activated
     */
    static void onReplace(java.util.Map<String, PrivilegeSettings> prevPrivilegeSettings,
                          java.util.Map<String, PrivilegeSettings> privilegeSettings,
                          DTMConfigDesc deactivated,
                          DTMConfigDesc activated)
    {
        // Old references are removed before new ones are added. A kept settings makes the same key
        // in both versions, so adding first could let the removal take out references the new
        // version just recorded.
        onDeactivate(prevPrivilegeSettings, deactivated);
        onActivate(privilegeSettings, activated);
    }

    /**
     * Follows the includes of the settings at the end of the path, collecting an error for each
     * include that does not resolve or that comes back to a settings on the path.
     */
    private static void checkIncludes(PrivilegeSettings privilegeSettings,
                                      List<String> path,
                                      ValidationContext validationContext,
                                      DTMConfigDesc activating,
                                      Set<String> errors)
    {
        if (privilegeSettings.includes == null)
        {
            return;
        }

        for (String include : privilegeSettings.includes)
        {
            // A name already on the path closes a cycle. Example: with path [a, b] and b including
            // a, cycleStart is 0 and the reported chain is a -> b -> a.
            int cycleStart = path.indexOf(include);
            if (cycleStart >= 0)
            {
                // The sublist is copied because subList is a view of path, which is modified as
                // the walk goes on.
                List<String> cycle = new ArrayList<>(path.subList(cycleStart, path.size()));
                cycle.add(include);
                errors.add(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_INCLUDE_CYCLE,
                                                include,
                                                String.join(" -> ", cycle)));
                // A cycle is reported but not followed, which is what keeps the recursion finite.
                continue;
            }

            PrivilegeSettings included = resolve(include, validationContext, activating);
            if (included == null)
            {
                // The error names the settings that holds the bad include, which is the last entry
                // on the path, not the root the walk started from.
                errors.add(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_NOT_FOUND,
                                                path.get(path.size() - 1),
                                                include));
                continue;
            }

            // The path grows before the recursive call and shrinks after it, so it always holds
            // the chain from the root to the current settings. There is no visited set, so a
            // settings reached along several chains is walked again on each one.
            path.add(include);
            checkIncludes(included, path, validationContext, activating, errors);
            path.remove(path.size() - 1);
        }
    }

    /**
     * Looks the named settings up in the validation context, then among the active ones of other
     * configurations: those of the configuration being replaced are gone once it is, and its new
     * ones are all in the validation context.
     */
    private static PrivilegeSettings resolve(String name, ValidationContext validationContext, DTMConfigDesc activating)
    {
        // The validation context comes first, so names defined by the change being validated are
        // found with their new contents rather than the registered ones.
        PrivilegeSettings privilegeSettings = validationContext.getAllNamedPrivilegeSettings().get(name);
        if (privilegeSettings == null)
        {
            ConfigurationObjectReferences ref = PrivilegeSettingsRegistry.getInstance().getReferenceable(name);
            // A registry entry is ignored when the replaced version defines it. An include of a
            // name that the new version drops is therefore reported as not found.
            if (ref != null && !isDefinedByReplaced(name, activating))
            {
                privilegeSettings = (PrivilegeSettings)ref.objectContents;
            }
        }
        return privilegeSettings;
    }

    /**
     * Whether the active version of the activating configuration's name and type, the one it
     * replaces, defines the named settings.
     */
    private static boolean isDefinedByReplaced(String name, DTMConfigDesc activating)
    {
        // Scans every Version managed object for active ones with the activating group and kind
        // ids. With none active, as on a first activation, the result is false.
        for (Version version : ManagedObject.extent(Version.class))
        {
            if (version.state == Version.State.Active &&
                version.groupId.equals(activating.version.groupId) &&
                version.groupKindId.equals(activating.version.groupKindId))
            {
                for (Config config : version.getConfigs())
                {
                    // Only PrivilegeSettingsGroup configs define named settings, so other config
                    // types of that version are passed over.
                    if (config instanceof PrivilegeSettingsGroup &&
                        ((PrivilegeSettingsGroup)config).privilegeSettings.containsKey(name))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void checkIsNotReferenced(String name, DTMConfigDesc deactivating)
        throws ConfigurationException
    {
        // A null result means nothing outside the deactivating configuration's version refers to
        // the name; otherwise the result describes the references and goes into the message.
        String refResult = PrivilegeSettingsRegistry.getInstance().getReferencesTo(name, deactivating.version);
        if (refResult != null)
        {
            throw new ConfigurationException(
                MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_REFERENCED,
                                     deactivating.version.groupId,
                                     deactivating.version.groupKindId,
                                     deactivating.version.versionId,
                                     name,
                                     refResult));
        }
    }

    /**
     * The key names the settings and the configuration's name and type, not its version, so the
     * old and new versions of a configuration make the same key.
     */
    private static String makeReferencerKey(String name, DTMConfigDesc configDesc)
    {
        // Example: settings s in a configuration with group g and kind k yields the same key for
        // versions 1 and 2, which is what lets onReplace move references.
        return MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_REFERENCER_KEY,
                                    name,
                                    configDesc.version.groupId,
                                    configDesc.version.groupKindId);
    }
}
