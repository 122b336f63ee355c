package com.velnenor.picnic.util;

/**
 * Picnic constants
 */
public interface Constants {
    /**
     * DRM type which is not known.
     */
    public static final int DRM_UNKNOWN = 0x03;

    /**
     * DRM type which have a protection scheme.
     */
    public static final int DRM_PROTECTION = 0x01;

    /**
     * DRM type which do not have any protection scheme.
     */
    public static final int DRM_NO_PROTECTION = 0x02;

    /**
     * Scale factor that corresponds to image width/height. 1.0f means that the requested width and
     * height will match as exact as possible.
     */
    public static final float DEFAULT_ACCEPTABLE_WIDTH_HEIGHT_PERCENTAGE = 1.0f;

    /**
     * Scale factor that corresponds to loose image width/height. Tells that the resulting image
     * width/height does not have to match the requested width and height as long as it corresponds
     * to these factors.
     */
    public static final float LOOSE_ACCEPTABLE_WIDTH_HEIGHT_PERCENTAGE = 0.95f;

    /**
     * Rotation value for 0 degrees.
     */
    public static final int ROTATION_0 = 0;

    /**
     * Rotation value for 90 degrees.
     */
    public static final int ROTATION_90 = 90;

    /**
     * Rotation value for 180 degrees.
     */
    public static final int ROTATION_180 = 180;

    /**
     * Rotation value for 270 degrees.
     */
    public static final int ROTATION_270 = 270;

    /**
     * Rotation value to automatically detect rotation.
     */
    public static final int ROTATION_AUTO = -1;

    /**
     * Image related tag. Used both as start string and when matching tags.
     */
    public static final String IMAGE = "image/";

    /**
     * Video related tag. Used both as start string and when matching tags.
     */
    public static final String VIDEO =  "video/";

    /**
     * Tag for log purposes for Picnic services.
     */
    public static final String LOG_TAG = "PICNIC";

    /**
     * Image type jpeg (image/jpeg).
     */
    public static final String IMAGE_JPEG = IMAGE + "jpeg";

    /**
     * Protocol prefix used by local files in Android
     */
    public static final String FILE_PROTOCOL_PREFIX = "file://";

    /**
     * Protocol prefix used by local files in Android including the trailing slash.
     */
    public static final String FILE_PROTOCOL_PREFIX_ABSOLUTE = "file:///";

    /**
     * Prefix used by local files in Android.
     */
    public static final String LOCAL_FILE_PREFIX = "/";

    /**
     * Protocol prefix used by content in Android
     */
    public static final String CONTENT_PROTOCOL_PREFIX = "content://";


    /**
     * Protocol prefix used by resources in Android
     */
    public static final String ANDROID_RESOURCE_PROTOCOL_PREFIX = "android.resource://";

    /**
     * Protocol authority prefix used by http requests in Android
     */
    public static final String HTTP_AUTHORITY = "http";

    /**
     * Protocol authority prefix used by https requests in Android
     */
    public static final String HTTPS_AUTHORITY = "https";
}
