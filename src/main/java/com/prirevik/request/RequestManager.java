package com.prirevik.request;

import java.util.concurrent.TimeUnit;

/**
 * Interface for classes managing requests.
 */
public interface RequestManager {
    /**
     * Adds a request to the manager.
     *
     * @param request The request to be added.
     */
    void addRequest(Request request);
    /**
     * Adds a request to the manager, associating the request with the given context object.
     * All requests with a given context object can then be cancelled at once.
     *
     * @param request The request to be added.
     * @param context The context object.
     */
    void addRequest(Request request, Object context);
    /**
     * In DefaultRequestManager a null context throws, and an unknown one is ignored.
     */
    void cancelAllRequestsForContext(Object context);
    void cancelAllRequests();
    /**
     * DefaultRequestManager returns whether the request was present; removing an unknown request
     * is not an error.
     */
    boolean removeRequest(Request request);
    /**
     * DefaultRequestManager returns false when a wait times out with requests still registered.
     */
    boolean awaitCompletion(long timeout, TimeUnit unit) throws InterruptedException;
}
