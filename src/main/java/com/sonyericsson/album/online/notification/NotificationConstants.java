package com.sonyericsson.album.online.notification;

/**
 * Constants for notifications and progress of upload media items (e.g images or
 * videos).
 */
public final class NotificationConstants {

    /*
     * Service requires an instance ID.
     */
    public static final String INSTANCE_ID = "INSTANCE_ID";

    /** Type of data for retry. */
    public static final String DATA_TYPE = "_data_type";

    /** Type of data is an image. */
    public static final int TYPE_IMAGE = 1;

    /** Type of data is a video. */
    public static final int TYPE_VIDEO = 2;

    /** The album name. */
    public static final String ALBUM = "ALBUM";

    /** A list of tags associated with the item. */
    public static final String TAGS = "TAGS";

    /** A title for the item. */
    public static final String TITLE = "TITLE";

    /** The location for the item. */
    public static final String LOCATION = "LOCATION";

    /** Location latitude value. */
    public static final String LATITUDE = "LAT";

    /** Location longitude value. */
    public static final String LONGITUDE = "LON";

    /** The concatenated string in case of video. */
    public static final String VIDEO = "VIDEO";

    /** The concatenated string for last upload in case of upload failure. **/
    public static final String URIS = "URIS";

    /** The concatenated string in case of images. */
    public static final String IMAGES = "IMAGES";

    /** The concatenated string in case of 1 image. */
    public static final String IMAGE_PATH = "IMAGE_PATH";

    /**
     * Constants for file upload notifications. Only static use.
     */
    private NotificationConstants() {
        // do not instantiate.
    }
}
