package com.sonyericsson.album.util;

/**
 * Album specific MIME types.
 */
public interface MimeTypes {

    /**
     * Wildcard matching any type.
     */
    String ALL = "*/*";

    /**
     * <p>
     * {@value #DASHBOARD}
     * </p>
     * <p>
     * {@value #DASHBOARD_ITEM}
     * </p>
     *
     * MIME type for Album items in the dashboard.
     */
    String DASHBOARD = "vnd.android.cursor.dir/com.sonyericsson.album.dashboard/";
    /**
     * These follow the Android cursor convention: dir for a collection, item for a single entry.
     */
    String DASHBOARD_ITEM = "vnd.android.cursor.item/com.sonyericsson.album.dashboard/";

    /**
     * <p>
     * {@value #IMAGE_ALL}
     * </p>
     * <p>
     * {@value #IMAGE_JPEG}
     * </p>
     * <p>
     * {@value #IMAGE_PNG}
     * </p>
     * <p>
     * {@value #IMAGE_MPO}
     * </p>
     * <p>
     * {@value #IMAGE_GIF}
     * </p>
     * <p>
     * {@value #IMAGE_WEBP}
     * </p>
     * <p>
     * {@value #IMAGE_TIFF}
     * </p>
     * <p>
     * {@value #IMAGE_BMP}
     * </p>
     *
     * MIME types for different image types.
     */
    String IMAGE_ALL = "image/*";
    /**
     * IMAGE_ALL is the wildcard covering every image type below.
     */
    String IMAGE_JPEG = "image/jpeg";
    String IMAGE_PNG = "image/png";
    String IMAGE_MPO = "image/mpo";
    String IMAGE_GIF = "image/gif";
    String IMAGE_WEBP = "image/webp";
    String IMAGE_TIFF = "image/tiff";
    String IMAGE_BMP = "image/bmp";

    /**
     * <p> {@value #VIDEO_MP4}
     * <p> {@value #VIDEO_SOLS}
     *
     * Mime Type for video files:
     */
    String VIDEO_MP4 = "video/mp4";
    /**
     * Vendor-specific video subtype.
     */
    String VIDEO_SOLS = "video/vnd.sony.mnv";

    /**
     * MIME type for all types of video content.
     */
    String VIDEO_ALL = "video/*";

    /**
     * MIME type for plain text.
     */
    String TEXT_PLAIN = "text/plain";

    /**
     * <p> {@value #VIDEO}
     * <p> {@value #IMAGE}
     *
     * Common MimeType prefix for image and video:
     */
    String VIDEO = "video";
    /**
     * Top-level type only, without the '/' separator.
     */
    String IMAGE = "image";
}
