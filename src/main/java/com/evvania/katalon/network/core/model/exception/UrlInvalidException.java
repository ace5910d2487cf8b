/*
 * The test expects this from buildUri for a blank base and for a host that contains a space.
 */
package com.evvania.katalon.network.core.model.exception;

public class UrlInvalidException extends HttpException {

    private static final long serialVersionUID = 1L;

    public UrlInvalidException() {
    }

    public UrlInvalidException(Throwable cause) {
        super(cause);
    }
}
