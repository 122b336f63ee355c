package com.sonyericsson.album.online.socialengine.provider;

/**
 * Thrown when inserting into the database fails.
 */
public class ConstraintException extends Exception {

    /**
     * Fixed serial version, since exceptions are Serializable.
     */
    private static final long serialVersionUID = 1L;

    private final String mMessage;

    /**
     * Creates an exception with the intent that this should carry the message.
     * Use {@link #getMessage()} to get the message.
     * @param message The message carried by the exception.
     */
    public ConstraintException(String message) {
        // The superclass text gets an insert prefix. getMessage returns only the raw message,
        // which may be null.
        super("Failed to insert: " + (message != null ? " (" + message + ")" : ""));
        mMessage = message;
    }

    /**
     * Returns the message associated with this exception.
     * @return a message.
     */
    @Override
    public String getMessage() {
        return mMessage;
    }
}
