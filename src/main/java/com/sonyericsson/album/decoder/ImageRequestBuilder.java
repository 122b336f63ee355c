package com.sonyericsson.album.decoder;

import android.text.TextUtils;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.places.overlay.MarkerOverlayItem;
import com.sonyericsson.album.util.Utils;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;

/**
 * A builder to build {@link ImageRequest}.
 */
public class ImageRequestBuilder {

    /**
     * Set once by the constructor and never reassigned; build() still rejects null, which a caller
     * can pass through the public constructor.
     */
    private final RequestParameters mParameters;
    private ImageCache.ImageListener mImageListener;
    private Object mRequestObject;

    /**
     * Creates request builder.
     * @param item The item
     * @param requestConfig Image loading configuration
     */
    public ImageRequestBuilder(MarkerItem item, ImageRequestConfig requestConfig) {
        // The date-modified value goes through setCacheKey(long), which reads the rotation and
        // path set by the RequestParameters constructor, so those two must be fixed before it is
        // called.
        this(new RequestParameters(item.getPath(), item.getRotation())
                .setCacheKey(item.getDateModified())
                .setMimeType(item.getMimeType())
                .setDrmProtected(item.isDrm())
                .setRequestConfig(requestConfig));
    }

    /**
     * Creates request builder.
     * @param item The item
     * @param requestConfig Image loading configuration
     */
    public ImageRequestBuilder(MarkerOverlayItem item, ImageRequestConfig requestConfig) {
        // Same parameter set as the MarkerItem variant; both item types go through the long
        // cache-key overload.
        this(new RequestParameters(item.getPath(), item.getRotation())
                .setCacheKey(item.getDateModified())
                .setMimeType(item.getMimeType())
                .setDrmProtected(item.isDrm())
                .setRequestConfig(requestConfig));
    }

    /**
     * Creates request builder.
     * @param item The item
     * @param requestConfig Image loading configuration
     */
    public ImageRequestBuilder(AlbumItem item, ImageRequestConfig requestConfig) {
        // AlbumItem already supplies a string identity, so the String overload stores it
        // unchanged, and the file URI is used as the path.
        this(new RequestParameters(item.getFileUri(), item.getRotation())
                .setCacheKey(item.getIdentityAsString())
                .setMimeType(item.getMimeType())
                .setDrmProtected(item.isDrm())
                .setRequestConfig(requestConfig));
    }

    /**
     * Creates builder.
     * @param requestParameters Request parameters
     */
    public ImageRequestBuilder(RequestParameters requestParameters) {
        mParameters = requestParameters;
    }

    /**
     * Sets request object.
     * @param asyncScope Async scope
     * @return This object for chaining
     */
    public ImageRequestBuilder setRequestObject(Object asyncScope) {
        // Stored only; build() attaches it to the request only when it is non-null.
        mRequestObject = asyncScope;
        return this;
    }

    /**
     * Sets listener for image loading requests.
     * @param listener ImageListener listener to be set
     * @return This object for chaining
     */
    public ImageRequestBuilder setImageListener(ImageCache.ImageListener listener) {
        mImageListener = listener;
        return this;
    }

    /**
     * Builds request object to be loaded.
     * @return created image request
     */
    public ImageRequest build() {
        // The order of checks is params, then path, then config; each failure is an
        // IllegalStateException with its own message.
        if (mParameters == null) {
            throw new IllegalStateException("Failed to build image request with empty params");
        }
        String filePath = mParameters.getFilePath();
        ImageRequestConfig requestConfig = mParameters.getRequestConfig();
        String cacheKey = mParameters.getCacheKey();
        String mimeType = mParameters.getMimeType();
        int rotation = mParameters.getRotation();
        int drmStatus = mParameters.getDrmStatus();

        // Only the path and the configuration are mandatory. A null or empty cache key or mime
        // type is simply not set on the request.
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalStateException("No file path to request.");
        } else if (requestConfig == null) {
            throw new IllegalStateException("No request configuration.");
        }
        // The listener may be null here; it is passed through as is.
        ImageRequest request = new ImageRequest(filePath, requestConfig, mImageListener);
        if (!TextUtils.isEmpty(cacheKey)) {
            request.setCacheKey(cacheKey);
        }
        if (!TextUtils.isEmpty(mimeType)) {
            request.setMimeType(mimeType);
        }
        // The raw rotation from the item is normalised by ImageUtil before it reaches the request.
        PicnicUtils.setValidatedRotation(request, rotation);
        // The DRM status is always set, as 1 or 2, even for unprotected items.
        request.setDrmStatus(drmStatus);
        if (mRequestObject != null) {
            request.setRequestObject(mRequestObject);
        }

        return request;
    }

    /**
     * Request parameters for building image request.
     */
    public static class RequestParameters {
        private String mFilePath;
        private int mRotation;
        private String mMimeType;
        private boolean mDrmProtected;
        private ImageRequestConfig mConfig;
        private String mCacheKey;

        /**
         * Request parameter constructor.
         * @param filePath The file path
         * @param rotation The rotation information
         */
        public RequestParameters(String filePath, int rotation) {
            mFilePath = filePath;
            mRotation = rotation;
        }

        /**
         * Get the file path.
         *
         * @return String the file path of the item.
         */
        private String getFilePath() {
            return mFilePath;
        }

        /**
         * Get rotation information.
         * @return The rotation information.
         */
        private int getRotation() {
            return mRotation;
        }

        /**
         * Sets cache key.
         * @param cacheKey The cache key.
         * @return This object for chaining.
         */
        public RequestParameters setCacheKey(long cacheKey) {
            // This combines the value with the rotation and path given to the constructor. The
            // result is kept as its decimal string, so build() always sees a String key.
            long identity = Utils.calculateIdentity(cacheKey, mRotation, mFilePath);
            mCacheKey = Long.toString(identity);
            return this;
        }

        /**
         * Sets cache key.
         * @param cacheKey The cache key.
         * @return This object for chaining.
         */
        public RequestParameters setCacheKey(String cacheKey) {
            mCacheKey = cacheKey;
            return this;
        }

        /**
         * Returns cache key.
         * @return The cache key.
         */
        private String getCacheKey() {
            return mCacheKey;
        }

        /**
         * Returns mime-type or null.
         * @return The mime-type.
         */
        private String getMimeType() {
            return mMimeType;
        }

        /**
         * Sets mime-type.
         * @param mimeType The mime type.
         * @return This object for chaining.
         */
        public RequestParameters setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        /**
         * Sets request configuration.
         * @param quality The quality
         * @param smallerThanScreen Smaller than screen or not
         * @param isDarkTheme Dark theme flag
         * @return This object for chaining.
         */
        public RequestParameters setRequestConfig(BitmapQuality quality, boolean smallerThanScreen,
                boolean isDarkTheme) {
            // This replaces any configuration set earlier; whichever setRequestConfig call comes
            // last wins.
            mConfig = BitmapOptionsManager.getThumbnailConfig(quality, smallerThanScreen,
                    isDarkTheme);
            return this;
        }

        /**
         * Sets request configuration.
         * @param requestConfig The request configuration
         * @return This object for chaining.
         */
        public RequestParameters setRequestConfig(ImageRequestConfig requestConfig) {
            // A null value is accepted here but makes build() throw.
            mConfig = requestConfig;
            return this;
        }

        /**
         * Returns request configuration.
         * @return The request configuration.
         */
        private ImageRequestConfig getRequestConfig() {
            return mConfig;
        }

        /**
         * Sets the protection flag of thumbnail request.
         * @param isDrm The value of protection flag to be set.
         * @return This instance for chaining.
         */
        public RequestParameters setDrmProtected(boolean isDrm) {
            mDrmProtected = isDrm;
            return this;
        }

        // 1 = DRM protected, 2 = not DRM protected
        private int getDrmStatus() {
            return mDrmProtected ? ImageCache.DRM_PROTECTION : ImageCache.DRM_NO_PROTECTION;
        }
    }
}
