/*
 * Each constant's lowercase name is also the preference node that NetworkPreferences reads, so
 * renaming a constant loses the proxy stored under the old name.
 */
package com.evvania.katalon.network.core.model.config;

/**
 * Which of the proxies configured in the network preferences a request goes through.
 */
public enum ProxyType {
    SYSTEM, APPLICATION
}
