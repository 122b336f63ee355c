package com.sonyericsson.album.util;

/**
 * Mime types for different objects
 */
public interface MimeType {

    /**
     * Bare top-level types with no '/' or subtype, unlike the full types below. Compare them
     * against the part of a full type before '/', or join them with '/' and a subtype, as
     * MimeTypeResolver does: IMAGE + '/' + "png" gives "image/png", equal to IMAGE_PNG. As
     * interface fields, every constant here is implicitly public, static and final, and classes
     * implementing MimeType can use them unqualified.
     */
    public static final String VIDEO = "video";
    /**
     * Must stay the literal "image". MimeTypeResolver builds all its results from it, and
     * IMAGE_JPEG, IMAGE_PNG and the other image constants only equal those results while they
     * share this prefix.
     */
    public static final String IMAGE = "image";

    /**
     * Constant for all mime types
     */
    public static final String ALL = "*/*";

    /**
     * Constant for all text/html
     */
    public static final String TEXT_HTML = "text/html";

    /**
     * Constant for all image types
     */
    public static final String IMAGE_ALL = "image/*";

    /**
     * Constant for all video types
     */
    public static final String VIDEO_ALL = "video/*";

    /**
     * Constant for all image/jpeg
     */
    public static final String IMAGE_JPEG = "image/jpeg";

    /**
     * Constant for all image/gif
     */
    public static final String IMAGE_GIF = "image/gif";

    /**
     * Constant for all image/png
     */
    public static final String IMAGE_PNG = "image/png";

    /**
     * Constant for all image/bmp
     */
    public static final String IMAGE_BMP = "image/bmp";

    /**
     * Constant for all image/mpo
     */
    public static final String IMAGE_MPO = "image/mpo";

    /**
     * Constant for all image/tiff;
     */
    public static final String IMAGE_TIFF = "image/tiff";

    /**
     * Constant for all image/webp;
     */
    public static final String IMAGE_WEBP = "image/webp";

    /**
     * Constant for all nef images
     */
    public static final String IMAGE_RAW_NEF = "image/x-nikon-nef";

    /**
     * Constant for all dng images
     */
    public static final String IMAGE_RAW_DNG = "image/x-adobe-dng";

    /**
     * Constant for all mp4 videos
     */
    public static final String VIDEO_MP4 = "video/mp4";

    /**
     * Constant for "video/vnd.sony.mnv"
     */
    public static final String VIDEO_SOLS = "video/vnd.sony.mnv";

    /**
     * Constant for all arw images
     */
    public static final String IMAGE_RAW_ARW = "image/x-sony-arw";

    /**
     * Constant for all cr2 images
     */
    public static final String IMAGE_RAW_CR2 = "image/x-canon-cr2";

    /**
     * Constant for all nrw images
     */
    public static final String IMAGE_RAW_NRW = "image/x-nikon-nrw";

    /**
     * Constant for all orf images
     */
    public static final String IMAGE_RAW_ORF = "image/x-olympus-orf";

    /**
     * Constant for all pef images
     */
    public static final String IMAGE_RAW_PEF = "image/x-pentax-pef";

    /**
     * Constant for all raf images
     */
    public static final String IMAGE_RAW_RAF = "image/x-fuji-raf";

    /**
     * Constant for all rw2 images
     */
    public static final String IMAGE_RAW_RW2 = "image/x-panasonic-rw2";

    /**
     * Constant for all srw images
     */
    public static final String IMAGE_RAW_SRW = "image/x-samsung-srw";

    /**
     * Is plain text mime type
     */
    public static final String TEXT_PLAIN = "text/plain";

    /**
     * Constant for webm video
     */
    public static final String VIDEO_WEBM = "video/webm";

    /**
     * Constant for aac latm audio
     */
    public static final String AAC_MP4A_LATM = "audio/mp4a-latm";

    /**
     * Constant for all drm types
     */
    public static final String DRM = "application/vnd.oma.drm.content";

    /**
     * Constant for updated PlayMemories items.
     */
    public static final String PLAYMEMORIES_UPDATED_ITEMS =
            "vnd.android.cursor.dir/com.sonyericsson.album.online.playmemories/";

    /**
     * Constant for updated PlayMemories item.
     */
    public static final String PLAYMEMORIES_UPDATED_ITEM =
            "vnd.android.cursor.item/com.sonyericsson.album.online.playmemories/";
}
