package com.sonyericsson.album.online;

/**
 * Holds information about a like from the server.
 */
public final class Like {

    /**
     * Immutable holder; name and picture URL are kept as given, including null.
     */
    private final String mLikerName;
    private final String mLikerPictureUrl;

    /**
     * Public constructor for a like object
     *
     * @param name Name of the liker.
     * @param picUrl Url of the liker's picture.
     */
    public Like(final String name, final String picUrl) {
        mLikerName = name;
        mLikerPictureUrl = picUrl;
    }

    public String getName() {
        return mLikerName;
    }

    public String getPictureUrl() {
        return mLikerPictureUrl;
    }
}
