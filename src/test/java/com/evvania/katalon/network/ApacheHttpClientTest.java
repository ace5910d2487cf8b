/*
 * Starts the OSGi framework once, takes the shared client from getInstance(), and drives each
 * operation against LocalServer instances on loopback. Each test checks both what the client
 * returned and what the server recorded. Most tests use default options, which look up the SYSTEM
 * proxy preference. The proxy test writes that preference and removes it in finally, so the other
 * tests run without a proxy. assertReceived and the other checks read only the last recorded
 * request, so each request is checked before the next one is sent.
 */
package com.evvania.katalon.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.evvania.katalon.network.apache.services.ApacheHttpClient;
import com.evvania.katalon.network.core.model.BasicAuthentication;
import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.UrlInvalidException;
import com.evvania.katalon.network.core.services.IDownloadProgress;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job, and the proxy rules, through the client that getInstance() builds in the running
 * framework, against local servers.
 */
class ApacheHttpClientTest {

    /**
     * Shared by every test and set once in startFramework.
     */
    private static ApacheHttpClient client;

    @BeforeAll
    static void startFramework() throws Exception {
        // Starting the framework runs the Activator, which registers the services that getInstance
        // injects. This must happen before getInstance.
        Example.start();
        client = (ApacheHttpClient) ApacheHttpClient.getInstance();
    }

    @Test
    void getInstanceBuildsOneClientWithItsServicesInjected() throws Exception {
        try (LocalServer server = new LocalServer(200, "started")) {
            // A second getInstance call must return the very same object.
            assertSame(client, ApacheHttpClient.getInstance());
            // Default options ask the injected preferences for a proxy.
            assertEquals("started", client.get(server.uri("/"), HttpOptions.builder().build()).getBody());
        }
    }

    @Test
    void buildUriKeepsTheBaseOriginAndTakesPathAndQuery() throws Exception {
        // Insertion order fixes the expected query string: q first, then page.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b");
        params.put("page", "2");
        // The base's own path "/old" and query "x=1" are dropped; scheme, host and port 8443
        // remain.
        assertEquals("https://api.test:8443/v1/items", client.buildUri("https://api.test:8443/old?x=1", "/v1/items").toString());
        // The space in "a b" is encoded as a plus sign.
        assertEquals("http://api.test/v1?q=a+b&page=2", client.buildUri("http://api.test", "/v1", params).toString());
        assertThrows(UrlInvalidException.class, () -> client.buildUri(" ", "/v1"));
        // A space inside the host makes the base unparseable.
        assertThrows(UrlInvalidException.class, () -> client.buildUri("http://api test", "/v1", null));
    }

    @Test
    void getAndDeleteReturnStatusHeadersAndBody() throws Exception {
        // X-Tag is sent twice so the test can check that both values come back, in order, as
        // separate entries.
        try (LocalServer server = new LocalServer((request, exchange) -> {
            exchange.getResponseHeaders().add("X-Tag", "one");
            exchange.getResponseHeaders().add("X-Tag", "two");
            // No charset is sent, so a matching body shows the client decodes it as UTF-8.
            LocalServer.reply(exchange, 201, "héllo");
        })) {
            HttpResponse response = client.get(server.uri("/items"));
            assertEquals(201, response.getStatusCode());
            assertEquals("héllo", response.getBody());
            assertEquals("héllo", new String(response.getContent().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(List.of("one", "two"), response.getHeaders().stream()
                    .filter(header -> header.getKey().equalsIgnoreCase("X-Tag")).map(Map.Entry::getValue).toList());

            assertEquals(201, client.delete(server.uri("/items/1"), HttpOptions.builder().build()).getStatusCode());
            // A direct request sends only the path, which the server records as its URI.
            assertEquals("DELETE /items/1", server.last().method() + " " + server.last().uri());
        }
        // The server is closed before it is used, so nothing listens on its port and the
        // connection is refused.
        LocalServer closed = new LocalServer(200, "");
        closed.close();
        assertThrows(NetworkErrorException.class, () -> client.get(closed.uri("/")));
    }

    @Test
    void bodiesArriveWithTheContentTypeEachMethodPromises() throws Exception {
        try (LocalServer server = new LocalServer(200, "")) {
            URI uri = server.uri("/");
            // The expected header is exactly application/json, with no charset parameter.
            client.jsonPost(uri, "{\"a\":\"é\"}");
            assertReceived(server, "POST", "application/json", "{\"a\":\"é\"}");
            client.jsonPut(uri, "[1]", null);
            assertReceived(server, "PUT", "application/json", "[1]");
            // The form is sent UTF-8 percent-encoded, with the space as a plus sign.
            client.formPost(uri, Map.of("name", "é x"));
            assertReceived(server, "POST", "application/x-www-form-urlencoded", "name=%C3%A9+x");
            // post replaces the entity's own text/xml with application/json; patch does the same
            // with text/plain.
            client.post(uri, new StringEntity("<a/>", ContentType.TEXT_XML));
            assertReceived(server, "POST", "application/json", "<a/>");
            // put keeps an entity that has no content type as it is, so no content-type header is
            // sent.
            client.put(uri, new ByteArrayEntity("raw".getBytes()));
            assertReceived(server, "PUT", null, "raw");
            client.patch(uri, new StringEntity("{}", ContentType.TEXT_PLAIN));
            assertReceived(server, "PATCH", "application/json", "{}");
        }
    }

    private static void assertReceived(LocalServer server, String method, String contentType, String body) {
        assertEquals(method, server.last().method());
        assertEquals(contentType, server.last().headers().getFirst("content-type"));
        assertEquals(body, server.last().body());
    }

    @Test
    void optionsOverrideDefaultsThenContentTypeThenAuthentication() throws Exception {
        try (LocalServer server = new LocalServer(200, "")) {
            // Names in several cases. content-type and Authorization here are later overridden by
            // contentType and authentication.
            Map<String, String> headers = Map.of("accept", "text/csv", "content-type", "text/html",
                    "Authorization", "Token t", "X-Trace", "7");
            client.put(server.uri("/"), new StringEntity("x"), HttpOptions.builder().headers(headers)
                    .contentType(ContentType.TEXT_PLAIN).authentication(new BasicAuthentication("user", "secret")).build());

            Headers received = server.last().headers();
            assertEquals("text/csv", received.getFirst("accept"));
            // A default header that the options did not name is still sent.
            assertEquals("cors", received.getFirst("sec-fetch-mode"));
            assertEquals("7", received.getFirst("X-Trace"));
            // contentType wins over the content-type entry in headers.
            assertEquals("text/plain", received.getFirst("content-type"));
            // Exactly one Authorization value: the Basic header from authentication replaces
            // "Token t" instead of being added beside it.
            assertEquals(List.of("Basic dXNlcjpzZWNyZXQ="), received.get("Authorization"));

            client.get(server.uri("/"), HttpOptions.builder().authentication(new BearerAuthentication("tok")).build());
            assertEquals("Bearer tok", server.last().headers().getFirst("Authorization"));
        }
    }

    @Test
    void theTimeoutsOfTheOptionsGiveNetworkError() throws Exception {
        // The handler waits 1000 ms before replying. The connection succeeds within its 1000 ms
        // limit, but reading waits longer than the 200 ms socket timeout.
        try (LocalServer server = new LocalServer((request, exchange) -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            LocalServer.reply(exchange, 200, "late");
        })) {
            HttpOptions options = HttpOptions.builder().connectTimeout(1000).socketTimeout(200).build();
            assertThrows(NetworkErrorException.class, () -> client.get(server.uri("/"), options));
        }
        // A listener that never accepts: once its backlog is full, a new connection gets no answer.
        List<Socket> queued = new ArrayList<>();
        // Port 0, backlog 1, loopback. The listener never accepts, so connections pile up in its
        // queue.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            try {
                // At most 10 tries. The loop ends early when a connect waits out its 200 ms, which
                // shows the queue is full.
                while (queued.size() < 10) {
                    Socket socket = new Socket();
                    // Added to the list before connecting, so the socket whose connect times out
                    // is also closed in finally.
                    queued.add(socket);
                    socket.connect(listener.getLocalSocketAddress(), 200);
                }
            } catch (SocketTimeoutException backlogFull) {
                // Full: from here on, connecting waits for its timeout.
            }
            HttpOptions options = HttpOptions.builder().connectTimeout(200).build();
            URI uri = URI.create("http://localhost:" + listener.getLocalPort() + "/");
            // The 10-second preemptive limit turns a connect timeout that is never applied into a
            // failure instead of a hang.
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertThrows(NetworkErrorException.class, () -> client.get(uri, options)));
        } finally {
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    void downloadWritesTheWholeBodyAndReportsProgress() throws Exception {
        // 10000 bytes, so start must report 10000.
        String body = "x".repeat(10000);
        List<String> events = new ArrayList<>();
        try (LocalServer server = new LocalServer(200, body)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.download(server.uri("/file"), out, null, new IDownloadProgress() {
                @Override
                public void start(long contentLength) {
                    events.add("start " + contentLength);
                }

                @Override
                public void update(long bytesRead) {
                    events.add("update " + bytesRead);
                }

                @Override
                public void finish() {
                    events.add("finish");
                }
            });
            assertEquals(body, out.toString());
        }
        // Only the first event and the last two are fixed; the number of updates in between
        // depends on how the body arrives. Because updates carry running totals, the last one
        // equals the full length.
        assertEquals("start 10000", events.get(0));
        assertEquals(List.of("update 10000", "finish"), events.subList(events.size() - 2, events.size()));
        assertEquals(1, events.stream().filter("finish"::equals).count());
    }

    @Test
    void connectGetsTheServerRootWithHeadersAndAuthentication() throws Exception {
        try (LocalServer server = new LocalServer(200, "root")) {
            HttpOptions options = HttpOptions.builder().headers(Map.of("X-Trace", "7"))
                    .authentication(new BearerAuthentication("tok")).build();
            // A deep path and a query are given, but the assertion below expects only "/" to be
            // requested.
            assertEquals("root", client.connect(server.uri("/deep/path?x=1").toString(), options).getBody());

            assertEquals("GET /", server.last().method() + " " + server.last().uri());
            assertEquals("7", server.last().headers().getFirst("X-Trace"));
            assertEquals("Bearer tok", server.last().headers().getFirst("Authorization"));
            // connect sends the options' headers and authentication but not the client's default
            // sec-fetch-mode header.
            assertNull(server.last().headers().getFirst("sec-fetch-mode"));
        }
    }

    @Test
    void executeReturnsTheResponseOpenForTheCaller() throws Exception {
        // A 100000-byte body is read by the caller after execute returns, which shows the response
        // is handed over open and unread.
        String body = "y".repeat(100000);
        try (LocalServer server = new LocalServer(200, body)) {
            // Null options are accepted.
            org.apache.http.HttpResponse response = client.execute(new HttpGet(server.uri("/")), null);
            assertEquals(body, EntityUtils.toString(response.getEntity()));
        }
    }

    @Test
    void theProxyComesFromOptionsThenFromThePreferenceForTheirType() throws Exception {
        // The same user preference node that NetworkPreferences reads for SYSTEM.
        Preferences system = Preferences.userRoot().node("/com/evvania/katalon/network/proxy/system");
        try (LocalServer proxy = new LocalServer(200, "proxy"); LocalServer target = new LocalServer(200, "direct")) {
            system.put("host", "localhost");
            system.putInt("port", proxy.port());
            URI uri = target.uri("/items");

            // Default options mean SYSTEM, so the proxy server answers. It records the target's
            // full absolute URI.
            assertEquals("proxy", client.get(uri, HttpOptions.builder().build()).getBody());
            assertEquals(uri, proxy.last().uri());
            // Null options look up no proxy, so the target answers directly.
            assertEquals("direct", client.get(uri, null).getBody());
            // No APPLICATION proxy is stored, so the request goes directly.
            assertEquals("direct", client.get(uri, HttpOptions.builder().proxyType(ProxyType.APPLICATION).build()).getBody());
            ProxyConfig explicit = new ProxyConfig("localhost", proxy.port(), null, null);
            // An explicit proxy in the options is used even though proxyType is APPLICATION.
            assertEquals("proxy", client.get(uri,
                    HttpOptions.builder().proxy(explicit).proxyType(ProxyType.APPLICATION).build()).getBody());
        } finally {
            Preferences parent = system.parent();
            // Runs even when an assertion failed, so no SYSTEM proxy is left behind for other
            // tests.
            system.removeNode();
            // The parents made with it go too, when nothing else is stored under them.
            while (parent.parent() != null && parent.keys().length == 0 && parent.childrenNames().length == 0) {
                Preferences empty = parent;
                parent = parent.parent();
                empty.removeNode();
            }
        }
    }

    @Test
    void theProxyCredentialsAnswerItsChallenge() throws Exception {
        try (LocalServer proxy = new LocalServer((request, exchange) -> {
            // The fake proxy replies 407 with a Basic challenge until a request carries
            // Proxy-Authorization, then replies 200 and echoes that header as the body.
            String authorization = request.headers().getFirst("Proxy-Authorization");
            if (authorization == null) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            }
            LocalServer.reply(exchange, authorization == null ? 407 : 200, String.valueOf(authorization));
        })) {
            ProxyConfig config = new ProxyConfig("localhost", proxy.port(), "user", "secret");
            // backend.test itself is never contacted; the proxy answers for it.
            HttpResponse response = client.get(URI.create("http://backend.test/"), HttpOptions.builder().proxy(config).build());

            // A 200 means the client retried with credentials after the 407.
            assertEquals(200, response.getStatusCode());
            // The echoed header is the Basic value built from user and secret.
            assertEquals("Basic dXNlcjpzZWNyZXQ=", response.getBody());
        }
    }
}
