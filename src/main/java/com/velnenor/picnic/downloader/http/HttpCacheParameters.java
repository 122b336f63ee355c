package com.velnenor.picnic.downloader.http;

import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.ObjectPool;

import java.util.Map;

/**
 * Class used to return parameters about a cached image.
 * This class makes use of objects pooling in an attempt to
 * minimise any performance overhead from its use.
 */
final class HttpCacheParameters {

    /** The number of HttpCacheParameters objects that will be kept for later use. */
    private static final int MAX_OBJECTS_IN_POOL = 50;

    /** The pool container for {@link HttpCacheParameters} objects. */
    private static final ObjectPool<HttpCacheParameters> sFreeStack = new AmountLimitedObjectPool<HttpCacheParameters>(
            new ObjectPool.Factory<HttpCacheParameters>() {
                @Override
                public HttpCacheParameters create() {
                    return new HttpCacheParameters();
                }
            }, MAX_OBJECTS_IN_POOL);

    /**
     * These fields are set only through init, which overwrites all five, so values from a previous
     * owner never reach the next one.
     */
    private String mEtag = null;
    private String mLastModified = null;
    private long mExpiryTime = 0;
    private String mContentType;
    private Map<String, String> mMetadata;

    /**
     * Creates an empty object.
     * To get an object an owner must call the obtain method.
     */
    private HttpCacheParameters() {

    }

    /**
     * Obtains a set of parameters handler from the pool,
     * and initializes the object for use by a client.
     * @param etag eTag from the http response. Can be null.
     * @param lastModified timestamp from the http response. Can be null.
     * @param expiryTime the time that this resource should no longer be used.
     * @param contentType The MIME type as sent by the servers HTTP response.
     * @param metaData A key-value mapping of the HTTP response header fields.
     * @return an initialized HttpCacheParameters object available from a pool.
     */
    public static HttpCacheParameters obtain(String etag, String lastModified,
            long expiryTime, String contentType, Map<String, String> metaData) {
        // The pool may be empty. obtain then falls back to a new instance, so callers always get a
        // non-null object.
        HttpCacheParameters object = sFreeStack.get();

        if (object == null) {
            object = new HttpCacheParameters();
        }

        object.init(etag, lastModified, expiryTime, contentType, metaData);

        return object;
    }

    /**
     * Checks whether a content is unchanged in the origin.
     *
     * The check is made using either etag or last-modified.
     * The etag and last-modified are expected to be equal to what
     * was used when the image was first cached.
     *
     * The etag is used preferably over the last-modified.
     *
     * @param validation The container containing values to check.
     * @return True if the content is unchanged.
     */
    public boolean isContentUnchanged(HttpCacheParameters validation) {
        // Without a validation set, the content is treated as changed.
        if (validation == null) {
            return false;
        }
        // The etag decides only when both sides have one. Otherwise Last-Modified is compared, and
        // if neither pair is present the result is false. Comparison ignores case.
        if (mEtag != null && validation.mEtag != null) {
            return mEtag.equalsIgnoreCase(validation.mEtag);
        } else if (mLastModified != null && validation.mLastModified != null) {
            return mLastModified.equalsIgnoreCase(validation.mLastModified);
        } else {
            return false;
        }
    }

    /**
     * Checks whether the content is unchanged in the origin.
     *
     * The etag is used if present. Otherwise, it will check the last modified.
     *
     * @param cachedETag The etag used to check against the cache.
     * @param cachedLastModified The last modified used to check against the cache.
     * @return True if the content is unchanged.
     */
    public boolean isContentUnchanged(String cachedETag, String cachedLastModified) {
        // Same rules against stored strings. For example, etag "ABC" against stored "abc" counts
        // as unchanged, while a null etag on either side falls back to Last-Modified.
        if (mEtag != null && cachedETag != null) {
            return mEtag.equalsIgnoreCase(cachedETag);
        } else if (mLastModified != null && cachedLastModified != null) {
            return mLastModified.equalsIgnoreCase(cachedLastModified);
        } else {
            return false;
        }
    }

    /**
     * Returns the ETag value
     * @return The etag value. Can be null.
     */
    public String getEtag() {
        return mEtag;
    }

    /**
     * Returns the Last-Modified value.
     * @return The Last-Modified value. Can be null.
     */
    public String getLastModified() {
        return mLastModified;
    }

    /**
     * @return The MIME type as sent by the servers HTTP response.
     */
    public String getContentType() {
        return mContentType;
    }

    /**
     * Gets the expiry time for this resource.
     * @return The expiry time.
     */
    public long getExpiryTime() {
        return mExpiryTime;
    }

    /**
     * Get a set of HTTP headers.
     * @return A key-value mapping of the HTTP response header fields.
     */
    public Map<String, String> getMetadata() {
        return mMetadata;
    }

    /**
     * Free the object, cleaning its attributes and returning it to the pool.
     */
    public void recycle() {
        // After recycle the object belongs to the pool. The caller must drop its reference, since
        // obtain may re-init it and hand it to another owner.
        deinit();
        sFreeStack.recycle(this);
    }

    @Override
    public String toString() {
        return "HttpCacheParameters:" + "\n   Etag: " + mEtag + "\n   LastModified: "
            + mLastModified + "\n   ExpireTime: " + mExpiryTime;
    }

    /**
     * Removes any state before returning the parameter object to the pool.
     */
    private void deinit() {
        // Clears references before pooling, so a pooled object does not keep a header map alive.
        mEtag = null;
        mLastModified = null;
        mExpiryTime = 0;
        mMetadata = null;
    }

    /**
     * Initializes the object for use.
     * @param etag The ETag value returned by the Http response or null.
     * @param lastModified the Last-Modified value returned by the http response or null.
     * @param expiryTime The time when the object should be invalidated.
     * @param contentType The MIME type as sent by the servers HTTP response.
     * @param metaData A key-value mapping of the HTTP headers.
     */
    private void init(String etag, String lastModified, long expiryTime, String contentType,
            Map<String, String> metaData) {
        mEtag = etag;
        mLastModified = lastModified;
        mExpiryTime = expiryTime;
        mContentType = contentType;
        mMetadata = metaData;
    }
}
