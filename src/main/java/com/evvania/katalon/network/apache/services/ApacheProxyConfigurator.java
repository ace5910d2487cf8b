/*
 * Does the two proxy steps for an Apache client. configureProxy points an HttpClientBuilder at the
 * proxy's host and port. createClientContextWithProxyAuth builds a context that holds the
 * credentials and auth schemes used to answer the proxy's 407 challenge. The two read the same
 * ProxyConfig, share no state and may be called in either order. The context helps only a client
 * routed through that same proxy, because its credentials are scoped to that proxy's host and
 * port.
 */
package com.evvania.katalon.network.apache.services;

import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.services.IProxyConfigurator;

import java.net.URI;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Routes ApacheHttpClient's requests through the proxy that it resolved, and answers that proxy's
 * authentication challenge.
 */
public class ApacheProxyConfigurator implements IProxyConfigurator {

    /**
     * The TLS context and the request URL need nothing here: the shared connection manager's
     * socket factories already carry the context, through a proxy's tunnel too.
     */
    @Override
    public void configureProxy(HttpClientBuilder builder, ProxyConfig proxyConfig, SSLContext sslContext,
            URI requestUrl) {
        // With a null config the builder gets no proxy, so the request goes directly to its host.
        if (Objects.nonNull(proxyConfig)) {
            // An HttpHost built without a scheme uses http, so the proxy itself is reached over
            // plain HTTP.
            builder.setProxy(new HttpHost(proxyConfig.getHost(), proxyConfig.getPort()));
        }
    }

    /**
     * Basic, Digest and NTLM answer with the config's username and password. SPNEGO and Kerberos
     * answer with the JVM's own Kerberos login, so they are offered only when it is supported.
     * The context's scheme registry takes the place of the client's, and its request config is
     * left alone so that the client's timeouts still apply.
     */
    @Override
    public HttpClientContext createClientContextWithProxyAuth(ProxyConfig proxyConfig, URI uri,
            boolean kerberosSupported) {
        // A new provider on each call, so credentials from one config never appear in another
        // config's context.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        String host = proxyConfig.getHost();
        int port = proxyConfig.getPort();
        // A blank username, not only a null one, adds no password credentials, so a Basic, Digest
        // or NTLM challenge gets no answer and the 407 response reaches the caller.
        if (StringUtils.isNotBlank(proxyConfig.getUsername())) {
            // The scope matches this proxy's host and port with any realm and any scheme. The null
            // workstation and domain leave NTLM without them.
            credentialsProvider.setCredentials(new AuthScope(host, port),
                    new NTCredentials(proxyConfig.getUsername(), proxyConfig.getPassword(), null, null));
        }
        RegistryBuilder<AuthSchemeProvider> authSchemes = RegistryBuilder.<AuthSchemeProvider>create()
                .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                .register(AuthSchemes.DIGEST, new DigestSchemeFactory())
                .register(AuthSchemes.NTLM, new NTLMSchemeFactory());
        if (kerberosSupported) {
            authSchemes.register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory())
                    .register(AuthSchemes.KERBEROS, new KerberosSchemeFactory());
            // A null GSS credential makes these schemes use the JVM's login.
            KerberosCredentials jvmLogin = new KerberosCredentials(null);
            // Scoped to SPNEGO alone, so a Basic challenge from the same proxy still matches the
            // broader NTCredentials scope and not this login.
            credentialsProvider.setCredentials(new AuthScope(host, port, AuthScope.ANY_REALM, AuthSchemes.SPNEGO), jvmLogin);
            credentialsProvider.setCredentials(new AuthScope(host, port, AuthScope.ANY_REALM, AuthSchemes.KERBEROS), jvmLogin);
        }
        // A new context on each call, holding only this provider and registry.
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credentialsProvider);
        context.setAuthSchemeRegistry(authSchemes.build());
        return context;
    }
}
