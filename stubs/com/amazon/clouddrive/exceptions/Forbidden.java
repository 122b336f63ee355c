// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): Forbidden error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when the drive refuses the call, e.g. code INSUFFICIENT_STORAGE when the quota is used up.
 */
public class Forbidden extends NoRetryException {

    /** Creates the exception without message. */
    public Forbidden() {
        super();
    }

    /**
     * @param message the message
     */
    public Forbidden(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public Forbidden(String code, String message) {
        super(code, message);
    }
}
