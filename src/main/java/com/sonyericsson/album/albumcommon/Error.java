package com.sonyericsson.album.albumcommon;

/**
 * This class represents error.
 */
public class Error {
    /**
     * This is an immutable value. The title and message are stored unchecked and may be null,
     * which toString prints as "null".
     */
    private final int mCode;
    private final String mTitle;
    private final String mMessage;

    /**
     * This public Constructor takes Code, Title and Message
     * @param code error code
     * @param title error title
     * @param message error message
     */
    public Error(int code, String title, String message) {
        mCode = code;
        mTitle = title;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "Title : " + mTitle + "  Message  : " + mMessage + "  Code : " + mCode;
    }

}
