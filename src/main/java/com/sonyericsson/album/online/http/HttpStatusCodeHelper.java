package com.sonyericsson.album.online.http;

/**
 * Helper for checking validity of response status code.
 *
 */
public final class HttpStatusCodeHelper {

    private static final int SC_ERROR_START = 400;

    private HttpStatusCodeHelper() {
    }

    /**
     * Checks if the status code is an error.
     *
     * @param statusCode The status code.
     * @return True if an error.
     */
    public static boolean isError(final int statusCode) {
        // Every code from 400 up counts, covering both 4xx and 5xx; 304 Not Modified is not an
        // error.
        return statusCode >= SC_ERROR_START;
    }

    /**
     * Checks if the status code is an authorization error.
     *
     * @param statusCode The status code.
     * @return True if unauthorized.
     */
    public static boolean isTokenError(final int statusCode) {
        // 400 is treated as a token error along with 401, while 403 is not.
        return statusCode == HttpStatusCode.BAD_REQUEST || statusCode == HttpStatusCode.UNAUTHORIZED;
    }

}
