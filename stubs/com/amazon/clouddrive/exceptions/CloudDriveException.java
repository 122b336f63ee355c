// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): CloudDriveException error
package com.amazon.clouddrive.exceptions;

/**
 * Base of every error the drive reports; carries an optional error code.
 */
public class CloudDriveException extends Exception {

    private final String mCode;

    /** Creates an exception without message or code. */
    public CloudDriveException() {
        this(null, null);
    }

    /**
     * Creates an exception with a message.
     *
     * @param message the message
     */
    public CloudDriveException(String message) {
        this(null, message);
    }

    /**
     * Creates an exception with an error code and a message.
     *
     * @param code the error code, e.g. INSUFFICIENT_STORAGE
     * @param message the message
     */
    public CloudDriveException(String code, String message) {
        super(message);
        mCode = code;
    }

    /**
     * @return the error code, or null
     */
    public String getCode() {
        return mCode;
    }
}
