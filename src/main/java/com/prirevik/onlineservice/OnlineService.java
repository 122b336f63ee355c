package com.prirevik.onlineservice;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Interface for OnlineServices - provides functionality for executing (cancellable)
 * online requests.
 */
public interface OnlineService extends Closeable {
    /**
     * Requests an online document with the specified parameters. If a request has been
     * scheduled successfully, the listener will be called to receive the data.
     * @param url The target URL of the request
     * @param allowOfflineResourcesIfAvailable Whether offline data may be used if it is available.
     * @param listener The listener to receive the request data
     * @param userdata Any user data to be stored in the request and available through
     * {@link com.prirevik.onlineservice.OnlineRequest#getUserData()}
     * @return The request instance
     * @throws IOException if the request cannot be created
     */
    OnlineRequest requestDownload(String url, boolean allowOfflineResourcesIfAvailable, OnlineRequestListener listener, Object userdata) throws IOException;

    /**
     * The timeout is read in the given unit. By the usual meaning of this signature, false means
     * the wait ended before termination, and interruption of the waiting thread throws
     * InterruptedException.
     */
    boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
}
