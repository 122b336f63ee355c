package com.prirevik.exceptions;

/**
 * Exception to indicate the "normal" failures (e.g. external service failures, out of local resources or user cancelled or 
 * error encountered while caching content to memory or storage) that can happen while running some operations in the context 
 * of encoding.
 * 
 */
public class OperationFailedException extends Exception {
    /** Unique ID for serialization */
	private static final long serialVersionUID = -1939101874258310558L;

	/**
     * Default constructor.
     */
    public OperationFailedException() {
        // Both the message and the cause stay null, so getMessage() returns null.
        super();
    }

    /**
     * Constructor with a message.
     * @param message A message string.
     */
    public OperationFailedException(String message) {
        super(message);
    }

    /**
     * Constructor with a cause.
     * @param cause The cause of this exception.
     */
    public OperationFailedException(Throwable cause) {
        // Throwable sets the message to cause.toString() when the cause is non-null, so
        // getMessage() is not null here.
        super(cause);
    }

    /**
     * Constructor with a message and a cause.
     * @param message A message string.
     * @param cause The cause of this exception.
     */
    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
