// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): InvalidParameter error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when a request value is missing or malformed.
 */
public class InvalidParameter extends NoRetryException {

    /** Creates the exception without message. */
    public InvalidParameter() {
        super();
    }

    /**
     * @param message the message
     */
    public InvalidParameter(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public InvalidParameter(String code, String message) {
        super(code, message);
    }
}
