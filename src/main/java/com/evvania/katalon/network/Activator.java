/*
 * Publishes one NetworkPreferences and one ApacheProxyConfigurator in the OSGi service registry
 * when the bundle starts, each under its interface type so that a lookup by interface finds it.
 */
package com.evvania.katalon.network;

import com.evvania.katalon.network.apache.services.ApacheProxyConfigurator;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.network.core.services.IProxyConfigurator;
import com.evvania.katalon.network.core.services.NetworkPreferences;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the services that ApacheHttpClient gets injected from the OSGi service registry when
 * getInstance() builds it in this bundle's context.
 */
public class Activator implements BundleActivator {

    /**
     * Nothing is registered before the framework calls start, so a client built in this bundle's
     * context before then finds neither service.
     */
    @Override
    public void start(BundleContext context) {
        // A null property dictionary registers the service with only the properties the framework
        // adds itself.
        context.registerService(INetworkPreferences.class, new NetworkPreferences(), null);
        context.registerService(IProxyConfigurator.class, new ApacheProxyConfigurator(), null);
    }

    /**
     * The framework unregisters this bundle's services itself.
     */
    @Override
    public void stop(BundleContext context) {
    }
}
