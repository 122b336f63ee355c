package com.sonyericsson.album.online.playmemories.servercommunication;

/**
 * RequestException.
 */
public class RequestException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    /**
     * RequestException constructor.
     *
     * @param ex An exception that triggered this exception.
     */
    public RequestException(Throwable ex) {
        super(ex);
        // A status code of 0 means there is no HTTP status, as when getResponse wraps an
        // IOException or IllegalStateException.
        mStatusCode = 0;
    }

    /**
     * RequestException constructor.
     *
     * @param message The message to be logged
     * @param statusCode The HTTP status code from the exception
     */
    public RequestException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    /**
     * @return The HTTP status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }
}
