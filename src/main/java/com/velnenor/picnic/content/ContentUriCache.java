/*
 * Reads Android content URIs through an ImageCacheDomain disk cache. openUri opens the cache
 * lazily and serves an unexpired cached record if there is one; otherwise it copies the content
 * into a new cache entry, commits it and reads it back. Without a cache domain, or after an
 * IOException on the cached path, it reads straight from the resolver. Expiry times are absolute
 * epoch seconds, and -1 means never.
 */
package com.velnenor.picnic.content;

import android.content.ContentResolver;
import android.net.Uri;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.datasource.FileDataReadLock;
import com.velnenor.picnic.datasource.InputStreamDataReadLock;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.nativeio.PicnicIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentUriCache implements CachedContentResolver {
    /**
     * When this is the configured expiry, it is stored as the entry's expiry and isExpired treats
     * it as never expiring.
     */
    public static final int INFINITE_EXPIRY_TIME = -1;

    private static final int BUFFER_SIZE = 16 * 1024;

    private final ContentResolver mResolver;
    private final ImageCacheDomain mCache;
    private final int mExpiryTimeSeconds;

    /**
     * open sets this and close clears it, both under the instance lock; openUri reads it without
     * the lock to choose between a cached and a direct read.
     */
    private boolean mCacheIsOpen;

    public ContentUriCache(final ContentResolver resolver, final int expiryTimeSeconds,
            final ImageCacheDomain cache) {
        mResolver = resolver;
        mExpiryTimeSeconds = expiryTimeSeconds;
        mCache = cache;
    }

    @Override
    public DataReadLock openUri(final String uri, String cacheKey) throws PicnicException {
        // Without an explicit key, the URI's hashCode is used, so two URIs with equal hash codes
        // share one cache entry.
        if (cacheKey == null) {
            cacheKey = Integer.toString(uri.hashCode());
        }

        DataReadLock result = null;
        this.open();
        final Uri contentUri = Uri.parse(uri);

        if (!mCacheIsOpen) {
            return openWithoutCache(contentUri);
        } else {
            boolean hasError = false;

            try {
                // The lookup, expiry check and access update run under the same lock that
                // commitAndRead, open and close take.
                synchronized (this) {
                    ImageDataRecord dataRecord = mCache.get(cacheKey);

                    if (dataRecord != null) {
                        Long expiresAt = dataRecord.getExpiresAt();
                        // A record with no expiry time never counts as expired. With expiresAt 100
                        // and the clock at 101 seconds, the record is skipped and rewritten below.
                        boolean markedForRemoval = expiresAt != null && isExpired(expiresAt);

                        if (!markedForRemoval) {
                            InputStream source = mCache.openRead(dataRecord);

                            if (source != null) {
                                mCache.updateLastAccess(dataRecord);
                                String file = dataRecord.getFile();
                                result = new FileDataReadLock(file, source, dataRecord.getImageRecord()
                                        .getMimeType(), dataRecord.getMetadata());
                            }
                        }
                    }

                }

                // On a cache miss, or when the record is expired or unreadable, a write handle for
                // the key is opened, the content is copied into it, and it is then committed and
                // reopened for reading.
                if (result == null) {
                    ImageWriteValue writeData = new ImageWriteValue(cacheKey, uri);
                    writeData.setExpiresAt(getItemExpiryTime());
                    DataWriteLock writeDataHandle = mCache.write(writeData);
                    InputStream input = null;

                    try {
                        input = mResolver.openInputStream(contentUri);
                        // If openInputStream returns null, the handle stays set and is aborted,
                        // and the exception below reports the failure.
                        if (input != null) {
                            copyStreams(input, writeDataHandle.getOutput());
                            result = commitAndRead(cacheKey, writeDataHandle);
                            // Clearing the handle marks it as committed, so the finally block does
                            // not abort it.
                            writeDataHandle = null;
                        }
                    } finally {
                        try {
                            if (input != null) {
                                input.close();
                            }
                        } finally {
                            // Discard the partially written entry even if closing the input failed.
                            if (writeDataHandle != null) {
                                writeDataHandle.abort();
                            }
                        }
                    }
                }

                if (result == null) {
                    throw new PicnicException(new ErrorInfo(
                            ErrorInfo.ErrorTypes.IO_ERROR, "Could not retrieve content."));
                }
            } catch (IOException e) {
                // An IOException from the cache or the copy falls back to a direct read; a
                // PicnicException propagates to the caller.
                hasError = true;
            }

            if (hasError) {
                result = openWithoutCache(contentUri);
            }

            return result;
        }
    }

    /**
     * Reads straight from the resolver with no mime type or metadata, and wraps an IOException as
     * an IO_ERROR PicnicException.
     */
    private DataReadLock openWithoutCache(final Uri contentUri) throws PicnicException {
        try {
            return new InputStreamDataReadLock(mResolver.openInputStream(contentUri), null, null);
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Opening content.", e));
        }
    }

    /**
     * Tries to open the written file before committing; if that fails, it opens the record through
     * the cache after the commit. Returns null if the record cannot be found after the commit.
     */
    private synchronized DataReadLock commitAndRead(final String cacheKey, final DataWriteLock writeDataHandle)
            throws PicnicException {
        // Note: This may not prevent multiple threads writing the same content to
        // the cache and such, but it should indeed prevent the occurence of having
        // multiple instances of the same resource being committed at the same time.

        DataReadLock result = null;
        InputStream input = null;

        if (writeDataHandle.getOutputFile() != null) {
            try {
                input = PicnicIO.openRead(writeDataHandle.getOutputFile());
            } catch (IOException e) {
                input = null;
            }
        }

        try {
            writeDataHandle.commit(null);

            final ImageDataRecord dataRecord = mCache.get(cacheKey);

            if (dataRecord != null) {
                if (input == null) {
                    input = mCache.openRead(dataRecord);
                }
                result = new FileDataReadLock(dataRecord.getFile(), input, dataRecord.getImageRecord().getMimeType(),
                        dataRecord.getMetadata());
            }
        } finally {
            // A stream that was not handed to a read lock is closed here.
            if (result == null && input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Nothing more to do; the stream is no longer used.
                }
            }
        }

        return result;
    }

    private long getItemExpiryTime() {
        if (mExpiryTimeSeconds == INFINITE_EXPIRY_TIME) {
            return INFINITE_EXPIRY_TIME;
        }
        // With a 3600-second setting at time 1,000,000 s, the entry expires at 1,003,600.
        return System.currentTimeMillis() / 1000 + mExpiryTimeSeconds;
    }

    @Override
    public boolean isExpired(final String uri, final String itemIdentifier, final long expiresAt) {
        // The URI itself does not dictate whether a resource is expired or not
        // in the case of a content URI, it only depends on the item expiry time
        // with the latest download (/item record in the disk cache).
        return isExpired(expiresAt);
    }

    private boolean isExpired(final long expiresAt) {
        if (expiresAt == INFINITE_EXPIRY_TIME) {
            return false;
        }
        // The comparison is strictly greater than, so an entry with expiresAt 1,003,600 is still
        // valid during that exact second.
        return System.currentTimeMillis() / 1000 > expiresAt;
    }

    @Override
    public synchronized void close() {
        if (mCache != null) {
            mCache.close();
            mCacheIsOpen = false;
        }
    }

    private synchronized void open() throws PicnicException {
        // A second call while the cache is open does nothing. If mCache.open throws, the flag
        // stays false and the exception reaches the caller.
        if (!mCacheIsOpen && mCache != null) {
            mCache.open();
            mCacheIsOpen = true;
        }
    }

    private void copyStreams(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int readBytes;

        // Copies until read reports end of stream; the output is not closed here.
        while ((readBytes = input.read(buffer)) > 0) {
            output.write(buffer, 0, readBytes);
        }
    }
}
