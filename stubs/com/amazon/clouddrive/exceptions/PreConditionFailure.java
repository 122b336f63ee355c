// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): PreConditionFailure error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when a precondition of the call failed.
 */
public class PreConditionFailure extends NoRetryException {

    /** Creates the exception without message. */
    public PreConditionFailure() {
        super();
    }

    /**
     * @param message the message
     */
    public PreConditionFailure(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public PreConditionFailure(String code, String message) {
        super(code, message);
    }
}
