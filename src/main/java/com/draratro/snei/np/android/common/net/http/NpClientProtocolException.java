package com.draratro.snei.np.android.common.net.http;

import java.io.IOException;

/**
 * Signals a failure in the HTTP protocol.
 */
public class NpClientProtocolException extends IOException {

	/**
	 * Serial version for Serializable.
	 */
    private static final long serialVersionUID = -2583601684084065429L;

    /**
     * Creates a new instance of {@link NpClientProtocolException} with {@code null} as its detail
     * message.
     */
    public NpClientProtocolException() {
        // The detail message and the cause both stay null.
        super();
    }
    /**
     * Creates a new instance of {@link NpClientProtocolException} with the given detail message.
     * 
     * @param message the detail message
     */
    public NpClientProtocolException(final String message) {
        super(message);
    }

    /**
     * Creates a new instance of {@link NpClientProtocolException} with the given throwable and
     * message.
     * 
     * @param throwable the cause
     * @see IOException#IOException(Throwable)
     */
    public NpClientProtocolException(final Throwable throwable) {
        // As with IOException, the detail message becomes the cause's toString(), or null when the
        // cause is null.
        super(throwable);
    }

    /**
     * Creates a new instance of {@link NpClientProtocolException} with the given detail message
     * and throwable.
     * 
     * @param message the detail message
     * @param throwable the cause
     * @see IOException#IOException(String, Throwable)
     */
    public NpClientProtocolException(final String message, final Throwable throwable) {
        // Both are kept as given; a null message does not fall back to the cause's text.
        super(message, throwable);
    }

}
