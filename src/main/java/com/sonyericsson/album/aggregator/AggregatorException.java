package com.sonyericsson.album.aggregator;

/**
 * Exception thrown when fetching and aggregating data from different data sources.
 */
public class AggregatorException extends Exception {

    /**
     * A fixed serial version keeps the serialized form stable for as long as no fields change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public AggregatorException() {
        super();
    }

    /**
     * Constructor for taking a message.
     *
     * @param message the message describing the problem.
     */
    public AggregatorException(String message) {
        super(message);
    }

    /**
     * Constructor for wrapping an exception.
     *
     * @param cause the {@link Throwable} that caused the problem.
     */
    public AggregatorException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor for wrapping an exception with a message.
     *
     * @param message the message describing the problem.
     * @param cause the {@link Throwable} that caused the problem.
     */
    public AggregatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
