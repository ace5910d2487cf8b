/*
 * Callbacks from ApacheHttpClient.download. The test sees start once with the length, then running
 * totals, then finish once at the end.
 */
package com.evvania.katalon.network.core.services;

public interface IDownloadProgress {

    /**
     * @param contentLength negative when the server does not tell it
     */
    void start(long contentLength);

    /**
     * @param bytesRead the running total, not the size of the last chunk
     */
    void update(long bytesRead);

    void finish();
}
