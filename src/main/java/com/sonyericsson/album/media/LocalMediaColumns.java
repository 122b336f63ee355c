package com.sonyericsson.album.media;

/**
 * Local table columns. The shared media columns come from MediaColumns, so their names match the
 * cloud table.
 */
interface LocalMediaColumns extends BaseLocalMediaColumns, MediaColumns {
    /**
     * The data stream filename
     */
    String LOCAL_DATA = "local_data";

    /**
     * The date & time when the local media file was added to the media files.
     */
    String LOCAL_DATE_ADDED = "local_date_added";

    /**
     * Unique identifier for the local media file.
     */
    String LOCAL_ID = "local_id";

    /**
     * The storage ID of the local media file.
     *
     * @deprecated
     */
    @Deprecated
    String LOCAL_STORAGE_ID = "local_storage_id";
}
