package com.sonyericsson.album.online.http;

/**
 * Http status codes.
 *
 */
public class HttpStatusCode {

    /** The response has been received. */
    public static final int OK = 200;

    /** The response has not been modified, make use of cache. */
    public static final int NOT_MODIFIED = 304;

    /** A bad request. */
    public static final int BAD_REQUEST = 400;

    /** Unauthorized request. */
    public static final int UNAUTHORIZED = 401;

    /** Forbidden request. */
    public static final int FORBIDDEN = 403;

    /** Resource not found. */
    public static final int NOT_FOUND = 404;

    /** Internal server error. */
    public static final int INTERNAL_ERROR = 500;

    /**
     * Holds the standard HTTP status code values as constants only, so it is never instantiated.
     */
    private HttpStatusCode() {
    }
}
