/*
 * Sends HTTP requests through Apache HttpClient on behalf of the rest of the program and turns the
 * replies into the program's own response model. A static block builds one TLS context and one
 * pooled connection manager, and every call shares them. Each request method builds an Apache
 * request, and sendRequest adds the default headers, the option headers and the authentication
 * header. It then builds a short-lived client over the shared pool and executes the request, with
 * a proxy-auth context when a proxy config resolves. Every IOException is wrapped as
 * NetworkErrorException, and a single instance is made through Eclipse e4 injection so that the
 * injected preference and proxy services are filled in.
 */
package com.evvania.katalon.network.apache.services;

import com.evvania.katalon.network.core.model.Authentication;
import com.evvania.katalon.network.core.model.BasicAuthentication;
import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.UrlInvalidException;
import com.evvania.katalon.network.core.services.IDownloadProgress;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.network.core.services.IProxyConfigurator;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

@Singleton
@Creatable
public class ApacheHttpClient implements IHttpClient {

    /**
     * Lazily created by getInstance; kept as the interface type.
     */
    private static IHttpClient instance;

    public static IHttpClient getInstance() {
        if (Objects.isNull(instance)) {
            BundleContext bundleContext = FrameworkUtil.getBundle(ApacheHttpClient.class).getBundleContext();
            IEclipseContext context = EclipseContextFactory.getServiceContext(bundleContext);
            instance = ContextInjectionFactory.make(ApacheHttpClient.class, context);
        }
        return instance;
    }

    /**
     * Shared by every client that createHttpClient builds; set once in the static block and never
     * replaced.
     */
    private static PoolingHttpClientConnectionManager connectionManager;

    /**
     * Milliseconds, used whenever the options give no connect timeout.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 60000;

    /**
     * TLS context built once in the static block and handed both to the pool's https socket
     * factory and to each client builder and proxy configurator.
     */
    private static SSLContext sslContext;

    /**
     * Passed to the proxy configurator whenever a proxy-auth context is created, so changing it
     * affects all later requests.
     */
    private static boolean kerberosSupported;

    static {
        // Registers a plain factory for http and a TLS factory with the default hostname verifier
        // for https, so pooled https connections use the shared context.
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(getKeyManagers(), getTrustManagers(), null);
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sslContext,
                            SSLConnectionSocketFactory.getDefaultHostnameVerifier())).build();
            connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        } catch (Exception exception) {
            // If any step of the TLS setup throws, the pool falls back to the library's default
            // socket factory registry rather than leaving the field null.
            connectionManager = new PoolingHttpClientConnectionManager();
        }

        // Validate pooled connections after 1 ms of inactivity
        connectionManager.setValidateAfterInactivity(1);

        // Caps leased connections across all routes at 2000, while a single host may take at most
        // 500 of them.
        connectionManager.setMaxTotal(2000);
        // Increase default max connection per route to 500
        connectionManager.setDefaultMaxPerRoute(500);
    }

    public static SSLContext getSslContext() {
        return sslContext;
    }

    @Inject
    private INetworkPreferences networkPreferences;

    @Inject
    private IProxyConfigurator proxyConfigurator;

    public static boolean isKerberosSupported() {
        return kerberosSupported;
    }

    public static void setKerberosSupported(boolean isKerberosSupported) {
        kerberosSupported = isKerberosSupported;
    }

    /**
     * Returns an empty array, so the TLS context offers no client certificate.
     */
    private static KeyManager[] getKeyManagers()
            throws GeneralSecurityException, IOException {
        return new KeyManager[0];
    }

    /**
     * Passing a null KeyStore makes the factory load the JDK's default trust store, so servers are
     * checked against the standard trusted CAs.
     */
    private static TrustManager[] getTrustManagers()
            throws IOException {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        } catch (GeneralSecurityException exception) {
            // Wrapped so the static block's single catch handles all setup failures alike.
            throw new IOException(exception);
        }
    }

    @Override
    public URI buildUri(String baseUrl, String path) throws UrlInvalidException {
        try {
            URIBuilder uriBuilder = createUriBuilder(baseUrl, path);
            return uriBuilder.build();
        } catch (URISyntaxException exception) {
            throw new UrlInvalidException(exception);
        }
    }

    /**
     * Each map entry becomes a query parameter in map iteration order; a null map gives a URI with
     * no query.
     */
    public URI buildUri(String baseUrl, String path, Map<String, String> params) throws UrlInvalidException {
        try {
            URIBuilder uriBuilder = createUriBuilder(baseUrl, path);
            if (params != null) {
                params.forEach(uriBuilder::addParameter);
            }
            return uriBuilder.build();
        } catch (URISyntaxException exception) {
            throw new UrlInvalidException(exception);
        }
    }

    /**
     * Body-less DELETE; headers, auth and proxy come from options through sendRequest.
     */
    public HttpResponse delete(URI url, HttpOptions options) throws HttpException {
        HttpDelete deleteRequest = new HttpDelete(url);
        return sendRequest(deleteRequest, options);
    }

    /**
     * The caller owns outputStream: bytes are written to it but it is never closed here.
     */
    public void download(URI url, OutputStream outputStream, HttpOptions options, IDownloadProgress progress)
            throws HttpException {
        HttpGet getRequest = new HttpGet(url);
        // Headers are applied by hand because this path streams the body instead of going through
        // sendRequest.
        applyHeaders(getRequest, options);

        try (CloseableHttpClient httpClient = createHttpClient(getRequest.getURI(), options)) {
            ProxyConfig proxyConfig = resolveProxyConfig(options);
            HttpClientContext context = proxyConfig == null ? null
                    : proxyConfigurator.createClientContextWithProxyAuth(proxyConfig, getRequest.getURI(),
                            kerberosSupported);
            // Passing a null context when no proxy resolves lets the client use its own default
            // context.
            try (CloseableHttpResponse httpResponse = httpClient.execute(getRequest, context)) {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    // The entity reports -1 when the length is unknown, and that value goes to
                    // progress.start unchanged.
                    long contentLength = entity.getContentLength();
                    if (Objects.nonNull(progress)) {
                        progress.start(contentLength);
                    }

                    // Reads in 4 KB chunks; update receives the running total, not the chunk size,
                    // e.g. a 10000-byte body reports 4096, 8192, 10000.
                    try (InputStream inputStream = entity.getContent()) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        long totalBytesRead = 0;

                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;
                            if (Objects.nonNull(progress)) {
                                progress.update(totalBytesRead);
                            }
                        }

                        // Reached only after the stream hits end of data, so a read failure skips
                        // finish and surfaces as NetworkErrorException.
                        if (Objects.nonNull(progress)) {
                            progress.finish();
                        }
                    }
                }
            } catch (IOException e) {
                // The inner catch covers execute and streaming, while the outer one covers
                // failures when the client closes.
                throw new NetworkErrorException(e);
            }
        } catch (IOException e) {
            throw new NetworkErrorException(e);
        }

    }

    public HttpResponse formPost(URI url, Map<String, String> body) throws HttpException {
        return formPost(url, body, null);
    }

    /**
     * The body map must not be null, because its entries are streamed into name/value pairs and
     * URL-encoded as UTF-8.
     */
    public HttpResponse formPost(URI url, Map<String, String> body, HttpOptions options) throws HttpException {
        HttpPost postRequest = new HttpPost(url);
        // Set before sendRequest, so a content type or content-type header in options overrides
        // it.
        postRequest.setHeader("content-type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
        List<BasicNameValuePair> params = body.entrySet().stream()
                .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue())).toList();
        postRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        // Null options become empty built options, which still lets applyHeaders reach its
        // options-dependent steps.
        if (options == null) {
            options = HttpOptions.builder().build();
        }

        return sendRequest(postRequest, options);
    }

    public HttpResponse get(URI url) throws HttpException {
        return get(url, null);
    }

    @Override
    public HttpResponse get(URI url, HttpOptions options) throws HttpException {
        HttpGet getRequest = new HttpGet(url);
        return sendRequest(getRequest, options);
    }

    public HttpResponse jsonPost(URI url, String body) throws HttpException {
        return jsonPost(url, body, null);
    }

    /**
     * The string body is sent as UTF-8 with a JSON content type unless options override it.
     */
    public HttpResponse jsonPost(URI url, String body, HttpOptions options) throws HttpException {
        HttpPost postRequest = new HttpPost(url);
        postRequest.setHeader("content-type", ContentType.APPLICATION_JSON.getMimeType());
        StringEntity stringEntity = new StringEntity(body, StandardCharsets.UTF_8);
        postRequest.setEntity(stringEntity);
        return sendRequest(postRequest, options);
    }

    public HttpResponse post(URI url, HttpEntity body) throws HttpException {
        return post(url, body, null);
    }

    /**
     * Labels any supplied entity as JSON, whatever the entity itself holds.
     */
    public HttpResponse post(URI url, HttpEntity body, HttpOptions options) throws HttpException {
        HttpPost postRequest = new HttpPost(url);
        postRequest.setHeader("content-type", ContentType.APPLICATION_JSON.getMimeType());
        postRequest.setEntity(body);
        return sendRequest(postRequest, options);
    }

    public HttpResponse jsonPut(URI url, String body, HttpOptions options) throws HttpException {
        HttpPut putRequest = new HttpPut(url);
        putRequest.setHeader("content-type", ContentType.APPLICATION_JSON.getMimeType());
        StringEntity stringEntity = new StringEntity(body, StandardCharsets.UTF_8);
        putRequest.setEntity(stringEntity);
        return sendRequest(putRequest, options);
    }

    public HttpResponse put(URI url, HttpEntity body) throws HttpException {
        return put(url, body, null);
    }

    /**
     * Unlike the other entity methods, no content-type header is set here, so only options can add
     * one.
     */
    public HttpResponse put(URI url, HttpEntity body, HttpOptions options) throws HttpException {
        HttpPut putRequest = new HttpPut(url);
        putRequest.setEntity(body);
        return sendRequest(putRequest, options);
    }

    public HttpResponse patch(URI url, HttpEntity body) throws HttpException {
        return patch(url, body, null);
    }

    public HttpResponse patch(URI url, HttpEntity body, HttpOptions options) throws HttpException {
        HttpPatch patchRequest = new HttpPatch(url);
        patchRequest.setHeader("content-type", ContentType.APPLICATION_JSON.getMimeType());
        patchRequest.setEntity(body);
        return sendRequest(patchRequest, options);
    }

    @Override
    public HttpResponse connect(String url, HttpOptions options) throws HttpException {
        try {
            URI uri = new URI(url);
            URI rootUrl = new URIBuilder().setScheme(uri.getScheme()).setHost(uri.getHost()).setPort(uri.getPort()).build();

            HttpGet getRequest = new HttpGet(rootUrl);

            // Only option headers and authentication are applied here; the default accept and
            // sec-fetch headers and the options content type are not.
            Map<String, String> headers = options == null ? null : options.getHeaders();
            if (headers != null) {
                headers.forEach(getRequest::setHeader);
            }

            Authentication authentication = options == null ? null : options.getAuthentication();
            if (authentication != null) {
                if (authentication instanceof BasicAuthentication basicAuth) {
                    // Joins user and password with a colon and Base64-encodes the bytes in the
                    // platform default charset, e.g. a and b become a:b, giving the header Basic
                    // YTpi.
                    String plainCredentials = basicAuth.getUsername() + ":" + basicAuth.getPassword();
                    String base64Credentials = Base64.getEncoder().encodeToString(plainCredentials.getBytes());
                    getRequest.setHeader("Authorization", "Basic " + base64Credentials);
                } else if (authentication instanceof BearerAuthentication bearerAuth) {
                    getRequest.setHeader("Authorization", "Bearer " + bearerAuth.getToken());
                }
            }

            try (CloseableHttpClient httpClient = createHttpClient(getRequest.getURI(), options)) {
                ProxyConfig proxyConfig = resolveProxyConfig(options);
                HttpClientContext context = proxyConfig == null ? null
                        : proxyConfigurator.createClientContextWithProxyAuth(proxyConfig, getRequest.getURI(),
                                kerberosSupported);
                try (CloseableHttpResponse closeableHttpResponse = httpClient.execute(getRequest, context)) {
                    return parseResponse(closeableHttpResponse);
                } catch (IOException e) {
                    throw new NetworkErrorException(e);
                }
            } catch (IOException e) {
                throw new NetworkErrorException(e);
            }
        } catch (URISyntaxException e) {
            throw new NetworkErrorException(e);
        }
    }

    @Override
    public org.apache.http.HttpResponse execute(HttpUriRequest request, HttpOptions options) throws IOException {
        // Closing this client does not close the shared pool, so the returned response's
        // connection stays usable.
        try (CloseableHttpClient httpClient = createHttpClient(request.getURI(), options)) {
            ProxyConfig proxyConfig = resolveProxyConfig(options);
            HttpClientContext context = proxyConfig == null ? null
                    : proxyConfigurator.createClientContextWithProxyAuth(proxyConfig, request.getURI(),
                            kerberosSupported);
            // The response is left open for the caller to consume
            return httpClient.execute(request, context);
        }
    }

    private URIBuilder createUriBuilder(String baseUrl, String path) throws UrlInvalidException {
        if (StringUtils.isBlank(baseUrl)) {
            // Blank or null base URLs fail here with no cause attached, before any parsing.
            throw new UrlInvalidException();
        }
        try {
            URI uri = new URI(baseUrl);
            return new URIBuilder().setScheme(uri.getScheme()).setHost(uri.getHost()).setPort(uri.getPort()).setPath(path);
        } catch (URISyntaxException exception) {
            throw new UrlInvalidException(exception);
        }
    }

    /**
     * An explicit proxy in options wins; otherwise the preferences are asked for the config of the
     * options' proxy type, and null options mean no proxy lookup at all.
     */
    private ProxyConfig resolveProxyConfig(HttpOptions options) {
        if (options == null) {
            return null;
        }
        ProxyConfig explicitProxy = options.getProxy();
        if (explicitProxy != null) {
            return explicitProxy;
        }
        return networkPreferences.getProxyConfig(options.getProxyType());
    }

    private CloseableHttpClient createHttpClient(URI requestUrl, HttpOptions options) {
        // Marking the manager shared stops the try-with-resources close of each per-call client
        // from shutting down the static pool.
        HttpClientBuilder builder = HttpClients.custom().setConnectionManager(connectionManager)
                .setConnectionManagerShared(true);
        builder.setSSLContext(sslContext);
        builder.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        if (options != null && options.getConnectTimeout() != null) {
            requestConfigBuilder.setConnectTimeout(options.getConnectTimeout());
        } else {
            requestConfigBuilder.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        }
        // Without an option value the socket timeout stays at the RequestConfig default.
        if (options != null && options.getSocketTimeout() != null) {
            requestConfigBuilder.setSocketTimeout(options.getSocketTimeout());
        }
        builder.setDefaultRequestConfig(requestConfigBuilder.build());
        // Honors a timeout element in the Keep-Alive response header in seconds, e.g. timeout=5
        // keeps the connection for 5000 ms.
        builder.setKeepAliveStrategy((httpResponse, httpContext) -> {
            HeaderElementIterator it = new BasicHeaderElementIterator(httpResponse.headerIterator(HTTP.CONN_KEEP_ALIVE));
            while (it.hasNext()) {
                HeaderElement he = it.nextElement();
                String param = he.getName();
                String value = he.getValue();
                if (param.equalsIgnoreCase("timeout") && value != null) {
                    try {
                        // A non-numeric timeout is skipped and the loop moves on to the next
                        // element.
                        return Long.parseLong(value) * 1000;
                    } catch (final NumberFormatException ignore) {
                    }
                }
            }
            // With no usable timeout the connection may be reused for only 1 ms before it is
            // treated as expired.
            return 1;
        });

        ProxyConfig proxyConfig = resolveProxyConfig(options);
        // Resolves the proxy again here, so the builder's proxy route matches the context that
        // callers build from the same options.
        proxyConfigurator.configureProxy(builder, proxyConfig, sslContext, requestUrl);

        return builder.build();
    }

    /**
     * Must run while the Apache response is still open, because the entity is buffered from the
     * live stream before sendRequest and connect close it.
     */
    private HttpResponse parseResponse(org.apache.http.HttpResponse httpResponse) throws HttpException {
        try {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                // Buffered, so that the content can still be read after the body is read from it.
                entity = new BufferedHttpEntity(entity);
            }
            // The content stream is taken from the buffered entity before the body string is read,
            // so both read the same bytes. With no entity the body is empty and content is null.
            InputStream content = entity != null ? entity.getContent() : null;
            String responseBody = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";

            HttpResponse.Builder builder = new HttpResponse.Builder();
            // Presizes header storage, then copies every header in response order, including
            // repeated names.
            builder.setCapacity(httpResponse.getAllHeaders().length);
            for (Header h : httpResponse.getAllHeaders()) {
                builder.addHeader(h.getName(), h.getValue());
            }
            return builder.statusCode(statusCode)
                    .body(responseBody)
                    .content(content)
                    .build();
        } catch (IOException exception) {
            // A read failure while buffering or decoding becomes a network error.
            throw new NetworkErrorException();
        }
    }

    /**
     * Order matters: headers go on first, then a client over the shared pool is built and the
     * request is executed. The response is parsed and buffered before try-with-resources closes
     * the response and the client.
     */
    private HttpResponse sendRequest(HttpRequestBase request, HttpOptions options) throws HttpException {
        applyHeaders(request, options);

        try (CloseableHttpClient httpClient = createHttpClient(request.getURI(), options)) {
            ProxyConfig proxyConfig = resolveProxyConfig(options);
            HttpClientContext context = proxyConfig == null ? null
                    : proxyConfigurator.createClientContextWithProxyAuth(proxyConfig, request.getURI(),
                            kerberosSupported);
            try (CloseableHttpResponse closeableHttpResponse = httpClient.execute(request, context)) {
                return parseResponse(closeableHttpResponse);
            } catch (IOException e) {
                throw new NetworkErrorException(e);
            }
        } catch (IOException e) {
            throw new NetworkErrorException(e);
        }
    }

    /**
     * Later steps use setHeader, which replaces any header of the same name. Option headers
     * therefore override the four defaults, the options content type overrides both, and the
     * authentication header is applied last.
     */
    private void applyHeaders(HttpRequestBase request, HttpOptions options) {
        // These four defaults are set on every request that passes through here, even when options
        // is null.
        request.setHeader("accept", "application/json");
        request.setHeader("sec-fetch-mode", "cors");
        request.setHeader("sec-fetch-dest", "empty");
        request.setHeader("sec-fetch-site", "same-site");
        if (options == null) {
            return;
        }

        Map<String, String> headers = options.getHeaders();
        if (headers != null) {
            headers.forEach(request::setHeader);
        }

        ContentType contentType = options.getContentType();
        if (contentType != null) {
            request.setHeader("content-type", contentType.getMimeType());
        }

        // Authentication types other than basic and bearer add no header.
        Authentication authentication = options.getAuthentication();
        if (authentication != null) {
            if (authentication instanceof BasicAuthentication basicAuth) {
                String plainCredentials = basicAuth.getUsername() + ":" + basicAuth.getPassword();
                String base64Credentials = Base64.getEncoder().encodeToString(plainCredentials.getBytes());
                request.setHeader("Authorization", "Basic " + base64Credentials);
            } else if (authentication instanceof BearerAuthentication bearerAuth) {
                // The token is used as given after the Bearer prefix, with no encoding.
                request.setHeader("Authorization", "Bearer " + bearerAuth.getToken());
            }
        }
    }
}
