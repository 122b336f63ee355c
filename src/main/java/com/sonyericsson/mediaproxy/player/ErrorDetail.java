package com.sonyericsson.mediaproxy.player;

/**
 * Title and message of an error a player reports, to be shown to the user.
 */
public class ErrorDetail {

    private final String mTitle;

    private final String mMessage;

    /**
     * Creates an error detail.
     *
     * @param title the title of the error, may be null
     * @param message the message of the error, may be null
     */
    public ErrorDetail(String title, String message) {
        mTitle = title;
        mMessage = message;
    }

    /**
     * @return the title of the error, may be null
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the message of the error, may be null
     */
    public String getMessage() {
        return mMessage;
    }
}
