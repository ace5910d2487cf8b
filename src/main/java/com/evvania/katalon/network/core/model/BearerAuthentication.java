/*
 * Holds one token, kept as given, that the test sees sent as "Bearer <token>".
 */
package com.evvania.katalon.network.core.model;

public class BearerAuthentication implements Authentication {

    private final String token;

    public BearerAuthentication(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
