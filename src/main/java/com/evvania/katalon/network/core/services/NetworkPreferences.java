/*
 * Reads the stored proxy for a ProxyType without ever writing to the preference store. A missing
 * node, an unreadable store and a blank host all give null. Otherwise the node's four keys become
 * a ProxyConfig.
 */
package com.evvania.katalon.network.core.services;

import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;

import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;

/**
 * Proxies stored in the JDK's user preferences, one node a proxy type (system, application) under
 * /com/evvania/katalon/network/proxy, with the keys host, port, username and password. A node
 * with no host means no proxy of that type.
 */
public class NetworkPreferences implements INetworkPreferences {

    private static final String PROXY_NODE = "/com/evvania/katalon/network/proxy/";

    @Override
    public ProxyConfig getProxyConfig(ProxyType proxyType) {
        // SYSTEM gives the node ending in proxy/system. Locale.ROOT keeps the lowercasing the same
        // under any default locale.
        String path = PROXY_NODE + proxyType.name().toLowerCase(Locale.ROOT);
        try {
            // node() would create the node, and the JDK would store it: a lookup must write nothing.
            if (!Preferences.userRoot().nodeExists(path)) {
                return null;
            }
        } catch (BackingStoreException exception) {
            // A store that cannot be read counts as having no proxy, so the request goes directly
            // instead of failing.
            return null;
        }
        // By this point the node is known to exist, so node() only opens it.
        Preferences node = Preferences.userRoot().node(path);
        String host = node.get("host", null);
        // Blank as well as null, so an empty stored host also means no proxy.
        if (StringUtils.isBlank(host)) {
            return null;
        }
        // No port gives -1, the scheme's default port.
        return new ProxyConfig(host, node.getInt("port", -1), node.get("username", null), node.get("password", null));
    }
}
