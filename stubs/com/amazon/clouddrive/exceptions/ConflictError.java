// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): ConflictError error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when a node with the same name or content already exists.
 */
public class ConflictError extends NoRetryException {

    /** Creates the exception without message. */
    public ConflictError() {
        super();
    }

    /**
     * @param message the message
     */
    public ConflictError(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public ConflictError(String code, String message) {
        super(code, message);
    }
}
