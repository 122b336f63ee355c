// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): BadToken error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when the access token was refused.
 */
public class BadToken extends ActionRequiredException {

    /** Creates the exception without message. */
    public BadToken() {
        super();
    }

    /**
     * @param message the message
     */
    public BadToken(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public BadToken(String code, String message) {
        super(code, message);
    }
}
