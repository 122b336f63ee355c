package com.prirevik.request;

import com.prirevik.utils.AbstractRecyclable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract base class for requests.
 *
 * A request registers itself with its RequestManager on init() and removes itself from the
 * manager and gets recycled when it has completed, failed or been cancelled.
 * Cancellation only sets a flag that can be tested using isCancelled().
 */
public abstract class AbstractRequest extends AbstractRecyclable implements Request, Runnable {
    /**
     * Atomic fields let cancel(), isCancelled() and getUserData() be used from any thread without
     * locking.
     */
    private AtomicBoolean cancelled;
    protected AtomicReference<Object> mUserData;
    private AtomicReference<RequestManager> requestManager;

    protected AbstractRequest() {
        super();

        cancelled = new AtomicBoolean(false);
        mUserData = new AtomicReference<Object>(null);
        requestManager = new AtomicReference<RequestManager>(null);
    }
    
    /**
     * Initializes a newly created or recycled request.
     * @param manager The request manager taking over request control.
     * @param context A manager-specific context for faster, more efficient request management. May be null.
     * @param userData Any user data to be stored in the request.
     * @see com.prirevik.request.RequestManager
     * @see com.prirevik.request.Request#getUserData()
     */
    protected void init(RequestManager manager, Object context, Object userData) {
        // A null manager is rejected before any state changes.
        if (manager == null) {
            throw new NullPointerException("requestManager must not be null");
        }

        super.init();
        
        // Requests are recycled, so a cancellation from the previous use must not carry over.
        cancelled.set(false);

        mUserData.set(userData);

        requestManager.set(manager);

        // Registration comes last, after the flag and user data are set. Only requests registered
        // with a context can be reached by cancelAllRequestsForContext.
        if (context == null) {
            requestManager.get().addRequest(this);
        }
        else {
            requestManager.get().addRequest(this, context);
        }
    }

    /**
     * Clears the user data and the request manager.
     */
    @Override
    protected void deinit() {
        mUserData.set(null);
        // After this, requestManager is null, and any handle* call throws NullPointerException
        // until init() runs again.
        requestManager.set(null);

        super.deinit();
    }

    /**
     * {@inheritDoc}<br>
     * Marks the request as cancelled.
     */
    @Override
    public void cancel() {
        // Only sets the flag; the request stays registered until one of the handle* methods
        // removes it.
        cancelled.set(true);
    }

    /**
     * {@inheritDoc}<br>
     * Note that successive checks on the same request may return different results
     * if cancellation happens between the checks.
     */
    @Override
    public boolean isCancelled() {
        return cancelled.get();
    }

    @Override
    public Object getUserData() {
        return mUserData.get();
    }

    /**
     * This method must be called by the request when it has been completed successfully.
     */
    protected void handleRequestCompleted() {
        // Removal happens while requestManager is still set, before recycling. The same order
        // applies to the other two handlers.
        requestManager.get().removeRequest(this);

        recycle();
    }

    /**
     * This method must be called by the request when it has been cancelled.
     */
    protected void handleRequestCancelled() {
        requestManager.get().removeRequest(this);

        recycle();
    }

    /**
     * This method must be called by the request when it has failed, i.e. it has not been cancelled
     * but also has not been able to complete.
     */
    protected void handleRequestFailed(Throwable problem) {
        requestManager.get().removeRequest(this);

        recycle();
    }
}
