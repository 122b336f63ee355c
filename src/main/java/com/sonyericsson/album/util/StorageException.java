package com.sonyericsson.album.util;

/**
 * Class to define things that go wrong when interacting with storage.
 */
public class StorageException extends Exception {

    /**
     * Fixed serialization version. Change it only if the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Default constructor
     */
    public StorageException() {
            super();
    }

    /**
     * @param message the message that describes the exception.
     * @param cause the cause of the exception.
     */
    public StorageException(final String message, final Throwable cause) {
            super(message, cause);
    }

}
