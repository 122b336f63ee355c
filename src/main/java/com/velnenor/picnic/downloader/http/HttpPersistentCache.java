package com.velnenor.picnic.downloader.http;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.datasource.FileDataReadLock;
import com.velnenor.picnic.datasource.InputStreamDataReadLock;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.Cancellation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to validate and download on a HTTP layer.
 * Stores downloaded data together with the validation information defined by HTTP
 * (ETag, Last-Modified and expiry time).
 * Uses an image cache domain to cache internally.
 */
class HttpPersistentCache {
    /**
     * Lifecycle flags, guarded by this. mIsDestroyed is terminal: once close() sets it,
     * verifyOpen() throws and never reopens the cache.
     */
    private final ImageCacheDomain mImageCache;
    private boolean mIsOpen;
    private boolean mIsDestroyed;

    /**
     * Constructor.
     * @param imageCache Underlying image cache.
     */
    public HttpPersistentCache(ImageCacheDomain imageCache) {
        mImageCache = imageCache;
    }

    /**
     * Verifies that the cache is open, throwing an exception if it has been closed and
     * otherwise opening it if it isn't already.
     * @throws PicnicException
     */
    public synchronized void verifyOpen() throws PicnicException {
        if (mIsDestroyed) {
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.SHUTDOWN_PENDING));
        }
        // Idempotent: the underlying cache is opened only on the first call after construction.
        openCache();
    }

    /**
     * Close the entire server index.
     * After close has been called, the cache is considered destroyed and
     * cannot be opened again.
     */
    public synchronized void close() {
        if (isOpen()) {
            mImageCache.close();
            mIsOpen = false;
        }

        // Set even when the cache was never opened, so a later verifyOpen() still fails with
        // SHUTDOWN_PENDING.
        mIsDestroyed = true;
    }

    /**
     * Determine if the cache is open or closed.
     * @return True if open, false if closed.
     */
    public synchronized boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Returns info about an item in cache. No actual file data is read.
     * @param url Url to check for update.
     * @return Validation information, or null if not found or failed.
     */
    public synchronized HttpCacheParameters getValidationInfo(final String url) {
        // A closed cache throws IllegalStateException here, not SHUTDOWN_PENDING, even after
        // close().
        if (!isOpen()) {
            throw new IllegalStateException("Cache index is not open.");
        }

        // Stays null both when the url has no entry and when the lookup throws PicnicException, so
        // callers cannot tell the two apart.
        HttpCacheParameters result = null;
        try {
            ImageDataRecord imageDataRecord = mImageCache.get(url);
            if (imageDataRecord != null) {
                result = extract(imageDataRecord);
            }
        } catch (PicnicException e) {
            // OK
        }

        return result;
    }

    private HttpCacheParameters extract(ImageDataRecord imageDataRecord) {
        String eTag = ValidationKey.getEtag(imageDataRecord.getMetadata());
        String lastModified = ValidationKey.getLastModified(imageDataRecord.getMetadata());
        // Expiry comes from the record's own field, not the metadata, because fillIn stores a 0
        // expiry there but a null one in the metadata.
        Long expiryDate = imageDataRecord.getExpiresAt();
        String mimeType = imageDataRecord.getImageRecord().getMimeType();
        return HttpCacheParameters.obtain(eTag, lastModified, expiryDate, mimeType,
                imageDataRecord.getMetadata());
    }

    /**
     * Writes HTTP validators into metadata and value. An expiry time of 0 means "none": the
     * metadata gets null, while setExpiresAt still receives 0.
     */
    private void fillIn(ImageWriteValue value, HttpCacheParameters params,
                        Map<String, String> metadata) {
        ValidationKey.putEtag(metadata, params.getEtag());
        ValidationKey.putLastModified(metadata, params.getLastModified());
        long expiresTime = params.getExpiryTime();
        ValidationKey.putExpiryTime(metadata, expiresTime == 0 ? null : expiresTime);
        value.setExpiresAt(params.getExpiryTime());
        value.setMimeType(params.getContentType());
    }

    /**
     * Downloads the data into memory.
     *
     * @param url The Url to download from.
     *
     * @param key Key used for the cache entry.
     *
     * @param httpCacheParameters Cache parameters sent with the request.
     *
     * @param connection Connection that is connected to the server, from which the data will be
     *                   downloaded.
     *
     * @param cancel Cancellation interface for detecting and canceling this operation.
     *
     * @return A DataReadLock object which provides access to the downloaded data as a stream.
     *
     * @throws PicnicException
     */
    public DataReadLock downloadToMemory(final String url,
                                         final String key,
                                         HttpCacheParameters httpCacheParameters,
                                         HttpURLConnection connection,
                                         Cancellation cancel) throws PicnicException {
        // Nothing is written to the cache and no lock is taken; the whole body is held in memory,
        // and toByteArray makes a second full copy.
        ImageWriteValue imageWriteValue = new ImageWriteValue(url, key);
        HashMap<String, String> metadataBuilder = new HashMap<String, String>();
        fillIn(imageWriteValue, httpCacheParameters, metadataBuilder);

        ByteArrayOutputStream cacheOutput = new ByteArrayOutputStream();
        // Read the connection data into the buffer.
        try {
            copyStream(connection.getInputStream(), cacheOutput, cancel);
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Downloading data.", e));
        }

        ByteArrayInputStream cacheInput =
                new ByteArrayInputStream(cacheOutput.toByteArray());

        return new InputStreamDataReadLock(cacheInput, imageWriteValue.getMimeType(),
                metadataBuilder);
    }

    /**
     * Stores information from server in cache. This call rebuilds existing values when updating
     * information of a entry.
     *
     * @param url The Url to store data to.
     *
     * @param key Key used for the cache entry.
     *
     * @param httpCacheParameters Cache parameters sent with the request.
     *
     * @param connection Connection that is connected to the server, from which the data will be
     *                   downloaded.
     *
     * @param cancel Cancellation interface for detecting and canceling this operation.
     *
     * @return A DataReadLock object which provides access to the downloaded data as a stream,
     *         or null if the written data could not be opened for reading.
     *
     * @throws PicnicException If the cache has been shut down or the download failed.
     */
    public DataReadLock putValidationInfo(final String url,
                                          final String key,
                                          HttpCacheParameters httpCacheParameters,
                                          HttpURLConnection connection,
                                          Cancellation cancel) throws PicnicException {
        // Only the open check needs the lock. The download below runs unsynchronized, so one slow
        // transfer does not block other cache calls.
        synchronized (this) {
            if (!isOpen()) {
                if (mIsDestroyed) {
                    throw new PicnicException(new ErrorInfo(
                            ErrorInfo.ErrorTypes.SHUTDOWN_PENDING));
                } else {
                    throw new IllegalStateException("Cache index is not open.");
                }
            }
            // Each call opens the underlying cache and the outer finally closes it, so every open
            // here is paired with a close on all exit paths.
            mImageCache.open();
        }

        try {
            ImageWriteValue imageWriteValue = new ImageWriteValue(url, key);
            HashMap<String, String> metadataBuilder = new HashMap<String, String>();
            fillIn(imageWriteValue, httpCacheParameters, metadataBuilder);
            DataWriteLock dwl;
            try {
                dwl = mImageCache.write(imageWriteValue);
            } catch (PicnicException e) {
                // If no write lock can be taken, the body is still returned, from memory, but no
                // cache entry is created. The outer finally still closes the cache.
                return downloadToMemory(url, key, httpCacheParameters, connection, cancel);
            }

            CachedImage commitedValue = null;
            InputStream input = null;
            boolean committed = false;
            try {
                try {
                    // Copy to cache.
                    copyStream(connection.getInputStream(), dwl.getOutput(), cancel);
                    dwl.getOutput().flush();

                    String outputFile = dwl.getOutputFile();

                    // Get an InputStream which can read from the temporary cache file.
                    if (outputFile != null) {
                        try {
                            // Opened before commit, so the written data can still be returned even
                            // if the commit then fails.
                            input = PicnicIO.openRead(outputFile);
                        } catch (IOException e) {
                            // File was not accessible.
                            input = null;
                        }
                    }

                    // Commit the write lock. This will move temp file into permanent storage.
                    commitedValue = dwl.commit(metadataBuilder);
                    committed = true;
                } catch (IOException e) {
                    throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                                                            "Downloading data.", e));
                }
            } catch (PicnicException ex) {
                // A failure is swallowed only if input was already opened, which means the full
                // copy finished. The caller then gets the data without a cache entry.
                if (input == null) {
                    throw ex;
                }
            } finally {
                // Abort the cache operation unless the write lock was committed.
                if (!committed && dwl != null) {
                    // Runs on every uncommitted path, including a swallowed commit failure, so
                    // temporary data is never left behind by this method.
                    dwl.abort();
                }
            }

            // Set pointers to shared data.
            String mimeType = null;
            String outputFile = null;
            Map<String, String> outputMetadata = null;
            // Null when the commit failed; mime type and metadata are then passed on as null.
            if (commitedValue != null) {
                mimeType = commitedValue.getImageRecord().getMimeType();
                outputMetadata = commitedValue.getMetadata();
            }

            // Check for cancellation before returning what we have.
            if (cancel != null) {
                // Checked after commit: a cancel here leaves the new entry in the cache but throws
                // instead of returning it.
                boolean cancelled = true;
                try {
                    cancel.throwIfCancelled();
                    cancelled = false;
                } finally {
                    if (cancelled && input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            // Ignore close failure.
                        }
                    }
                }
            }

            if (commitedValue != null) {
                outputFile = commitedValue.getFile();
            }

            // Return the output file that we wrote to cache, where the metadata is stored also.
            DataReadLock returnToCaller = null;
            // Returns null when the written file could not be opened, even if the entry was
            // committed.
            if (input != null) {
                if (outputFile != null) {
                    // Read from the committed cache file.
                    returnToCaller = new FileDataReadLock(outputFile, input, mimeType,
                                                          outputMetadata);
                } else {
                    // Read from the stream opened on the written file.
                    returnToCaller = new InputStreamDataReadLock(input, mimeType, outputMetadata);
                }
            }

            return returnToCaller;
        } finally {
            mImageCache.close();
        }
    }

    /**
     * Copy data from an input stream into an output stream. This is implemented as part of the
     * HttpPersistentCache class since it is used by several methods in this class.
     */
    private static int copyStream(InputStream from, OutputStream to, Cancellation cancel)
            throws PicnicException, IOException {
        // 1024-byte chunks; a 2500-byte body takes three reads (1024, 1024, 452).
        byte[] buffer = new byte[1024];
        int totalBytesRead = 0;
        int bytesRead;

        // Throw an exception if cancelled before the first read.
        if (cancel != null) {
            cancel.throwIfCancelled();
        }

        while ((bytesRead = from.read(buffer)) != -1) {
            // Throw an exception if cancelled before each write.
            if (cancel != null) {
                // Checked after each read but before the write, so at most one read chunk is
                // discarded on cancel.
                cancel.throwIfCancelled();
            }

            to.write(buffer, 0, bytesRead);
            totalBytesRead += bytesRead;
        }

        // One final check for cancellation to get out of the function.
        if (cancel != null) {
            // Catches a cancel raised during the last read, which ended the loop without another
            // check.
            cancel.throwIfCancelled();
        }

        return totalBytesRead;
    }

    /**
     * Retrieves a stream from the cache for the specified URL.
     * @param url Url to get stream from.
     * @return A DataReadLock pointing to the cache stream, or null if no entry was found in cache
     * that corresponds to the specified URL.
     * @throws PicnicException If the cache lookup failed.
     */
    public synchronized DataReadLock getInputStream(final String url) throws PicnicException {
        if (!isOpen()) {
            throw new IllegalStateException("Cache index is not open.");
        }
        ImageDataRecord image = mImageCache.get(url);
        if (image != null) {
            // Update last access time.
            try {
                // A failed access-time update does not prevent reading the entry.
                mImageCache.updateLastAccess(image);
            } catch (PicnicException e) {
                // OK
            }

            // A null stream is reported the same way as a missing entry: null is returned.
            InputStream input = mImageCache.openRead(image);
            if (input != null) {
                return new FileDataReadLock(image.getFile(),
                        input, image.getImageRecord().getMimeType(), image.getMetadata());
            }
        }
        return null;
    }

    /**
     * Remove all entries.
     * @throws PicnicException
     */
    public synchronized void purge() throws PicnicException {
        // Unlike the getters, purge and invalidate do not check the open state.
        mImageCache.purge();
    }

    /**
     * Removes a cache entry.
     * @param url Url to invalidate.
     * @throws PicnicException
     */
    public synchronized void invalidate(final String url) throws PicnicException {
        mImageCache.remove(url);
    }

    /**
     * Caller must hold the lock on this; only verifyOpen() calls it.
     */
    private void openCache() throws PicnicException {
        if (!isOpen()) {
            mImageCache.open();
            mIsOpen = true;
        }
    }
}
