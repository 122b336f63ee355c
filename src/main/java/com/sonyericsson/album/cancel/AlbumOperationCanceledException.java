package com.sonyericsson.album.cancel;

/**
 * A {@link RuntimeException} that signals that the currently executed operation has been canceled.
 */
public class AlbumOperationCanceledException extends RuntimeException {

    /**
     * Constructs a new {@code AlbumOperationCanceledException}.
     */
    public AlbumOperationCanceledException() {
        this(null);
    }

    /**
     * Constructs a new {@code AlbumOperationCanceledException} with a root cause.
     *
     * @param cause the underlying cause of this {@code AlbumOperationCanceledException}, or {@code null}.
     */
    public AlbumOperationCanceledException(Throwable cause) {
        // With a cause, the message becomes the cause's toString(). Without one, both stay null.
        super(cause);
    }
}
