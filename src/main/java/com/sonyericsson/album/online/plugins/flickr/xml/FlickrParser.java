package com.sonyericsson.album.online.plugins.flickr.xml;

/**
 * The base class for all Flickr parsers.
 */
public abstract class FlickrParser {
    /** Constant value when no index is found */
    public static final int INDEX_NOT_FOUND = -1;

    /** json tag enum */
    static final String PHOTOSET_TAG = "photoset";
    /** json tag enum */
    static final String TOTAL_TAG = "total";
    /** json tag enum */
    static final String PAGE_TAG = "page";
    /** json tag enum */
    static final String PHOTO_TAG = "photo";
    /** json tag enum */
    static final String PHOTOS_TAG = "photos";

    /** Current page of the parsed response */
    int mCurrentPage;
    /** Total number of items */
    int mTotalItems;

}
