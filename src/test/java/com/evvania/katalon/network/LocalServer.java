/*
 * Wraps the JDK HttpServer on a free loopback port. Every request, to any path, has its body read
 * in full, is recorded in requests and is passed to the Answer, and the exchange is then closed.
 * Tests read what arrived through last() and build request URIs with uri().
 */
package com.evvania.katalon.network;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on the loopback address that records each request it receives and answers as the test
 * says. A request sent to it as a proxy keeps its absolute URI.
 */
public class LocalServer implements AutoCloseable {

    /**
     * headers is the exchange's own Headers object, whose lookups ignore case, as the tests'
     * lowercase getFirst calls rely on.
     */
    public record Request(String method, URI uri, Headers headers, String body) {
    }

    public interface Answer {
        void send(Request request, HttpExchange exchange) throws IOException;
    }

    /**
     * A thread-safe list because the server's thread adds to it while the test thread reads it.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public LocalServer(Answer answer) throws IOException {
        // Port 0 picks a free port; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request is recorded before the answer runs, so it is in the list even if the
            // answer throws.
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(),
                    exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            answer.send(request, exchange);
            // Closes the exchange after the answer returns, which ends any response the answer
            // started.
            exchange.close();
        });
        server.start();
    }

    public LocalServer(int status, String body) throws IOException {
        this((request, exchange) -> reply(exchange, status, body));
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // HttpServer reads -1 as no body; a length of 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public URI uri(String path) {
        // Uses the name localhost, which the SYSTEM proxy test also stores as its proxy host.
        return URI.create("http://localhost:" + port() + path);
    }

    public Request last() {
        // Throws IndexOutOfBoundsException if no request has arrived yet.
        return requests.get(requests.size() - 1);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
