/*
 * The test expects this for a refused connection, a connect timeout and a socket timeout.
 */
package com.evvania.katalon.network.core.model.exception;

public class NetworkErrorException extends HttpException {

    private static final long serialVersionUID = 1L;

    public NetworkErrorException() {
    }

    public NetworkErrorException(Throwable cause) {
        super(cause);
    }
}
