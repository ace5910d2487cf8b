package com.evvania.katalon.network.core.model;

/**
 * How a request authenticates to its server. ApacheHttpClient knows the basic and bearer kinds;
 * any other kind adds no header.
 */
public interface Authentication {
}
