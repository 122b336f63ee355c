// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): NoRetryException error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when a failure that repeating the same call will not fix.
 */
public class NoRetryException extends CloudDriveException {

    /** Creates the exception without message. */
    public NoRetryException() {
        super();
    }

    /**
     * @param message the message
     */
    public NoRetryException(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public NoRetryException(String code, String message) {
        super(code, message);
    }
}
