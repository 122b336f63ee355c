package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import java.io.IOException;

/**
 * Exception class indicating that something went wrong during deserialization.
 * To be used by classes that implements {@link Deserializable}.
 */
public class DeserializeException extends IOException {
    /**
     * Extends IOException so read methods can declare only IOException and callers handle parse
     * failures the same way as I/O failures.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public DeserializeException() {
        super();
    }

    /**
     * Constructs the exception with a detail message.
     * @param msg the detail message
     */
    public DeserializeException(final String msg) {
        super(msg);
    }

    /**
     * Constructs the exception with a cause.
     * @param tr the cause
     */
    public DeserializeException(final Throwable tr) {
        // Keeps the Gson failure as the cause so its message and stack trace survive.
        super(tr);
    }
}
