package com.sonyericsson.album.online.common;

/**
 * Thrown when authentication error occurs.
 */
public class AuthException extends RuntimeException {

    /**
     * Instantiates a new authentication exception.
     * @param message the detail message
     */
    public AuthException(final String message) {
        // The exception is unchecked, so it can leave Retrofit calls without any throws clause.
        super(message);
    }
}
