// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): TooManyRequests error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when the caller was throttled.
 */
public class TooManyRequests extends NoRetryException {

    /** Creates the exception without message. */
    public TooManyRequests() {
        super();
    }

    /**
     * @param message the message
     */
    public TooManyRequests(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public TooManyRequests(String code, String message) {
        super(code, message);
    }
}
