// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): RebuildRequestException error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when the request must be built again (e.g. its stream was consumed).
 */
public class RebuildRequestException extends NoRetryException {

    /** Creates the exception without message. */
    public RebuildRequestException() {
        super();
    }

    /**
     * @param message the message
     */
    public RebuildRequestException(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public RebuildRequestException(String code, String message) {
        super(code, message);
    }
}
