package com.sonyericsson.album.media;

/**
 * This interface does not extend LocalMediaColumns, so it redeclares the local columns it needs.
 * Their values must stay equal to the LocalMediaColumns values, or the same column gets two names.
 * The MEDIA_STATUS values below are the literal strings stored in that column.
 */
interface MediaFilesColumns extends BaseLocalMediaColumns, BaseCloudMediaColumns, MediaColumns {
    /**
     * The data stream filename
     */
    String LOCAL_DATA = "local_data";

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

    /**
     * The column indicating the status of the file.
     *
     * It can have the following values:
     * {@link #MEDIA_STATUS_CLOUD_ONLY}, {@link #MEDIA_STATUS_LOCAL_ONLY},
     * {@link #MEDIA_STATUS_LOCAL_UPDATED}, {@link #MEDIA_STATUS_BACKED_UP}
     * and {@link #MEDIA_STATUS_NOT_BACKED_UP}.
     */
    String MEDIA_STATUS = "media_status";

    /**
     * This file is backed up to cloud.
     */
    String MEDIA_STATUS_BACKED_UP = "backed_up";

    /**
     * This file is not backed up to cloud.
     */
    String MEDIA_STATUS_NOT_BACKED_UP = "not_backed_up";

    /**
     * This file is present in cloud storage only. The local file is not present on this device.
     */
    String MEDIA_STATUS_CLOUD_ONLY = "cloud_only";

    /**
     * This file is present on local storage only and not in cloud storage.
     */
    String MEDIA_STATUS_LOCAL_ONLY = "local_only";

    /**
     * This file is backed up but has been modified on local storage.
     */
    String MEDIA_STATUS_LOCAL_UPDATED = "local_updated";
}
