package com.sonyericsson.album.media;

/**
 * Defines media column names common for the service.
 */
public interface BaseLocalMediaColumns {
    /**
     * The database ID in the provider.
     */
    String LOCAL_MEDIA_ID = "local_media_id";
}
