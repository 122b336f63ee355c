/*
 * Bundle keys and data-type codes shared by ShareNotification, which writes the retry extras, and
 * RetryShareService, which reads them back.
 */
package com.velnenor.socialengine.plugins.common.notification;

public class NotificationConstants {
    /**
     * Values stored under DATA_TYPE; both are nonzero, so an absent DATA_TYPE, which getInt reads
     * as 0, matches neither.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final String ACTION_ICON_REFRESH = "ACTION_ICON_REFRESH";
    public static final String ACTION_ICON_CANCEL = "ACTION_ICON_CANCEL";
    public static final String INSTANCE_ID = "INSTANCE_ID";
    public static final String IMAGE_PATH = "IMAGE_PATH";
    public static final String URIS = "URIS";
    public static final String VIDEO = "VIDEO";
    public static final String TITLE = "TITLE";
    public static final String TAGS = "TAGS";
    public static final String LOCATION = "LOCATION";
    public static final String LATITUDE = "LAT";
    public static final String LONGITUDE = "LON";
    public static final String ALBUM = "ALBUM";
    public static final String IMAGES = "IMAGES";
    public static final String DATA_TYPE = "_data_type";
}
