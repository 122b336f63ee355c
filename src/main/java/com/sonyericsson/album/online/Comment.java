package com.sonyericsson.album.online;

/**
    * Holds information about a comment from the server.
    */
public final class Comment {

    /**
     * Immutable holder; values are kept exactly as given, including null.
     */
    private final long mDatePublished;
    private final String mName;
    private final String mPictureUrl;
    private final String mText;

    /**
     * Public constructor for creating a comment object.
     *
     * @param user Name of the commenter
     * @param date Date in ms when the comment was published
     * @param text The comment as a text string
     * @param uri Url of the commenter's picture
     */
    public Comment(final String user, final long date, final String text, final String uri) {
        mName = user;
        mDatePublished = date;
        mText = text;
        mPictureUrl = uri;
    }

    public String getName() {
        return mName;
    }

    public long getDatePublished() {
        return mDatePublished;
    }

    public String getText() {
        return mText;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }
}
