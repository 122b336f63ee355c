/*
 * Per-request thumbnail settings: a target width and height, fixed once created, plus the bitmap
 * config and flags for caching, Exif thumbnail use, Somc metadata, alpha, forced caching,
 * synchronous response, cache refresh and upscaling. The Builder edits one instance in place and
 * create hands back that same object, so setter calls made on the builder after create still
 * change the returned config. A builder can start from fresh defaults or from a clone of an
 * existing config.
 */
package com.velnenor.picnic;

import android.graphics.Bitmap;

/**
 * Controls the attributes of the generated thumbnail.
 */
public class ImageRequestConfig implements Cloneable {

    private final int mWidth;
    private final int mHeight;
    private boolean mUseCaching;
    private boolean mUseExifThumbnail;
    private boolean mUseSomcMetadata;
    private Bitmap.Config mConfig;
    private boolean mUseThumbnailAlpha;
    private boolean mForceThumbnailCaching;
    private boolean mEnableSynchronousResponse;
    private boolean mCacheRefresh;
    private boolean mEnableUpscaling;

    /**
     * Defaults: caching, Exif thumbnail and cache refresh are on, bitmaps are RGB_565 and every
     * other flag is off; width and height are stored without checks.
     */
    private ImageRequestConfig(int width, int height) {
        mUseCaching = true;
        mUseExifThumbnail = true;
        mUseSomcMetadata = false;
        mConfig = Bitmap.Config.RGB_565;
        mUseThumbnailAlpha = false;
        mForceThumbnailCaching = false;
        mEnableSynchronousResponse = false;
        mCacheRefresh = true;
        mEnableUpscaling = false;
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean getUseCaching() {
        return mUseCaching;
    }

    /**
     * Returns true if the included Exif thumbnail may be used, false otherwise.
     */
    public boolean getUseExifThumbnail() {
        return mUseExifThumbnail;
    }

    /**
     * Returns true if SOMC Metadata may be used, false otherwise.
     */
    public boolean getUseSomcMetadata() {
        return mUseSomcMetadata;
    }

    public Bitmap.Config getConfig() {
        return mConfig;
    }

    public boolean getUseThumbnailAlpha() {
        return mUseThumbnailAlpha;
    }

    public boolean getForceThumbnailCaching() {
        return mForceThumbnailCaching;
    }

    public boolean isSynchronousResponseEnabled() {
        return mEnableSynchronousResponse;
    }

    public boolean isCacheRefreshEnabled() {
        return mCacheRefresh;
    }

    public boolean isUpscalingEnabled() {
        return mEnableUpscaling;
    }

    public static class Builder {

        private final ImageRequestConfig mImageRequestConfig;

        public Builder(int width, int height) {
            mImageRequestConfig = new ImageRequestConfig(width, height);
        }

        /**
         * For a plain ImageRequestConfig, clone is the inherited Object.clone, which does not
         * throw because the class implements Cloneable. It copies every field, so the copy keeps
         * the source's width, height and flags, while later setters leave the source unchanged.
         */
        public Builder(ImageRequestConfig config) {
            ImageRequestConfig imageRequestConfig = null;
            try {
                imageRequestConfig = (ImageRequestConfig) config.clone();
            } catch (CloneNotSupportedException e) {}

            mImageRequestConfig = imageRequestConfig;
        }

        /**
         * The setters write straight into the outer class's private fields, which a nested class
         * may access, and return the builder for chaining.
         */
        public Builder setUseCaching(boolean useCaching) {
            mImageRequestConfig.mUseCaching = useCaching;
            return this;
        }

        public Builder setUseThumbnailAlpha(boolean useAlpha) {
            mImageRequestConfig.mUseThumbnailAlpha = useAlpha;
            return this;
        }

        public Builder setUseExifThumbnail(boolean useExifThumbnail) {
            mImageRequestConfig.mUseExifThumbnail = useExifThumbnail;
            return this;
        }

        public Builder setUseSomcMetadata(boolean useSomcMetadata) {
            mImageRequestConfig.mUseSomcMetadata = useSomcMetadata;
            return this;
        }

        /**
         * Any value, including null, is stored as given.
         */
        public Builder setConfig(Bitmap.Config config) {
            mImageRequestConfig.mConfig = config;
            return this;
        }

        public Builder setForceThumbnailCaching(boolean forceThumbnailCaching) {
            mImageRequestConfig.mForceThumbnailCaching = forceThumbnailCaching;
            return this;
        }

        public Builder setEnableSynchronousResponse(boolean enableSynchronousResponse) {
            mImageRequestConfig.mEnableSynchronousResponse = enableSynchronousResponse;
            return this;
        }

        public Builder setCacheRefresh(boolean cacheRefresh) {
            mImageRequestConfig.mCacheRefresh = cacheRefresh;
            return this;
        }

        public Builder setEnableUpscaling(boolean upscaling) {
            mImageRequestConfig.mEnableUpscaling = upscaling;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so building twice from one builder
         * yields the same object.
         */
        public ImageRequestConfig create() {
            return mImageRequestConfig;
        }
    }
}
