// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): AuthorizationException error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when the caller is not authorized.
 */
public class AuthorizationException extends NoRetryException {

    /** Creates the exception without message. */
    public AuthorizationException() {
        super();
    }

    /**
     * @param message the message
     */
    public AuthorizationException(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public AuthorizationException(String code, String message) {
        super(code, message);
    }
}
