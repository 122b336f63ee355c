package com.prirevik.request;

import com.prirevik.utils.Cancellable;

/**
 * Common interface for all requests.
 */
public interface Request extends Cancellable {
    /** Get data from user object */
	Object getUserData();
    /**
     * Redeclared from Cancellable with the same signature.
     */
    @Override
    void cancel();
}
