/*
 * Client contract that ApacheHttpClient implements. get and connect return the model HttpResponse
 * with the body already read. execute returns the library's own response, still open.
 */
package com.evvania.katalon.network.core.services;

import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.UrlInvalidException;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.HttpUriRequest;

public interface IHttpClient {

    /**
     * The test shows that the base keeps only its scheme, host and port, and that path supplies
     * the rest.
     */
    URI buildUri(String baseUrl, String path) throws UrlInvalidException;

    HttpResponse get(URI url, HttpOptions options) throws HttpException;

    /**
     * Takes a string. The test shows that only the root of its origin is requested, whatever path
     * and query it carries.
     */
    HttpResponse connect(String url, HttpOptions options) throws HttpException;

    /**
     * The response is returned open; the caller reads and closes it.
     */
    org.apache.http.HttpResponse execute(HttpUriRequest request, HttpOptions options) throws IOException;
}
