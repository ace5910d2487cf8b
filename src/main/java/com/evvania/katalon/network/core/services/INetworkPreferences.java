package com.evvania.katalon.network.core.services;

import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;

/**
 * Looks up the stored proxy for a ProxyType. The Activator registers NetworkPreferences as this
 * service.
 */
public interface INetworkPreferences {

    /**
     * @return null when no proxy is configured for that type
     */
    ProxyConfig getProxyConfig(ProxyType proxyType);
}
