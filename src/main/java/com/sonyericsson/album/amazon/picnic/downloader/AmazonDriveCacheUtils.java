package com.sonyericsson.album.amazon.picnic.downloader;

import android.text.TextUtils;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.metadata.ValidationKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Utils class for handling the caching.
 */
class AmazonDriveCacheUtils {

    /**
     * Checks if the content has not been changed since the provided metadata was set.
     *
     * @param cache the picnic cache to get the current state from
     * @param cacheKey cache key used to download the required image
     * @param currentState the provided metadata
     * @param expectedMetadata the metadata present at uri request or null.
     *
     * @return true if content has not changed, false otherwise
     */
    static boolean isContentUnchanged(AmazonDriveCacheDomain cache, String cacheKey, AmazonDriveCacheInfo currentState,
            Map<String, String> expectedMetadata) {
        // With expected metadata present, only its etag is compared and the cache is never
        // consulted.
        if (expectedMetadata != null) {
            String expectedHash = ValidationKey.getEtag(expectedMetadata);
            // TextUtils.equals treats two nulls as equal, so a missing hash on both sides counts
            // as unchanged.
            return TextUtils.equals(currentState.getHash(), expectedHash);
        }
        AmazonDriveCacheInfo cacheInfo = null;

        try {
            // Throws if the domain has been closed, which makes the result false.
            cache.open();

            cacheInfo = cache.getCacheInfo(cacheKey);
            // A missing cache entry counts as changed.
            return cacheInfo != null && TextUtils.equals(currentState.getHash(), cacheInfo.getHash());
        } catch (PicnicException pe) {
            return false;
        } finally {
            // The pooled info is returned to the pool on every path, after the result has been
            // computed.
            if (cacheInfo != null) {
                cacheInfo.recycle();
            }
        }
    }

    /**
     * Creates a new or retrieves an existing instance from an pool stored cache info.
     *
     * @param uri uri of the content
     * @param cacheUri the cache key
     * @param contentType the content mime type
     * @param hash the etag
     * @return an instance of the {@link AmazonDriveCacheInfo}.
     */
    static AmazonDriveCacheInfo obtain(String uri, String cacheUri, String contentType, String hash) {
        // A fresh map on each call, holding only the etag.
        Map<String, String> metadata = new HashMap<>();
        ValidationKey.putEtag(metadata, hash);
        // The argument order is uri first, then cacheUri as the cache key.
        return AmazonDriveCacheInfo.obtain(uri, cacheUri, contentType, hash, metadata);
    }
}
