package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.content.CachedContentResolver;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.ReadLockInputStream;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.metadata.ValidationKey;
import com.velnenor.picnic.util.Cancellation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Implements {@link SourceDataReader} for content:// URIs, reading through a
 * {@link CachedContentResolver}.
 */
class ContentSourceDataReader implements SourceDataReader {

    private final CachedContentResolver mContentResolver;

    /**
     * Creates a reader.
     *
     * @param contentResolver the resolver that opens the URIs.
     */
    public ContentSourceDataReader(CachedContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    @Override
    public DataReadLock read(String uri, String cacheKey, Cancellation cancellation,
            RequestParameterList parameters) throws IOException, PicnicException {
        if (cancellation != null) {
            cancellation.throwIfCancelled();
        }
        return mContentResolver.openUri(uri, cacheKey);
    }

    @Override
    public InputStream getSourceStream(String uri, String cacheKey,
            RequestParameterList parameters) throws PicnicException {
        DataReadLock lock = mContentResolver.openUri(uri, cacheKey);
        InputStream input = lock.getInput();
        if (input == null) {
            lock.close();
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Could not open " + uri));
        }
        // Closing the returned stream releases the lock, which owns the stream.
        return new ReadLockInputStream(lock, input);
    }

    /**
     * A cached copy stays valid until the resolver says it has expired, judged by the expiry time
     * (epoch seconds) stored with the cached copy; without one the copy never expires by time and
     * the resolver decides from the URI alone.
     */
    @Override
    public int validateSourceData(String uri, String cacheKey, Map<String, String> metadata,
            SourceDataUpdateListener listener, Cancellation cancellation,
            RequestParameterList parameters) {
        Long storedExpiry = ValidationKey.getExpiryTime(metadata);
        long expiresAt = storedExpiry != null ? storedExpiry : -1;
        if (mContentResolver.isExpired(uri, cacheKey, expiresAt)) {
            return INVALID;
        }
        return VALID;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean supportsDrm() {
        return false;
    }

    @Override
    public boolean supportsPath(String uri) {
        return uri.startsWith("content://");
    }

    @Override
    public void close() {
        mContentResolver.close();
    }
}
