/*
 * Checked root of the client's failures, so a caller can catch network and URL errors in one
 * clause.
 */
package com.evvania.katalon.network.core.model.exception;

public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpException() {
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
