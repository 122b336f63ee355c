// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): RetryException error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when a failure that a later retry may fix.
 */
public class RetryException extends CloudDriveException {

    /** Creates the exception without message. */
    public RetryException() {
        super();
    }

    /**
     * @param message the message
     */
    public RetryException(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public RetryException(String code, String message) {
        super(code, message);
    }
}
