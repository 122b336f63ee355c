// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): ResourceNotFound error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when no node has the requested id.
 */
public class ResourceNotFound extends NoRetryException {

    /** Creates the exception without message. */
    public ResourceNotFound() {
        super();
    }

    /**
     * @param message the message
     */
    public ResourceNotFound(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public ResourceNotFound(String code, String message) {
        super(code, message);
    }
}
