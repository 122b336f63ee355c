package com.sonyericsson.album.video.player;

/**
 * Thrown when a playlist cannot be opened.
 */
public class PlaylistOpenException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public PlaylistOpenException(String message) {
        super(message);
    }

    /**
     * @param cause the exception that made the opening fail
     */
    public PlaylistOpenException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message what went wrong
     * @param cause the exception that made the opening fail
     */
    public PlaylistOpenException(String message, Throwable cause) {
        super(message, cause);
    }
}
