package com.sonyericsson.album.common.download.provider;

import android.provider.BaseColumns;

/**
 * Column definitions for download content provider.
 */
public interface ReservedDownloadContentInfoColumns extends BaseColumns {


    /**
     * Download enqueue ID from down loader service.
     */
    public static final String ENQUEUE_ID = "enqueue_id";

    /**
     * Content identifier.
     */
    public static final String ENQUEUE_IDENTIFIER = "enqueue_identifier";

    /**
     * Content file name.
     */
    public static final String FILE_NAME = "file_name";

    /**
     * Date taken.
     */
    public static final String DATE_TAKEN = "date_taken";

    /**
     * Date modified.
     */
    public static final String DATE_MODIFIED = "date_modified";

    /**
     * Preferred rotation.
     */
    public static final String ROTATION = "rotation";

    /**
     * Content rating.
     */
    public static final String RATING = "rating";
}
