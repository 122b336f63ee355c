package com.sonyericsson.album.amazon.provider;

import com.sonyericsson.album.media.BaseLocalMediaColumns;

/**
 * LOCAL_ID here maps to the column "local_id", while UploadQueueColumns.LOCAL_ID maps to "id".
 */
public interface UploadBlackListColumns extends BaseLocalMediaColumns {
    /**
     * Id for the item in upload queue
     */
    String LOCAL_ID = "local_id";

    /**
     * Id for the item in local medias
     */
    String LOCAL_MEDIAS_ID = "local_medias_id";
}
