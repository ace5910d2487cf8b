/*
 * Status, headers, body text and content stream of a response that has already been read. Builder
 * collects them, and build() passes the builder to the private constructor. The constructor keeps
 * the builder's header list itself rather than a copy, so headers added to the builder after
 * build() also appear in the built response.
 */
package com.evvania.katalon.network.core.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A response already read: the status, the headers in the order received (a name repeated as
 * often as the server sent it), the body as text and the entity's content stream.
 */
public class HttpResponse {

    private final int statusCode;

    private final List<Map.Entry<String, String>> headers;

    private final String body;

    /**
     * The test reads the same text from this stream after reading getBody, so the stream does not
     * depend on the body having been read first.
     */
    private final InputStream content;

    private HttpResponse(Builder builder) {
        statusCode = builder.statusCode;
        headers = builder.headers;
        body = builder.body;
        content = builder.content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<Map.Entry<String, String>> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public InputStream getContent() {
        return content;
    }

    public static class Builder {

        private int statusCode;

        /**
         * Declared as ArrayList rather than List so that setCapacity can presize it.
         */
        private ArrayList<Map.Entry<String, String>> headers = new ArrayList<>();

        private String body;

        private InputStream content;

        /**
         * Sizes the header list for the number of headers about to be added.
         */
        public Builder setCapacity(int capacity) {
            // Only reserves room. Adding more headers than the capacity still works, and a
            // capacity at or below the current one changes nothing.
            headers.ensureCapacity(capacity);
            return this;
        }

        public Builder addHeader(String name, String value) {
            // Map.entry throws NullPointerException for a null name or value. A repeated name
            // becomes a separate entry, kept in the order added.
            headers.add(Map.entry(name, value));
            return this;
        }

        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder content(InputStream content) {
            this.content = content;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
