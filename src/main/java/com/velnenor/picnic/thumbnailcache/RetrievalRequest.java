package com.velnenor.picnic.thumbnailcache;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.RequestParameterList;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.util.ObjectPool;

import java.util.Map;

/**
 * Wraps a request and all the information produced while it is processed.
 */
class RetrievalRequest {
    /**
     * 0 is not one of these constants. It means "unset", both in a new object and after recycle.
     */
    public static final int SOURCE_INVALID = -1;

    public static final int SOURCE_CACHE_MATCH = 1;
    public static final int SOURCE_ORIGINAL = 2;
    public static final int SOURCE_CACHE_MISMATCH = 3;

    /** The worker thread failed. */
    public static final int STATUS_FAILED = -1;
    /** Everything is ok in the worker thread. */
    public static final int STATUS_OK = 0;
    /** No further work is needed. */
    public static final int STATUS_NOT_NECESSARY = 1;

    /** The object pool to return the object to if this object was created as a pooled object. */
    private final ObjectPool<RetrievalRequest> mPool;

    /** The request path or the source of the image. */
    private String mRequestPath;
    /** The request cache key. */
    private String mRequestCacheKey;
    /** The request object supplied by the caller. */
    private Object mRequestObj;
    /** Mime type of the source. */
    private String mRequestMimeType;
    /** Rotation. */
    private int mRequestRotation = ImageCache.ROTATION_AUTO;
    /** The DRM status of the source. */
    private int mRequestDrmStatus = ImageCache.DRM_UNKNOWN;
    /** Config of the request. */
    private ImageRequestConfig mRequestConfig;
    /** Request unique ID. */
    private long mRequestId = -1;
    /** To know if this request is an prefetch request or not. */
    private boolean mPrefetch;
    /** The cache domain id. */
    private int mDomainId = 0;
    /** The listener that should be notified when this image has been created, may be null. */
    private ImageCache.ImageListener mRequestListener;
    /** The reader used to fetch the source data. */
    private SourceDataReader mRequestReader;
    /** Status of the worker thread. */
    private int mResultStatus;
    /** Where the result came from. */
    private int mResultSourceType;
    /** Metadata for validation. */
    private Map<String, String> mResultSourceMetadata;
    /** The resulting image. */
    private DecodedImageImpl mResultData;
    /** Error info if present. */
    private ErrorInfo mError;
    /** Request parameters. */
    private RequestParameterList mRequestParameters;

    /**
     * The pool may be null. Then recycle only clears the fields.
     */
    public RetrievalRequest(ObjectPool<RetrievalRequest> pool) {
        mPool = pool;
    }

    /**
     * Returns the source type of the result, one of the SOURCE_ constants or 0 if unset.
     *
     * @return the source type of the result.
     */
    public synchronized int getResultSourceType() {
        return mResultSourceType;
    }

    /**
     * Accepts SOURCE_INVALID and the three SOURCE_ constants. Anything else, including 0, throws,
     * so "unset" can never be set explicitly.
     */
    public synchronized void setResultSourceType(int resultSourceType) {
        if (resultSourceType != SOURCE_INVALID) {
            switch (resultSourceType) {
            case SOURCE_CACHE_MATCH:
            case SOURCE_ORIGINAL:
            case SOURCE_CACHE_MISMATCH:
                break;
            default:
                throw new IllegalArgumentException("Invalid result source type.");
            }
        }

        mResultSourceType = resultSourceType;
    }

    /**
     * Gives the status of the worker thread.
     *
     * @return the status of the worker thread.
     */
    public synchronized int getResultStatus() {
        return mResultStatus;
    }

    /**
     * Only the three STATUS_ values are accepted; any other value throws and leaves the current
     * status unchanged.
     */
    public synchronized void setResultStatus(int resultStatus) {
        switch (resultStatus) {
        case STATUS_FAILED:
        case STATUS_OK:
        case STATUS_NOT_NECESSARY:
            mResultStatus = resultStatus;
            break;
        default:
            throw new IllegalArgumentException("Invalid result status.");
        }
    }

    public synchronized Map<String, String> getResultMetadata() {
        return mResultSourceMetadata;
    }

    public synchronized void setResultMetadata(Map<String, String> sourceMetadata) {
        mResultSourceMetadata = sourceMetadata;
    }

    public synchronized DecodedImageImpl getResultData() {
        return mResultData;
    }

    public synchronized void setResultData(DecodedImageImpl readyData) {
        mResultData = readyData;
    }

    public synchronized int getRequestRotation() {
        return mRequestRotation;
    }

    public synchronized void setRequestRotation(int rotation) {
        mRequestRotation = rotation;
    }

    public synchronized SourceDataReader getRequestSourceDataReader() {
        return mRequestReader;
    }

    public synchronized void setRequestSourceDataReader(SourceDataReader defaultSourceDataReader) {
        mRequestReader = defaultSourceDataReader;
    }

    public synchronized int getRequestDrmStatus() {
        return mRequestDrmStatus;
    }

    public synchronized void setRequestDrmStatus(int drmStatus) {
        mRequestDrmStatus = drmStatus;
    }

    public synchronized ImageCache.ImageListener getRequestImageListener() {
        return mRequestListener;
    }

    public synchronized void setRequestImageListener(ImageCache.ImageListener requestListener) {
        mRequestListener = requestListener;
    }

    public synchronized String getRequestMimeType() {
        return mRequestMimeType;
    }

    public synchronized void setRequestMimeType(String requestMimeType) {
        mRequestMimeType = requestMimeType;
    }

    public synchronized String getRequestCacheKey() {
        return mRequestCacheKey;
    }

    public synchronized void setRequestCacheKey(String requestCacheKey) {
        mRequestCacheKey = requestCacheKey;
    }

    public synchronized Object getRequestObject() {
        return mRequestObj;
    }

    public synchronized void setRequestObject(Object requestObj) {
        mRequestObj = requestObj;
    }

    public synchronized ImageRequestConfig getRequestImageConfig() {
        return mRequestConfig;
    }

    public synchronized void setRequestConfig(ImageRequestConfig requestConfig) {
        mRequestConfig = requestConfig;
    }

    public synchronized String getRequestPath() {
        return mRequestPath;
    }

    public synchronized void setRequestPath(String requestPath) {
        mRequestPath = requestPath;
    }

    public synchronized int getDomainId() {
        return mDomainId;
    }

    public synchronized void setDomainId(int domainId) {
        mDomainId = domainId;
    }

    public synchronized boolean isPrefetch() {
        return mPrefetch;
    }

    public synchronized void setPrefetch(boolean isPrefetch) {
        mPrefetch = isPrefetch;
    }

    public synchronized long getRequestId() {
        return mRequestId;
    }

    public synchronized void setRequestId(long id) {
        mRequestId = id;
    }

    public synchronized void setRequestParameters(RequestParameterList parameters) {
        mRequestParameters = parameters;
    }

    public synchronized RequestParameterList getRequestParameters() {
        return mRequestParameters;
    }

    public synchronized ErrorInfo getError() {
        return mError;
    }

    public synchronized void setError(ErrorInfo error) {
        mError = error;
    }

    /**
     * Shallow copy of every field except mPool, so the target keeps its own pool. The result
     * image, metadata map and listener are shared, not duplicated. Only this object's lock is
     * held, so r must not change during the copy.
     */
    public synchronized void set(RetrievalRequest r) {
        mRequestPath = r.mRequestPath;
        mRequestCacheKey = r.mRequestCacheKey;
        mRequestConfig = r.mRequestConfig;
        mRequestObj = r.mRequestObj;
        mRequestMimeType = r.mRequestMimeType;
        mRequestListener = r.mRequestListener;
        mRequestDrmStatus = r.mRequestDrmStatus;
        mRequestReader = r.mRequestReader;
        mRequestRotation = r.mRequestRotation;
        mResultData = r.mResultData;
        mResultStatus = r.mResultStatus;
        mResultSourceType = r.mResultSourceType;
        mResultSourceMetadata = r.mResultSourceMetadata;
        mPrefetch = r.mPrefetch;
        mDomainId = r.mDomainId;
        mRequestId = r.mRequestId;
        mRequestParameters = r.mRequestParameters;
        mError = r.mError;
    }

    /**
     * Gets rid of all data, if the {@link RetrievalRequest} is from a pool it will also be put back
     * there.
     */
    public synchronized void recycle() {
        // Resets every field to the value a new object starts with, except the result status.
        mRequestPath = null;
        mRequestCacheKey = null;
        mRequestConfig = null;
        mRequestObj = null;
        mRequestMimeType = null;
        mRequestListener = null;
        mRequestReader = null;
        mResultData = null;
        mPrefetch = false;
        mDomainId = 0;
        mRequestId = -1;
        // 3 and -1 must stay equal to the initial values of the DRM status and rotation fields.
        mRequestDrmStatus = ImageCache.DRM_UNKNOWN;
        mRequestRotation = ImageCache.ROTATION_AUTO;
        // A recycled request reports failure until a worker sets its status again.
        mResultStatus = STATUS_FAILED;
        mResultSourceType = 0;
        mResultSourceMetadata = null;
        mRequestParameters = null;
        mError = null;

        // Fields are cleared before the object goes back to the pool, so a reused request carries
        // nothing from its earlier use. The caller must not touch this object afterwards, because
        // the pool may hand it out again.
        if (mPool != null) {
            mPool.recycle(this);
        }
    }
}
