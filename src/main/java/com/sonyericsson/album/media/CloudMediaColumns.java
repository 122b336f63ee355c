package com.sonyericsson.album.media;

/**
 * Cloud table columns. The shared media columns come from MediaColumns, so their names match the
 * local table.
 */
interface CloudMediaColumns extends BaseCloudMediaColumns, MediaColumns {
    /**
     * The data stream filename.
     */
    String CLOUD_DATA = "cloud_data";

    /**
     * The timestamp for when the cloud media item was added to the table.
     */
    String CLOUD_DATE_ADDED = "cloud_date_added";

    /**
     * The timestamp for when the cloud media item was inserted or was last modified.
     */
    String CLOUD_DATE_MODIFIED = "cloud_date_modified";

    /**
     * The cloud media status.
     */
    String CLOUD_MEDIA_STATUS = "cloud_media_status";
}
