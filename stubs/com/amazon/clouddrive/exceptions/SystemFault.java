// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): SystemFault error
package com.amazon.clouddrive.exceptions;

/**
 * Thrown when the drive failed internally (e.g. reading or writing its folder).
 */
public class SystemFault extends RetryException {

    /** Creates the exception without message. */
    public SystemFault() {
        super();
    }

    /**
     * @param message the message
     */
    public SystemFault(String message) {
        super(message);
    }

    /**
     * @param code the error code
     * @param message the message
     */
    public SystemFault(String code, String message) {
        super(code, message);
    }
}
