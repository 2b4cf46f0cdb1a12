/*
 * Validates and applies the security configuration (secure communication profiles, authentication
 * realms, the privilege settings group, role-to-privilege mappings and trusted hosts) whenever a
 * configuration version is activated, deactivated or replaced. The audit callbacks hand each
 * config its runtimeValidate method and let any ConfigurationException propagate to reject the
 * version. The activated, deactivated and replaced callbacks call each config's onActivate,
 * onDeactivate or onReplace, then push the result into the process-wide
 * SecureCommunicationConfigRegistry and ShiroRealmRegistry. On replace, configs are matched by
 * name into removed, added and carried-over sets. The privilege settings group audit builds a
 * ValidationContext that the role mappings audit then reads, so those two calls must keep their
 * order.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationListener;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationNotifier extends ConfigurationListener {
    /**
     * Used only at debug level, both for construction and for registry errors that the sync
     * methods catch and do not rethrow.
     */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(ConfigurationNotifier.class);

    /**
     * Creates the security configuration notifier.
     */
    public ConfigurationNotifier() {
        // The base listener receives this class's package name, so moving the class to another
        // package changes the value passed here.
        super(ConfigurationNotifier.class.getPackage().getName());
        DEBUG_LOGGER.debug("Finished creating security configuration notifier");
    }

    @Override
    public void auditActivate(Version activating) throws ConfigurationException {
        // Both realm types are checked against a count of one before any per-config validation
        // runs; null takes the place of the deactivating version, which auditReplace passes in its
        // own checks.
        Configuration.checkCardinality(LocalAdminAuthenticationRealm.class, 1, activating, null);
        Configuration.checkCardinality(KerberosAuthenticationRealm.class, 1, activating, null);

        // Profiles are validated before realms here and in auditReplace; the first
        // ConfigurationException thrown stops every later check.
        secureCommunicationProfileAuditActivate(activating);
        authenticationRealmAuditActivate(activating);

        // The returned context is filled from the privilege settings group and then read by the
        // role mappings audit; with no group in the version it is a freshly built, uninitialized
        // context.
        ValidationContext validationContext = privilegeSettingsGroupAuditActivate(activating);
        roleToPrivilegeMappingsAuditActivate(validationContext, activating);
    }

    /**
     * No cardinality checks are made and no ValidationContext is built here, so the role mappings
     * deactivation audit takes only the version.
     */
    @Override
    public void auditDeactivate(Version deactivating) throws ConfigurationException {
        // Unlike the activate audit, realms are checked here before profiles. The privilege
        // settings group is audited before the role mappings, as in the activate audit.
        authenticationRealmAuditDeactivate(deactivating);
        secureCommunicationProfileAuditDeactivate(deactivating);

        privilegeSettingsGroupAuditDeactivate(deactivating);
        roleToPrivilegeMappingsAuditDeactivate(deactivating);
    }

    /**
     * The same one-instance limits are checked here, this time with the outgoing version passed as
     * well as the incoming one.
     */
    @Override
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException {
        Configuration.checkCardinality(LocalAdminAuthenticationRealm.class, 1, activating, deactivating);
        Configuration.checkCardinality(KerberosAuthenticationRealm.class, 1, activating, deactivating);

        secureCommunicationProfileAuditReplace(deactivating, activating);
        authenticationRealmAuditReplace(deactivating, activating);

        // The context comes from whichever of the three cases privilegeSettingsGroupAuditReplace
        // took, and may be uninitialized when the new version has no group.
        ValidationContext validationContext = privilegeSettingsGroupAuditReplace(deactivating, activating);
        roleToPrivilegeMappingsAuditReplace(validationContext, deactivating, activating);
    }

    /**
     * Each config's own onActivate runs before syncWithRuntimeRealmStateActivate, so the
     * registries are only fed configs that have already been activated.
     */
    @Override
    public void activated(Version activating) {
        secureCommunicationProfileActivate(activating);
        authenticationRealmActivate(activating);
        privilegeSettingsGroupActivate(activating);
        roleToPrivilegeMappingsActivate(activating);

        syncWithRuntimeRealmStateActivate(activating);
    }

    /**
     * The reverse of activated: registry entries are removed first, then each config's
     * onDeactivate runs, with realms handled before profiles.
     */
    @Override
    public void deactivated(Version deactivating) {
        syncWithRuntimeRealmStateDeactivate(deactivating);

        authenticationRealmDeactivate(deactivating);
        secureCommunicationProfileDeactivate(deactivating);
        privilegeSettingsGroupDeactivate(deactivating);
        roleToPrivilegeMappingsDeactivate(deactivating);
    }

    @Override
    public void replaced(Version deactivating, Version activating) {
        secureCommunicationProfileReplace(deactivating, activating);
        authenticationRealmReplace(deactivating, activating);
        privilegeSettingsGroupReplace(deactivating, activating);
        roleToPrivilegeMappingsReplace(deactivating, activating);

        // Registry sync runs last, after every config's onReplace has been called.
        syncWithRuntimeRealmStateReplace(deactivating, activating);
    }

    /**
     * allRealms starts empty because getInstancesFromVersion appends to the list it is given and
     * returns that same list.
     */
    private void authenticationRealmAuditActivate(Version activating) throws ConfigurationException {
        List<AuthenticationRealm> allRealms = new ArrayList<>();
        for (AuthenticationRealm realm : getInstancesFromVersion(activating, allRealms, AuthenticationRealm.class)) {
            realm.runtimeValidateActivate(activating);
        }

        // The local admin realm is found by a separate lookup, and only the first instance in the
        // version is validated, in line with the one-instance check in auditActivate.
        LocalAdminAuthenticationRealm deprecatedAdminRealm = getInstanceFromVersion(activating,
                LocalAdminAuthenticationRealm.class);

        if (deprecatedAdminRealm != null) {
            deprecatedAdminRealm.runtimeValidateActivate(activating);
        }
    }

    private void authenticationRealmAuditDeactivate(Version deactivating) throws ConfigurationException {
        List<AuthenticationRealm> allRealms = new ArrayList<>();
        for (AuthenticationRealm realm : getInstancesFromVersion(deactivating, allRealms, AuthenticationRealm.class)) {
            realm.runtimeValidateDeactivate(deactivating);
        }

        LocalAdminAuthenticationRealm deprecatedAdminRealm = getInstanceFromVersion(deactivating,
                LocalAdminAuthenticationRealm.class);

        if (deprecatedAdminRealm != null) {
            deprecatedAdminRealm.runtimeValidateDeactivate(deactivating);
        }
    }

    /**
     * Splits realms by name into three groups. For example, with old {A, B} and new {B, C}, A is
     * validated for deactivation, C for activation and the new B for replacement.
     */
    private void authenticationRealmAuditReplace(Version deactivating, Version activating) throws ConfigurationException {

        // Keyed by name, so if the activating version has two realms with the same name, only the
        // last one read is kept and validated.
        Map<String, AuthenticationRealm> activatingRealms = new HashMap<>();
        List<AuthenticationRealm> deactivatingRealms = new ArrayList<>();
        List<AuthenticationRealm> replacingRealms = new ArrayList<>();
        for (Config config : activating.getConfigs()) {
            if (config instanceof AuthenticationRealm) {
                activatingRealms.put(((AuthenticationRealm)config).name, (AuthenticationRealm)config);
            }
        }
        // A name present in both versions is taken out of the activating map, so that map ends up
        // holding only new names; the replacing list keeps the new instance only, because
        // runtimeValidateReplace is given both versions rather than the old realm.
        for (Config config : deactivating.getConfigs()) {
            if (config instanceof AuthenticationRealm) {
                AuthenticationRealm deactivatingRealm = (AuthenticationRealm)config;
                AuthenticationRealm activatingRealm = activatingRealms.get(deactivatingRealm.name);
                if (activatingRealm == null) {
                    deactivatingRealms.add(deactivatingRealm);
                } else {
                    activatingRealms.remove(deactivatingRealm.name);
                    replacingRealms.add(activatingRealm);
                }
            }
        }

        // Deactivations are validated first, then new activations, then replacements; activation
        // order follows HashMap iteration and is not fixed.
        for (AuthenticationRealm realm : deactivatingRealms) {
            realm.runtimeValidateDeactivate(deactivating);
        }

        for (AuthenticationRealm realm : activatingRealms.values()) {
            realm.runtimeValidateActivate(activating);
        }

        for (AuthenticationRealm realm : replacingRealms) {
            realm.runtimeValidateReplace(deactivating, activating);
        }

        // At most one of these three ends up non-null per deactivating instance: the incoming
        // admin realm is either a fresh activation or a replacement, and the outgoing one is
        // either deactivated or replaced.
        LocalAdminAuthenticationRealm activatingDeprecatedAdminRealm = null;
        LocalAdminAuthenticationRealm deactivatingDeprecatedAdminRealm = null;
        LocalAdminAuthenticationRealm replacingDeprecatedAdminRealm = null;

        // Only the first local admin realm in the activating version is considered because of the
        // break.
        for (Config config : activating.getConfigs()) {
            if (config instanceof LocalAdminAuthenticationRealm) {
                activatingDeprecatedAdminRealm = (LocalAdminAuthenticationRealm)config;
                break;
            }
        }
        // If an incoming admin realm exists, finding an outgoing one turns the pair into a
        // replacement and clears the activation; otherwise the outgoing realm is marked for
        // deactivation.
        for (Config config : deactivating.getConfigs()) {
            if (config instanceof LocalAdminAuthenticationRealm) {
                if (activatingDeprecatedAdminRealm == null) {
                    deactivatingDeprecatedAdminRealm = (LocalAdminAuthenticationRealm)config;
                } else {
                    replacingDeprecatedAdminRealm = activatingDeprecatedAdminRealm;
                    activatingDeprecatedAdminRealm = null;
                }
            }
        }

        // Validation follows the same order as for ordinary realms: deactivation, activation,
        // replacement.
        if (deactivatingDeprecatedAdminRealm != null) {
            deactivatingDeprecatedAdminRealm.runtimeValidateDeactivate(deactivating);
        }
        if (activatingDeprecatedAdminRealm != null) {
            activatingDeprecatedAdminRealm.runtimeValidateActivate(activating);
        }
        if (replacingDeprecatedAdminRealm != null) {
            replacingDeprecatedAdminRealm.runtimeValidateReplace(deactivating, activating);
        }
    }

    /**
     * Each profile in the version is validated on its own, with no cross-profile checks made here.
     */
    private void secureCommunicationProfileAuditActivate(Version activating) throws ConfigurationException {
        List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
        for (SecureCommunicationProfile profile : getInstancesFromVersion(activating, allProfiles,
                SecureCommunicationProfile.class)) {
            profile.runtimeValidateActivate(activating);
        }
    }

    private void secureCommunicationProfileAuditDeactivate(Version deactivating) throws ConfigurationException {
        List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
        for (SecureCommunicationProfile profile : getInstancesFromVersion(deactivating, allProfiles,
                SecureCommunicationProfile.class)) {
            profile.runtimeValidateDeactivate(deactivating);
        }
    }

    /**
     * Same name-based split as authenticationRealmAuditReplace: names only in the old version are
     * validated for deactivation, names only in the new version for activation, and shared names
     * for replacement using the new instance.
     */
    private void secureCommunicationProfileAuditReplace(Version deactivating, Version activating)
            throws ConfigurationException {

        Map<String, SecureCommunicationProfile> activatingProfiles = new HashMap<>();
        List<SecureCommunicationProfile> deactivatingProfiles = new ArrayList<>();
        List<SecureCommunicationProfile> replacingProfiles = new ArrayList<>();
        for (Config config : activating.getConfigs()) {
            if (config instanceof SecureCommunicationProfile) {
                activatingProfiles.put(((SecureCommunicationProfile)config).name,
                        (SecureCommunicationProfile)config);
            }
        }
        for (Config config : deactivating.getConfigs()) {
            if (config instanceof SecureCommunicationProfile) {
                SecureCommunicationProfile deactivatingProfile = (SecureCommunicationProfile)config;
                SecureCommunicationProfile activatingProfile = activatingProfiles.get(deactivatingProfile.name);
                if (activatingProfile == null) {
                    deactivatingProfiles.add(deactivatingProfile);
                } else {
                    activatingProfiles.remove(deactivatingProfile.name);
                    replacingProfiles.add(activatingProfile);
                }
            }
        }

        for (SecureCommunicationProfile profile : deactivatingProfiles) {
            profile.runtimeValidateDeactivate(deactivating);
        }
        for (SecureCommunicationProfile profile : activatingProfiles.values()) {
            profile.runtimeValidateActivate(activating);
        }
        for (SecureCommunicationProfile profile : replacingProfiles) {
            profile.runtimeValidateReplace(deactivating, activating);
        }

    }

    /**
     * Only the first PrivilegeSettingsGroup in the version is used.
     */
    private ValidationContext privilegeSettingsGroupAuditActivate(Version activating) throws ConfigurationException {
        PrivilegeSettingsGroup psg = getInstanceFromVersion(activating, PrivilegeSettingsGroup.class);
        ValidationContext validationContext = new ValidationContext();

        if (psg != null) {
            // The context is initialized from the group before runtimeValidateActivate runs, so
            // validation sees the group's own settings.
            psg.initValidationContext(validationContext);
            psg.runtimeValidateActivate(validationContext, new DTMConfigDesc(activating));
        }
        // Returned even when no group exists, so the role mappings audit always receives a
        // non-null context.
        return validationContext;
    }

    private void privilegeSettingsGroupAuditDeactivate(Version deactivating) throws ConfigurationException {
        PrivilegeSettingsGroup psg = getInstanceFromVersion(deactivating, PrivilegeSettingsGroup.class);
        if (psg != null) {
            psg.runtimeValidateDeactivate(new DTMConfigDesc(deactivating));
        }
    }

    /**
     * Four cases: both present is a replacement using the new group, only new is an activation,
     * only old is a deactivation, and neither present returns an uninitialized context with
     * nothing validated.
     */
    private ValidationContext privilegeSettingsGroupAuditReplace(Version deactivating, Version activating)
            throws ConfigurationException {
        PrivilegeSettingsGroup oldPSG = getInstanceFromVersion(deactivating, PrivilegeSettingsGroup.class);
        PrivilegeSettingsGroup newPSG = getInstanceFromVersion(activating, PrivilegeSettingsGroup.class);

        DTMConfigDesc deactivatingConfigDesc = new DTMConfigDesc(deactivating);
        DTMConfigDesc activatingConfigDesc = new DTMConfigDesc(activating);
        ValidationContext validationContext = new ValidationContext();

        // Only the new group initializes the context, because the role mappings audit that follows
        // checks against the incoming settings.
        if (oldPSG != null && newPSG != null) {
            newPSG.initValidationContext(validationContext);
            newPSG.runtimeValidateReplace(oldPSG, validationContext, deactivatingConfigDesc, activatingConfigDesc);
        } else if (newPSG != null) {
            newPSG.initValidationContext(validationContext);
            newPSG.runtimeValidateActivate(validationContext, activatingConfigDesc);
        } else if (oldPSG != null) {
            oldPSG.runtimeValidateDeactivate(deactivatingConfigDesc);
        }
        // The caller passes this context on to roleToPrivilegeMappingsAuditReplace.
        return validationContext;
    }

    /**
     * Depends on the context returned by privilegeSettingsGroupAuditActivate, so that method has
     * to run first.
     */
    private void roleToPrivilegeMappingsAuditActivate(ValidationContext validationContext, Version activating)
            throws ConfigurationException {
        RoleToPrivilegeMappings r2pm = getInstanceFromVersion(activating, RoleToPrivilegeMappings.class);
        if (r2pm != null) {
            r2pm.runtimeValidateActivate(validationContext, new DTMConfigDesc(activating));
        }
    }

    private void roleToPrivilegeMappingsAuditDeactivate(Version deactivating) throws ConfigurationException {
        RoleToPrivilegeMappings r2pm = getInstanceFromVersion(deactivating, RoleToPrivilegeMappings.class);
        if (r2pm != null) {
            r2pm.runtimeValidateDeactivate(new DTMConfigDesc(deactivating));
        }
    }

    /**
     * Has the same four-way case split as the privilege settings group; deactivation needs no
     * context, while activation and replacement both use the context built by the group audit.
     */
    private void roleToPrivilegeMappingsAuditReplace(ValidationContext validationContext, Version deactivating,
            Version activating) throws ConfigurationException {
        RoleToPrivilegeMappings oldR2PM = getInstanceFromVersion(deactivating, RoleToPrivilegeMappings.class);
        RoleToPrivilegeMappings newR2PM = getInstanceFromVersion(activating, RoleToPrivilegeMappings.class);

        DTMConfigDesc deactivatingConfigDesc = new DTMConfigDesc(deactivating);
        DTMConfigDesc activatingConfigDesc = new DTMConfigDesc(activating);

        if (oldR2PM != null && newR2PM != null) {
            newR2PM.runtimeValidateReplace(oldR2PM, validationContext, deactivatingConfigDesc, activatingConfigDesc);
        } else if (newR2PM != null) {
            newR2PM.runtimeValidateActivate(validationContext, activatingConfigDesc);
        } else if (oldR2PM != null) {
            oldR2PM.runtimeValidateDeactivate(deactivatingConfigDesc);
        }
    }

    /**
     * Calls onActivate on every realm and then on the first local admin realm, in the same shape
     * as the activate audit.
     */
    private void authenticationRealmActivate(Version activating) {
        List<AuthenticationRealm> allRealms = new ArrayList<>();
        for (AuthenticationRealm realm : getInstancesFromVersion(activating, allRealms, AuthenticationRealm.class)) {
            realm.onActivate(activating);
        }

        LocalAdminAuthenticationRealm deprecatedAdminRealm = getInstanceFromVersion(activating,
                LocalAdminAuthenticationRealm.class);

        if (deprecatedAdminRealm != null) {
            deprecatedAdminRealm.onActivate(activating);
        }
    }

    private void authenticationRealmDeactivate(Version deactivating) {
        List<AuthenticationRealm> allRealms = new ArrayList<>();
        for (AuthenticationRealm realm : getInstancesFromVersion(deactivating, allRealms, AuthenticationRealm.class)) {
            realm.onDeactivate(deactivating);
        }

        LocalAdminAuthenticationRealm deprecatedAdminRealm = getInstanceFromVersion(deactivating,
                LocalAdminAuthenticationRealm.class);

        if (deprecatedAdminRealm != null) {
            deprecatedAdminRealm.onDeactivate(deactivating);
        }
    }

    /**
     * Builds the same name-based split as the replace audit, except that replacements keep both
     * the old and new instances so that onReplace can receive the outgoing realm.
     */
    private void authenticationRealmReplace(Version deactivating, Version activating) {

        Map<String, AuthenticationRealm> activatingRealms = new HashMap<>();
        List<AuthenticationRealm> deactivatingRealms = new ArrayList<>();
        // Each entry is a two-element array: index 0 holds the deactivating realm and index 1 the
        // activating realm with the same name.
        List<AuthenticationRealm[]> replacingRealms = new ArrayList<>();
        for (Config config : activating.getConfigs()) {
            if (config instanceof AuthenticationRealm) {
                activatingRealms.put(((AuthenticationRealm)config).name, (AuthenticationRealm)config);
            }
        }
        for (Config config : deactivating.getConfigs()) {
            if (config instanceof AuthenticationRealm) {
                AuthenticationRealm deactivatingRealm = (AuthenticationRealm)config;
                AuthenticationRealm activatingRealm = activatingRealms.get(deactivatingRealm.name);
                if (activatingRealm == null) {
                    deactivatingRealms.add(deactivatingRealm);
                } else {
                    activatingRealms.remove(deactivatingRealm.name);
                    replacingRealms.add(new AuthenticationRealm[]{ deactivatingRealm, activatingRealm });
                }
            }
        }

        for (AuthenticationRealm realm : deactivatingRealms) {
            realm.onDeactivate(deactivating);
        }

        for (AuthenticationRealm realm : activatingRealms.values()) {
            realm.onActivate(activating);
        }

        // onReplace is called on the new realm, with the old realm passed in as its first
        // argument.
        for (AuthenticationRealm[] realms : replacingRealms) {
            realms[1].onReplace(realms[0], deactivating, activating);
        }

        LocalAdminAuthenticationRealm activatingDeprecatedAdminRealm = null;
        LocalAdminAuthenticationRealm deactivatingDeprecatedAdminRealm = null;
        LocalAdminAuthenticationRealm replacingDeprecatedAdminRealm = null;
        // Unlike the audit, the outgoing admin realm has to be kept, because onReplace takes it as
        // an argument.
        LocalAdminAuthenticationRealm oldDeprecatedAdminRealm = null;

        for (Config config : activating.getConfigs()) {
            if (config instanceof LocalAdminAuthenticationRealm) {
                activatingDeprecatedAdminRealm = (LocalAdminAuthenticationRealm)config;
                break;
            }
        }
        for (Config config : deactivating.getConfigs()) {
            if (config instanceof LocalAdminAuthenticationRealm) {
                if (activatingDeprecatedAdminRealm == null) {
                    deactivatingDeprecatedAdminRealm = (LocalAdminAuthenticationRealm)config;
                } else {
                    replacingDeprecatedAdminRealm = activatingDeprecatedAdminRealm;
                    activatingDeprecatedAdminRealm = null;
                    // Records the outgoing instance whenever a replacement is detected, so
                    // oldDeprecatedAdminRealm is non-null whenever replacingDeprecatedAdminRealm
                    // is.
                    oldDeprecatedAdminRealm = (LocalAdminAuthenticationRealm)config;
                }
            }
        }

        if (deactivatingDeprecatedAdminRealm != null) {
            deactivatingDeprecatedAdminRealm.onDeactivate(deactivating);
        }
        if (activatingDeprecatedAdminRealm != null) {
            activatingDeprecatedAdminRealm.onActivate(activating);
        }
        if (replacingDeprecatedAdminRealm != null) {
            // The new admin realm gets the old one, with the order of arguments matching ordinary
            // realm replacement.
            replacingDeprecatedAdminRealm.onReplace(oldDeprecatedAdminRealm, deactivating, activating);
        }
    }

    /**
     * Each profile's onActivate is called in the order getConfigs returns them.
     */
    private void secureCommunicationProfileActivate(Version activating) {
        List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
        for (SecureCommunicationProfile profile : getInstancesFromVersion(activating, allProfiles,
                SecureCommunicationProfile.class)) {
            profile.onActivate(activating);
        }
    }

    private void secureCommunicationProfileDeactivate(Version deactivating) {
        List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
        for (SecureCommunicationProfile profile : getInstancesFromVersion(deactivating, allProfiles,
                SecureCommunicationProfile.class)) {
            profile.onDeactivate(deactivating);
        }
    }

    /**
     * Same name-based split as secureCommunicationProfileAuditReplace, except that pairs of old
     * and new instances are kept for onReplace.
     */
    private void secureCommunicationProfileReplace(Version deactivating, Version activating) {
        Map<String, SecureCommunicationProfile> activatingProfiles = new HashMap<>();
        List<SecureCommunicationProfile> deactivatingProfiles = new ArrayList<>();
        List<SecureCommunicationProfile[]> replacingProfiles = new ArrayList<>();
        for (Config config : activating.getConfigs()) {
            if (config instanceof SecureCommunicationProfile) {
                activatingProfiles.put(((SecureCommunicationProfile)config).name,
                        (SecureCommunicationProfile)config);
            }
        }
        for (Config config : deactivating.getConfigs()) {
            if (config instanceof SecureCommunicationProfile) {
                SecureCommunicationProfile deactivatingProfile = (SecureCommunicationProfile)config;
                SecureCommunicationProfile activatingProfile = activatingProfiles.get(deactivatingProfile.name);
                if (activatingProfile == null) {
                    deactivatingProfiles.add(deactivatingProfile);
                } else {
                    activatingProfiles.remove(deactivatingProfile.name);
                    replacingProfiles.add(new SecureCommunicationProfile[] {
                            deactivatingProfile, activatingProfile });
                }
            }
        }

        for (SecureCommunicationProfile profile : deactivatingProfiles) {
            profile.onDeactivate(deactivating);
        }
        for (SecureCommunicationProfile profile : activatingProfiles.values()) {
            profile.onActivate(activating);
        }
        // Index 0 holds the old profile and index 1 the new one; the new profile is told about the
        // old one it replaces.
        for (SecureCommunicationProfile[] profiles : replacingProfiles) {
            profiles[1].onReplace(profiles[0], deactivating, activating);
        }

    }

    /**
     * A fresh DTMConfigDesc wraps the version for each call; only the first group in the version
     * is notified.
     */
    private void privilegeSettingsGroupActivate(Version activating) {
        PrivilegeSettingsGroup psg = getInstanceFromVersion(activating, PrivilegeSettingsGroup.class);
        if (psg != null) {
            psg.onActivate(new DTMConfigDesc(activating));
        }
    }

    private void privilegeSettingsGroupDeactivate(Version deactivating) {
        PrivilegeSettingsGroup psg = getInstanceFromVersion(deactivating, PrivilegeSettingsGroup.class);
        if (psg != null) {
            psg.onDeactivate(new DTMConfigDesc(deactivating));
        }
    }

    /**
     * Mirrors privilegeSettingsGroupAuditReplace without a ValidationContext; if neither version
     * has a group, nothing is called.
     */
    private void privilegeSettingsGroupReplace(Version deactivating, Version activating) {
        PrivilegeSettingsGroup oldPSG = getInstanceFromVersion(deactivating, PrivilegeSettingsGroup.class);
        PrivilegeSettingsGroup newPSG = getInstanceFromVersion(activating, PrivilegeSettingsGroup.class);

        DTMConfigDesc deactivatingConfigDesc = new DTMConfigDesc(deactivating);
        DTMConfigDesc activatingConfigDesc = new DTMConfigDesc(activating);

        if (oldPSG != null && newPSG != null) {
            newPSG.onReplace(oldPSG, deactivatingConfigDesc, activatingConfigDesc);
        } else if (newPSG != null) {
            newPSG.onActivate(activatingConfigDesc);
        } else if (oldPSG != null) {
            oldPSG.onDeactivate(deactivatingConfigDesc);
        }
    }

    /**
     * Only the first RoleToPrivilegeMappings in the version is notified.
     */
    private void roleToPrivilegeMappingsActivate(Version activating) {
        RoleToPrivilegeMappings r2pm = getInstanceFromVersion(activating, RoleToPrivilegeMappings.class);
        if (r2pm != null) {
            r2pm.onActivate(new DTMConfigDesc(activating));
        }
    }

    private void roleToPrivilegeMappingsDeactivate(Version deactivating) {
        RoleToPrivilegeMappings r2pm = getInstanceFromVersion(deactivating, RoleToPrivilegeMappings.class);
        if (r2pm != null) {
            r2pm.onDeactivate(new DTMConfigDesc(deactivating));
        }
    }

    /**
     * Uses the same four-way case split as the privilege settings group: replace, activate only,
     * deactivate only, or do nothing.
     */
    private void roleToPrivilegeMappingsReplace(Version deactivating, Version activating) {
        RoleToPrivilegeMappings oldR2PM = getInstanceFromVersion(deactivating, RoleToPrivilegeMappings.class);
        RoleToPrivilegeMappings newR2PM = getInstanceFromVersion(activating, RoleToPrivilegeMappings.class);

        DTMConfigDesc deactivatingConfigDesc = new DTMConfigDesc(deactivating);
        DTMConfigDesc activatingConfigDesc = new DTMConfigDesc(activating);

        if (oldR2PM != null && newR2PM != null) {
            newR2PM.onReplace(oldR2PM, deactivatingConfigDesc, activatingConfigDesc);
        } else if (newR2PM != null) {
            newR2PM.onActivate(activatingConfigDesc);
        } else if (oldR2PM != null) {
            oldR2PM.onDeactivate(deactivatingConfigDesc);
        }
    }

    /**
     * Gets the first instance from the version given the provided type. If no instances
     * exist, {@code null} is returned.
     */
    private <T extends Configuration> T getInstanceFromVersion(Version version, Class<? extends T> wantClass) {
        // Returns the first match in getConfigs order, so if the version holds more than one
        // instance of the type, the rest are ignored.
        for (Config config : version.getConfigs()) {
            // isAssignableFrom matches subclasses too, so asking for a supertype returns any
            // config that extends it.
            if (wantClass.isAssignableFrom(config.getClass())) {
                return ((T)config);
            }
        }
        return null;
    }

    /**
     * Populates the list with the instances from the version given the provided
     * type. Always returns the provided list.
     */
    private <T> List<T> getInstancesFromVersion(Version version, List<T> configList, Class<? extends T> wantClass) {
        // Appends to the caller's list without clearing it first, which is why each caller passes
        // in a new empty list.
        for (Config config : version.getConfigs()) {
            if (wantClass.isAssignableFrom(config.getClass())) {
                configList.add((T)config);
            }
        }

        // The same list object that was passed in is returned, so callers can loop over the call
        // result directly.
        return configList;
    }

    /**
     * Adds the now-active profiles, trusted hosts, role map and realms to the process-wide
     * registries, which are keyed by the version's groupId where a group applies.
     */
    private void syncWithRuntimeRealmStateActivate(Version version) {
        List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
        for (SecureCommunicationProfile profile : getInstancesFromVersion(version, allProfiles,
                SecureCommunicationProfile.class)) {
            try {
                // A registry failure for one profile is logged at debug level and skipped, so the
                // rest of the profiles and realms are still added.
                SecureCommunicationConfigRegistry.getInstance().addConfig(profile);
            } catch (SecurityRuntimeException ex) {
                DEBUG_LOGGER.debug("Internal error adding secure profile configuration to registry: {}",
                        ex.getMessage(), ex);
            }
        }

        // Only the first TrustedHosts in the version is used; its hosts are registered under this
        // version's groupId.
        TrustedHosts trustedHosts = getInstanceFromVersion(version, TrustedHosts.class);
        if (trustedHosts != null) {
            // With no TrustedHosts config, the trusted hosts manager is not called at all.
            ShiroRealmRegistry.getInstance().getTrustedHostsManager().onActivate(version.groupId, trustedHosts.hosts);
        }

        RoleToPrivilegeMappings r2pm = getInstanceFromVersion(version, RoleToPrivilegeMappings.class);
        if (r2pm != null) {
            ShiroRealmRegistry.getInstance().getRoleManager().onActivate(version.groupId, r2pm.getRoleMap());
        }

        // Realms are collected by the RealmConfig type here rather than AuthenticationRealm, so
        // every config that implements RealmConfig is added to the registry.
        List<RealmConfig> allRealms = new ArrayList<>();
        for (RealmConfig realm : getInstancesFromVersion(version, allRealms, RealmConfig.class)) {
            try {
                ShiroRealmRegistry.getInstance().addRealm(realm);
            } catch (SecurityRuntimeException ex) {
                DEBUG_LOGGER.debug("Internal error adding realm to registry: {}", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Removes from the registries what syncWithRuntimeRealmStateActivate added for the same
     * version, with trusted hosts and roles dropped by groupId.
     */
    private void syncWithRuntimeRealmStateDeactivate(Version version) {
        List<SecureCommunicationProfile> allProfiles = new ArrayList<>();
        for (SecureCommunicationProfile profile : getInstancesFromVersion(version, allProfiles,
                SecureCommunicationProfile.class)) {
            // Removal calls sit outside any try block, so an exception thrown here propagates out
            // of deactivated before the configs' onDeactivate calls run.
            SecureCommunicationConfigRegistry.getInstance().removeConfig(profile);
        }

        // The trusted hosts manager is only called when the version held a TrustedHosts config.
        TrustedHosts trustedHosts = getInstanceFromVersion(version, TrustedHosts.class);
        if (trustedHosts != null) {
            ShiroRealmRegistry.getInstance().getTrustedHostsManager().onDeactivate(version.groupId);
        }

        RoleToPrivilegeMappings r2pm = getInstanceFromVersion(version, RoleToPrivilegeMappings.class);
        if (r2pm != null) {
            ShiroRealmRegistry.getInstance().getRoleManager().onDeactivate(version.groupId);
        }

        // Realms are matched by the same RealmConfig type that was used when they were added.
        List<RealmConfig> allRealms = new ArrayList<>();
        for (RealmConfig realm : getInstancesFromVersion(version, allRealms, RealmConfig.class)) {
            ShiroRealmRegistry.getInstance().removeRealm(realm);
        }
    }

    /**
     * Brings the registries from the old version to the new one. Registry entries are compared by
     * getName: names only in the old version are removed, names only in the new one are added, and
     * shared names are updated in place.
     */
    private void syncWithRuntimeRealmStateReplace(Version deactivating, Version activating) {
        List<SecureCommunicationProfile> allOldProfiles = new ArrayList<>();
        Map<String, SecureCommunicationProfile> oldProfilesByName = new HashMap<>();
        for (SecureCommunicationProfile profile : getInstancesFromVersion(deactivating, allOldProfiles,
                SecureCommunicationProfile.class)) {
            // If two profiles share a name, the later one overwrites the earlier one in the map,
            // so only one entry per name takes part.
            oldProfilesByName.put(profile.getName(), profile);
        }
        List<SecureCommunicationProfile> allNewProfiles = new ArrayList<>();
        Map<String, SecureCommunicationProfile> newProfilesByName = new HashMap<>();
        for (SecureCommunicationProfile profile : getInstancesFromVersion(activating, allNewProfiles,
                SecureCommunicationProfile.class)) {
            newProfilesByName.put(profile.getName(), profile);
        }
        // Every removal runs before any add or update, so a name that is removed is dropped from
        // the registry before the new set is applied.
        for (Map.Entry<String, SecureCommunicationProfile> oldEnt : oldProfilesByName.entrySet()) {
            if (!newProfilesByName.containsKey(oldEnt.getKey())) {
                SecureCommunicationConfigRegistry.getInstance().removeConfig(oldEnt.getValue());
            }
        }
        // For example, with old {p1, p2} and new {p2, p3}, p1 is removed above, p3 is added and p2
        // is updated with the new instance.
        for (Map.Entry<String, SecureCommunicationProfile> newEnt : newProfilesByName.entrySet()) {
            try {
                if (!oldProfilesByName.containsKey(newEnt.getKey())) {
                    SecureCommunicationConfigRegistry.getInstance().addConfig(newEnt.getValue());
                } else {
                    SecureCommunicationConfigRegistry.getInstance().updateConfig(newEnt.getValue());
                }
            } catch (SecurityRuntimeException ex) {
                DEBUG_LOGGER.debug("Internal error adding secure profile configuration to registry: {}",
                        ex.getMessage(), ex);
            }
        }

        // Only the first TrustedHosts in each version is compared.
        TrustedHosts oldTrustedHosts = getInstanceFromVersion(deactivating, TrustedHosts.class);
        TrustedHosts newTrustedHosts = getInstanceFromVersion(activating, TrustedHosts.class);
        // The old group is deactivated only when the new version has no TrustedHosts; whenever a
        // new one exists, onReplace is used, even if the old version had none.
        if (oldTrustedHosts != null && newTrustedHosts == null) {
            ShiroRealmRegistry.getInstance().getTrustedHostsManager().onDeactivate(deactivating.groupId);
        } else if (newTrustedHosts != null) {
            ShiroRealmRegistry.getInstance().getTrustedHostsManager().onReplace(activating.groupId,
                    newTrustedHosts.hosts);
        }

        // Role maps follow the same rule as trusted hosts: deactivate under the old groupId when
        // the mappings were dropped, otherwise replace under the new groupId whenever new mappings
        // exist.
        RoleToPrivilegeMappings oldR2PM = getInstanceFromVersion(deactivating, RoleToPrivilegeMappings.class);
        RoleToPrivilegeMappings newR2PM = getInstanceFromVersion(activating, RoleToPrivilegeMappings.class);
        if (oldR2PM != null && newR2PM == null) {
            ShiroRealmRegistry.getInstance().getRoleManager().onDeactivate(deactivating.groupId);
        } else if (newR2PM != null) {
            ShiroRealmRegistry.getInstance().getRoleManager().onReplace(activating.groupId, newR2PM.getRoleMap());
        }

        // Realms are compared by RealmConfig.getName, and a later duplicate name overwrites an
        // earlier one in the map.
        List<RealmConfig> allOldRealms = new ArrayList<>();
        Map<String, RealmConfig> oldRealmsByName = new HashMap<>();
        for (RealmConfig realm : getInstancesFromVersion(deactivating, allOldRealms, RealmConfig.class)) {
            oldRealmsByName.put(realm.getName(), realm);
        }
        List<RealmConfig> allNewRealms = new ArrayList<>();
        Map<String, RealmConfig> newRealmsByName = new HashMap<>();
        for (RealmConfig realm : getInstancesFromVersion(activating, allNewRealms, RealmConfig.class)) {
            newRealmsByName.put(realm.getName(), realm);
        }
        // Realms whose names are gone from the new version are removed before any add or update.
        for (Map.Entry<String, RealmConfig> oldEnt : oldRealmsByName.entrySet()) {
            if (!newRealmsByName.containsKey(oldEnt.getKey())) {
                ShiroRealmRegistry.getInstance().removeRealm(oldEnt.getValue());
            }
        }
        for (Map.Entry<String, RealmConfig> newEnt : newRealmsByName.entrySet()) {
            try {
                // New names are added to the registry; a name that already existed is looked up in
                // the registry and updated from the new config.
                if (!oldRealmsByName.containsKey(newEnt.getKey())) {
                    ShiroRealmRegistry.getInstance().addRealm(newEnt.getValue());
                } else {
                    ((ConfigManagedRealm) ShiroRealmRegistry.getInstance().getRealm(newEnt.getKey()))
                            .update(newEnt.getValue());
                }
            } catch (SecurityRuntimeException ex) {
                // Add or update failures are logged and skipped so the rest of the realms are
                // still synced.
                DEBUG_LOGGER.debug("Internal error adding realm to registry: {}", ex.getMessage(), ex);
            }
        }
    }
}
