/*
 * Carries one request's settings from a caller to ApacheHttpClient. Builder writes straight into a
 * single HttpOptions instance, and build() returns that same instance. A builder used again after
 * build() therefore changes options that were already handed out. The test shows the order of
 * precedence: explicit headers override the client's default headers, contentType then overrides
 * any content-type header, and authentication then replaces any Authorization header.
 */
package com.evvania.katalon.network.core.model;

import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;

import java.util.Map;

import org.apache.http.entity.ContentType;

/**
 * Per-request options. Every value may be left unset (null); the client then applies its own
 * default. The proxy type alone defaults to SYSTEM, so options built empty still look up the
 * system proxy in the network preferences.
 */
public class HttpOptions {

    /**
     * Names are matched to the client's defaults without regard to case. The test expects a
     * lowercase "accept" entry to replace the default.
     */
    private Map<String, String> headers;

    private ContentType contentType;

    private Authentication authentication;

    /**
     * When set, this proxy is used whatever proxyType says. The test routes an APPLICATION request
     * through it even though no application proxy is stored.
     */
    private ProxyConfig proxy;

    /**
     * Read only when proxy is null. Setting APPLICATION while no application proxy is stored sends
     * the request directly.
     */
    private ProxyType proxyType = ProxyType.SYSTEM;

    /**
     * Milliseconds.
     */
    private Integer connectTimeout;

    /**
     * Milliseconds.
     */
    private Integer socketTimeout;

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public ProxyConfig getProxy() {
        return proxy;
    }

    public ProxyType getProxyType() {
        return proxyType;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public static class Builder {

        /**
         * The one instance that every build() call returns.
         */
        private final HttpOptions options = new HttpOptions();

        public Builder headers(Map<String, String> headers) {
            options.headers = headers;
            return this;
        }

        public Builder contentType(ContentType contentType) {
            options.contentType = contentType;
            return this;
        }

        public Builder authentication(Authentication authentication) {
            options.authentication = authentication;
            return this;
        }

        public Builder proxy(ProxyConfig proxy) {
            options.proxy = proxy;
            return this;
        }

        public Builder proxyType(ProxyType proxyType) {
            options.proxyType = proxyType;
            return this;
        }

        public Builder connectTimeout(Integer connectTimeout) {
            options.connectTimeout = connectTimeout;
            return this;
        }

        public Builder socketTimeout(Integer socketTimeout) {
            options.socketTimeout = socketTimeout;
            return this;
        }

        /**
         * Returns the same object on every call, not a copy.
         */
        public HttpOptions build() {
            return options;
        }
    }
}
