// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): SystemUnavailable error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when the drive is not reachable.
 */
public class SystemUnavailable extends RetryException {

    /** Creates the exception without message. */
    public SystemUnavailable() {
        super();
    }

    /**
     * @param message the message
     */
    public SystemUnavailable(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public SystemUnavailable(String code, String message) {
        super(code, message);
    }
}
