package com.prirevik.request;

import com.prirevik.utils.Logging;

/**
 * Abstract base class for requests. Brings all the necessary plumbing
 * to new request classes for performing blocking (i.e. synchronous or non-returning) operations.
 */
public abstract class AbstractBlockingRequest extends AbstractRequest {
    /**
     * Log tag for exceptions thrown by the completion, failure or cancellation handlers.
     */
    private static String logTag = AbstractBlockingRequest.class.getSimpleName();

    /**
     * To be implemented by all derivates, this is where the request will be executed. If this
     * method returns, the request will be considered completed unless it has been cancelled.
     * If this method throws an Exception, the request will be considered failed.
     */
    protected abstract void call() throws Exception;

    /**
     * Executes the request by calling call().
     */
    @Override
    public final void run() {
        // Exceptions from the handlers are caught so that the executing thread stays alive.
        try {
            //Check for cancellation before even trying to execute
            if (isCancelled()) {
                // Cancelled before it started: call() never runs, and the request goes straight to
                // cancelled handling.
                handleRequestCancelled();
                return;
            }

            //Execute the operation
            try {
                call();
            }
            catch (Throwable t) {
                // Any Throwable from call(), including errors, counts as failure, even if cancel()
                // was called meanwhile.
                handleRequestFailed(t);
                return;
            }

            //Check for cancellation again
            if (!isCancelled()) {
                handleRequestCompleted();
            }
            else {
                handleRequestCancelled();
            }
        }
        catch (Throwable t) {
            // Exceptions thrown by the handlers end here so the executing thread keeps running.
            Logging.e(logTag, "Exception from listener caught - execution will continue.");
            t.printStackTrace();
        }
    }
}
