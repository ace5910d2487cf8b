package com.evvania.katalon.network.core.services;

import com.evvania.katalon.network.core.model.config.ProxyConfig;

import java.net.URI;

import javax.net.ssl.SSLContext;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The two proxy steps for an Apache client. configureProxy acts on the builder before the client
 * is built, and createClientContextWithProxyAuth makes the context that carries the proxy
 * credentials.
 */
public interface IProxyConfigurator {

    /**
     * Routes the client through the proxy, or directly when proxyConfig is null.
     */
    void configureProxy(HttpClientBuilder builder, ProxyConfig proxyConfig, SSLContext sslContext, URI requestUrl);

    /**
     * A context whose credentials answer the proxy's authentication challenge.
     */
    HttpClientContext createClientContextWithProxyAuth(ProxyConfig proxyConfig, URI uri, boolean kerberosSupported);
}
