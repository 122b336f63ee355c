package com.sonyericsson.album.video.player;

/**
 * Thrown when a playlist cannot be opened.
 */
public class PlaylistOpenException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Message to show to the user, or null to show the generic failure. */
    private String mErrorMessage;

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

    /**
     * @param errorMessage The message to show to the user
     */
    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * @return The message to show to the user, or null when none was set
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
