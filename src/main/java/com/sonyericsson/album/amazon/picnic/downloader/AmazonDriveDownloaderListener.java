package com.sonyericsson.album.amazon.picnic.downloader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;

/**
 * A callback listener for notification of completion of asynchronous downloads and
 * exchange of the cached returned data.
 */
public interface AmazonDriveDownloaderListener {

    /**
     * Notification of a successfully downloaded data.
     *
     * @param uri the downloaded data uri
     * @param cacheKey the cache key used for storing the downloaded data
     * @param cacheStream the cache data stream to read from or null
     */
    void onCompleted(@NonNull String uri, @NonNull String cacheKey,
                     @Nullable DataReadLock cacheStream);

    /**
     * Notification of a failed download.
     * @param uri the downloaded data uri
     * @param cacheKey the cache key used for storing the downloaded data
     * @param exception the exception
     */
    void onFailed(@NonNull String uri, @NonNull String cacheKey,
                  @NonNull PicnicException exception);
}
