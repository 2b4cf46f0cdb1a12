/*
 * Component lifecycle hooks for security configuration. Before configuration is initialized, they
 * install a ConfigPermissionMapper on the role manager of the Shiro realm registry and create the
 * ConfigurationNotifier. After configuration terminates, they delete that notifier as a managed
 * object, so the two hooks must run in that order.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentNotifier extends Notifier {

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(ComponentNotifier.class);

    private ConfigurationNotifier configurationNotifier;

    @Override
    protected void preConfigurationInitialize() {
        DEBUG_LOGGER.debug("creating security configuration notifier"); //$NON-NLS-1$
        ShiroRealmRegistry.getInstance().getRoleManager().setPermissionMapper(
                new ConfigPermissionMapper());
        this.configurationNotifier = new ConfigurationNotifier();
    }

    @Override
    protected void postConfigurationTerminate() {
        DEBUG_LOGGER.debug("deleting security configuration notifier"); //$NON-NLS-1$
        ManagedObject.delete(configurationNotifier);
    }
}
