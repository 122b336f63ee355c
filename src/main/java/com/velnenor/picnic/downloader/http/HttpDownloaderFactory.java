package com.velnenor.picnic.downloader.http;

import com.velnenor.picnic.datasource.Downloader;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;

/**
 * Factory for HTTP Downloaders which share a resource capable of
 * validating and caching data.
 */
public class HttpDownloaderFactory {

    /**
     * One validator is created here and passed to every downloader from create, so they all share
     * its memory and storage cache.
     */
    private final HttpValidator mValidator;
    private final boolean mOfflineMode;

    /**
     * Creates a new instance of the factory.
     * @param cacheMemoryLimit The memory cache limit passed to the validator.
     * @param cacheStorageLimit The storage cache limit passed to the validator.
     * @param cacheDomain The domain where the storage cache can be saved.
     * @param offlineMode True to use only cache and not fetch anything.
     */
    public HttpDownloaderFactory(int cacheMemoryLimit, int cacheStorageLimit,
            ImageCacheDomain cacheDomain, boolean offlineMode) {
        mOfflineMode = offlineMode;
        mValidator = new HttpValidator(cacheMemoryLimit, cacheStorageLimit,
                cacheDomain);
    }

    /**
     * Create an Http downloader.
     * @param downloadThreadAmount The number of threads used to download data simultaneously.
     * @param threadPriority The priority of the downloading threads.
     * @return an Http downloader.
     */
    public Downloader create(int downloadThreadAmount, int threadPriority) {
        // Each call builds a new thread pool. Offline mode is the same for every downloader from
        // this factory.
        return new HttpDownloader(mValidator, downloadThreadAmount, threadPriority,
                mOfflineMode);
    }
}
