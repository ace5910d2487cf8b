/*
 * Holds a username and password that ApacheHttpClient sends as a Basic Authorization header. Both
 * are final and kept as given, null included.
 */
package com.evvania.katalon.network.core.model;

public class BasicAuthentication implements Authentication {

    private final String username;

    private final String password;

    public BasicAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
