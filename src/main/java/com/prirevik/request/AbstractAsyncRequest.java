package com.prirevik.request;

import java.util.HashSet;

/**
 * Abstract base class for requests. Brings all the necessary plumbing
 * to new request classes that need not perform a blocking (i.e. synchronous or non-returning) operation.
 */
public abstract class AbstractAsyncRequest extends AbstractRequest {
    /**
     * Children are cancelled along with this request. Access is guarded by synchronizing on this
     * set.
     */
    private final HashSet<Request> subRequests;
    protected AbstractAsyncRequest() {
        super();

        subRequests = new HashSet<Request>();
    }
    
    /**
     * Initializes a newly created or recycled request.
     * @param manager The request manager taking over request control.
     * @param context A manager-specific context for faster, more efficient request management. May be null.
     * @param userData Any user data to be stored in the request.
     * @see com.prirevik.request.RequestManager
     * @see com.prirevik.request.Request#getUserData()
     */
    @Override
    protected void init(RequestManager manager, Object context, Object userData) {
        super.init(manager, context, userData);
    }

    /**
     * Clears the sub requests and deinitializes the request.
     */
    @Override
    protected void deinit() {
        // Cleared before super.deinit() so a recycled request starts its next use with no
        // children.
        synchronized (subRequests) {
            subRequests.clear();
        }

        super.deinit();
    }

    /**
     * Cancels the request and all its sub requests.
     */
    @Override
    public void cancel() {
        // The request's own flag is set first, so a child added during the pass is cancelled by
        // addSubRequest; the children are then cancelled and dropped.
        super.cancel();
        
        cancelSubRequests();
    }

    /**
     * Adds a request that should be exposed to the user of this request - in a way that canceling this
     * request would also cancel all added requests.
     * @param subRequest A child request matching the description above.
     */
    protected void addSubRequest(Request subRequest) {
        if (null == subRequest) {
            throw new NullPointerException("subRequest must not be null");
        }

        synchronized (subRequests) {
            subRequests.add(subRequest);
        }

        // If we were already cancelled, propagate the cancellation to the new sub request
        if (isCancelled()) {
            // Add-then-check order: a child added after this request was cancelled is cancelled at
            // once. Each child is cancelled once, by whichever pass finds it first, since every
            // pass clears the set.
            cancelSubRequests();
        }
    }

    private void cancelSubRequests() {
        synchronized (subRequests) {
            for (Request subRequest : subRequests) {
                subRequest.cancel();
            }

            // Clearing after the pass means each child is cancelled once and is not held after
            // cancellation.
            subRequests.clear();
        }

    }
}
