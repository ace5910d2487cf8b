/*
 * A proxy's host and port with optional credentials, all final. NetworkPreferences or HttpOptions
 * supplies it, and ApacheProxyConfigurator reads it.
 */
package com.evvania.katalon.network.core.model.config;

/**
 * A proxy's address, with the credentials that answer its challenge. A null username means the
 * proxy asks for none.
 */
public class ProxyConfig {

    private final String host;

    /**
     * -1 when the preferences store no port.
     */
    private final int port;

    /**
     * ApacheProxyConfigurator treats a blank username the same as null.
     */
    private final String username;

    private final String password;

    public ProxyConfig(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
