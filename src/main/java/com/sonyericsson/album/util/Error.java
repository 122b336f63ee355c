/*
 * Holds an integer code with a title and a message, all fixed at construction. toString joins all
 * three on one line and prints "null" for a missing title or message.
 */
package com.sonyericsson.album.util;

public class Error {

    private final int mCode;

    private final String mTitle;

    private final String mMessage;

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
