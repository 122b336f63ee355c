package com.sonyericsson.album.online.common;

/**
 * An exception for a not modified response.
 */
public class NotModifiedException extends RuntimeException {
    /**
     * Carries no message or cause; the exception type alone signals the not-modified outcome.
     */
    private static final long serialVersionUID = 1L;
}
