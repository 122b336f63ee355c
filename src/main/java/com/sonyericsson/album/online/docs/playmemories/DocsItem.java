package com.sonyericsson.album.online.docs.playmemories;

/**
 * What the documents provider needs of one online item to serve it and its thumbnail: where the
 * original and the screen thumbnail are, the media store uri of a local copy and the rotations.
 */
public class DocsItem {

    private final long mId;

    private final String mPath;

    private final String mScreenThumbPath;

    private final String mContentUrl;

    private final int mOrientation;

    private final int mThumbOrientation;

    /**
     * @param id the item's row id
     * @param path the location of the original
     * @param screenThumbPath the location of the screen-sized thumbnail
     * @param contentUrl the media store uri of a local copy, or null
     * @param orientation the rotation of the original in degrees
     * @param thumbOrientation the rotation of the screen thumbnail in degrees
     */
    DocsItem(long id, String path, String screenThumbPath, String contentUrl, int orientation,
            int thumbOrientation) {
        mId = id;
        mPath = path;
        mScreenThumbPath = screenThumbPath;
        mContentUrl = contentUrl;
        mOrientation = orientation;
        mThumbOrientation = thumbOrientation;
    }

    /**
     * @return the item's row id
     */
    public long getId() {
        return mId;
    }

    /**
     * @return the location of the original
     */
    public String getPath() {
        return mPath;
    }

    /**
     * @return the location of the screen-sized thumbnail
     */
    public String getScreenThumbPath() {
        return mScreenThumbPath;
    }

    /**
     * @return the media store uri of a local copy, or null
     */
    public String getContentUrl() {
        return mContentUrl;
    }

    /**
     * @return the rotation of the original in degrees
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * @return the rotation of the screen thumbnail in degrees
     */
    public int getThumbOrientation() {
        return mThumbOrientation;
    }
}
