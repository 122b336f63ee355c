package com.sonyericsson.album.online.socialcloud.provider;

/**
 * An SSLContextException occurs when there is a failure creating, initializing or using an
 * SSLContext or an SSLSocket.
 *
 * <br>
 * Throw an SSLContextException if you experience a failure creating any of the objects involved in
 * creating an HttpsURLConnection, or if the HttpsURLConnection fails to connect using the SSL
 * certificates.
 */
public class SSLContextException extends Exception {
    /**
     * Fixed serial version. Changing the fields without changing this value can break reading
     * older serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new exception with a detail message.
     *
     * @param message - The detail message.
     */
    public SSLContextException(final String message) {
        super(message);
    }
}
