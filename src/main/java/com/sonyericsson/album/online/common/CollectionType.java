/*
 * Integer codes for the kinds of online collections, with -1 for undefined and 0 to 7 for the
 * defined kinds; the class holds only constants and cannot be instantiated.
 */
package com.sonyericsson.album.online.common;

/**
 * The various types of collections available for online services.
 */
public final class CollectionType {
    public static final int UNDEFINED = -1;

    public static final int FRIENDS_COLLECTION = 0;

    public static final int MY_COLLECTION = 1;

    public static final int MY_TAGS_COLLECTION = 2;

    public static final int NEW_FROM_FRIENDS_COLLECTION = 3;

    public static final int LIBRARY = 4;

    public static final int RECALL_PLAYBACK_COLLECTION = 5;

    public static final int BURST = 6;

    public static final int FAVORITES_COLLECTION = 7;

    private CollectionType() {
        // Purposely left blank.
    }
}
