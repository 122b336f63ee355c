// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): NoRetryServiceException error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when the service failed in a way a retry will not fix.
 */
public class NoRetryServiceException extends NoRetryException {

    /** Creates the exception without message. */
    public NoRetryServiceException() {
        super();
    }

    /**
     * @param message the message
     */
    public NoRetryServiceException(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public NoRetryServiceException(String code, String message) {
        super(code, message);
    }
}
