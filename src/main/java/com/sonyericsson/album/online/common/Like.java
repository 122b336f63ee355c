package com.sonyericsson.album.online.common;

/**
 * Model class representing a like in Online application.
 *
 * A like has name and image.
 *
 */
public final class Like {

    /**
     * Liker name for this like.
     */
    private final String mLikerName;

    /**
     * Liker picture url.
     */
    private final String mLikerPictureUrl;

    /**
     * Constructor.
     *
     * @param name Liker name.
     * @param pictureUrl Liker picture url.
     */
    public Like(final String name, final String pictureUrl) {
        // Both values are stored as given, with no null check, so getName() and getPictureUrl()
        // may return null.
        mLikerName = name;
        mLikerPictureUrl = pictureUrl;
    }

    /**
     * Gets the name of the liker.
     *
     * @return Liker name
     */
    public String getName() {
        return mLikerName;
    }

    /**
     * Gets the url of the liker picture.
     *
     * @return Url of the liker picture
     */
    public String getPictureUrl() {
        return mLikerPictureUrl;
    }
}
