/*
 * Runs the client outside the tests. It starts the OSGi framework so the Activator registers its
 * services, gets the shared client, and fetches the URL given as the first argument with default
 * options. It then prints the status, each header and the body, and stops the framework.
 */
package com.evvania.katalon.network;

import com.evvania.katalon.network.apache.services.ApacheHttpClient;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;

import java.net.URI;
import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The host's part: starts Equinox through Atomos, which makes each jar and folder on the class
 * path a bundle and starts it, then has the client get the URL given as the first argument.
 */
public class Example {

    /**
     * Null until start() runs; static, so the tests and main share one framework.
     */
    private static Framework framework;

    /**
     * Starts the framework once for the whole JVM; the tests share it.
     */
    public static synchronized void start() throws Exception {
        // Together with synchronized, this null check means repeated start() calls start only one
        // framework.
        if (framework == null) {
            // Each launch gets a new temporary storage folder, cleaned on first init, so no bundle
            // state carries over from an earlier run.
            framework = Atomos.newAtomos().newFramework(Map.of(
                    Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString(),
                    Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
            framework.start();
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        // args[0] must be an absolute URL. Default options look up the SYSTEM proxy.
        HttpResponse response = ApacheHttpClient.getInstance().get(URI.create(args[0]), HttpOptions.builder().build());
        System.out.println(response.getStatusCode());
        response.getHeaders().forEach(header -> System.out.println(header.getKey() + ": " + header.getValue()));
        System.out.println();
        System.out.println(response.getBody());
        framework.stop();
    }
}
