package com.sonyericsson.album.amazon.picnic.downloader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.picnic.AmazonDriveCacheConfig;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.datasource.FileDataReadLock;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.metadata.ValidationKey;

import java.io.InputStream;
import java.util.Map;

/**
 * Wrapper around {@link ImageCacheDomain} which provides simplified access to
 * cached entries and stored meta data.
 */
class AmazonDriveCacheDomain {

    private final ImageCacheDomain mImageCache;
    private boolean mIsDestroyed;
    private boolean mIsOpen;
    private AmazonDriveCacheConfig mCacheConfig;

    /**
     * Creates a new {@link ImageCacheDomain} wrapper object.
     */
    AmazonDriveCacheDomain(ImageCacheDomain cache, AmazonDriveCacheConfig cacheConfig) {
        mImageCache = cache;
        mCacheConfig = cacheConfig;
    }

    /**
     * Checks if the cache index has been open. If not open, throws IllegalStateException.
     *
     * @throws IllegalStateException if cache index has not been open yet
     */
    private void ensureOpen() {
        // Safe to call from the synchronized methods, since isOpen() re-enters the same lock.
        if (!isOpen()) {
            throw new IllegalStateException("Cache index is not open."); //$NON-NLS-1$
        }
    }

    /**
     * Closes the domain and prevents it from being opened again.
     */
    public synchronized void close() {
        // Set even if the domain was never opened, so any later open() throws.
        mIsDestroyed = true;
        if (isOpen()) {
            mImageCache.close();
            mIsOpen = false;
        }
    }

    /**
     * Retrieves the cache info from the cache.
     *
     * @param cacheKey key of the image image to be retrieved
     * @return cache info meta data, or null if meta info is not found or is
     *         corrupted
     */
    @Nullable
    synchronized AmazonDriveCacheInfo getCacheInfo(@NonNull String cacheKey) {
        // Read failures are logged and reported as null, the same as a missing entry.
        ensureOpen();

        ImageDataRecord imageDataRecord;
        try {
            imageDataRecord = mImageCache.get(cacheKey);
        } catch (PicnicException pe) {
            Logger.d("Could'nt retrieve the cache info: " + cacheKey, pe); //$NON-NLS-1$
            return null;
        }

        if (imageDataRecord == null) {
            return null;
        }

        // The info comes from a pool; the caller has to recycle() it once done.
        return AmazonDriveCacheInfo.obtain(imageDataRecord.getImageRecord().getUri(), cacheKey,
                imageDataRecord.getImageRecord().getMimeType(), ValidationKey.getEtag(imageDataRecord.getMetadata()),
                imageDataRecord.getMetadata());
    }

    /**
     * Returns an InputStream for reading data for image identified by cache
     * key.
     *
     * @param cacheKey key of the image to be read
     * @return InputStream for reading specified image, or null if such not
     *         available.
     * @throws PicnicException if underlying cache throws
     */
    @Nullable
    synchronized DataReadLock getReadStream(@NonNull String cacheKey) throws PicnicException {
        ensureOpen();

        ImageDataRecord imageDataRecord = mImageCache.get(cacheKey);
        if (imageDataRecord == null) {
            return null;
        }

        try {
            // A failed last-access update is only logged; the read still goes ahead.
            mImageCache.updateLastAccess(imageDataRecord);
        } catch (PicnicException pe) {
            Logger.d("Could not update last access time: " + cacheKey, pe);
        }

        InputStream input = mImageCache.openRead(imageDataRecord);
        // Returns null, not an exception, when the entry's data cannot be opened.
        if (input == null) {
            return null;
        }

        return new FileDataReadLock(imageDataRecord.getFile(), input,
                imageDataRecord.getImageRecord().getMimeType(), imageDataRecord.getMetadata());
    }

    /**
     * Opens write lock for cache entry for specified key.
     *
     * @param cacheInfo meta data to be saved along with the stored data
     * @param syncLock metadata map the etag of the content is put into
     * @throws PicnicException error related to cache
     */
    @NonNull
    synchronized DataWriteLock getWriteStream(AmazonDriveCacheInfo cacheInfo, Map<String, String> syncLock)
            throws PicnicException {
        ensureOpen();

        // The expiry is fixed at write time from the config's current clock.
        ImageWriteValue value = new ImageWriteValue(cacheInfo.getKey(), cacheInfo.getUri());
        value.setMimeType(cacheInfo.getContentType());
        value.setExpiresAt(mCacheConfig.getExpireTimeMs());
        // The etag goes into the caller-supplied syncLock map, not into the written value.
        ValidationKey.putEtag(syncLock, cacheInfo.getHash());
        return mImageCache.write(value);
    }

    /**
     * Checks if the cache is open.
     *
     * @return true if open, false if not
     */
    public synchronized boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Opens the Cache index. The cache must be open for it to be functional.
     *
     * @throws PicnicException if cache index cannot be opened
     */
    public synchronized void open() throws PicnicException {
        // A closed domain can never be reopened.
        if (mIsDestroyed) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.SHUTDOWN_PENDING));
        }
        // Opening an already open domain does nothing.
        if (!isOpen()) {
            mImageCache.open();
            mIsOpen = true;
        }
    }
}
