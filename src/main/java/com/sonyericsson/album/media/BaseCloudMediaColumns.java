package com.sonyericsson.album.media;

/**
 * Defines media column names common for the service with cloud related data.
 */
interface BaseCloudMediaColumns {
    /**
     * The database ID in the provider.
     */
    String CLOUD_MEDIA_ID = "cloud_media_id";
}
