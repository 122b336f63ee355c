package com.sonyericsson.album.media;

/**
 * Column names shared by the local, cloud and merged files tables through interface inheritance.
 * Renaming one changes it in every table that extends this interface, so queries joining the
 * tables must keep using these constants. The table classes in AlbumMediaStore expose them to
 * callers.
 */
interface MediaColumns {
    /**
     * The hash calculated from the media file contents.
     */
    String MEDIA_HASH = "media_hash";

    /**
     * The bucket ID to which this media belongs.
     */
    String MEDIA_BUCKET_ID = "media_bucket_id";

    /**
     * The name of bucket to which this media belongs.
     */
    String MEDIA_BUCKET_NAME = "media_bucket_name";

    /**
     * The timestamp for when the media was inserted or was last modified.
     */
    String MEDIA_DATE_MODIFIED = "media_date_modified";

    /**
     * The date that the media was taken at.
     */
    String MEDIA_DATE_TAKEN = "media_date_taken";

    /**
     * Whether the media is an HDR video or picture.
     */
    String MEDIA_IS_HDR = "media_is_hdr";

    /**
     * The MIME type of the media.
     */
    String MEDIA_MIME_TYPE = "media_mime_type";

    /**
     * The media file name.
     */
    String MEDIA_NAME = "media_name";

    /**
     * The width of the media.
     */
    String MEDIA_WIDTH = "media_width";

    /**
     * The height of the media.
     */
    String MEDIA_HEIGHT = "media_height";

    /**
     * The orientation of the media in degrees.
     */
    String MEDIA_ORIENTATION = "media_orientation";

    /**
     * The size of the media in bytes.
     */
    String MEDIA_SIZE = "media_size";

    /**
     * The duration of the media.
     */
    String MEDIA_DURATION = "media_duration";

    /**
     * The type of the media.
     */
    String MEDIA_SOMC_TYPE = "media_somc_type";

    /**
     * The SOMC date taken of the media.
     */
    String MEDIA_SOMC_DATE_TAKEN = "media_somc_date_taken";

    /**
     * The user rating of the media.
     */
    String MEDIA_RATING = "media_rating";

    /**
     * Flag for hiding the media.
     */
    String MEDIA_HIDDEN = "media_hidden";
}
