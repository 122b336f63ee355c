// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): ActionRequiredException error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when the user must act (sign in again) before the call can work.
 */
public class ActionRequiredException extends CloudDriveException {

    /** Creates the exception without message. */
    public ActionRequiredException() {
        super();
    }

    /**
     * @param message the message
     */
    public ActionRequiredException(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public ActionRequiredException(String code, String message) {
        super(code, message);
    }
}
