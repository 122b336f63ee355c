package com.velnenor.picnic;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the result of a cache query, holding the descriptions of the found images.
 */
public class CacheQueryResult {

    /**
     * Starts empty, so a fresh result reports 0 images. Entries keep insertion order, and
     * duplicates are not filtered.
     */
    private List<ImageDescription> mImages;

    /**
     * For internal system use only.
     */
    public CacheQueryResult() {
        mImages = new ArrayList<ImageDescription>();
    }

    /**
     * Get the number of images in this cache query result (0...n).
     */
    public int getNumImages() {
        return mImages.size();
    }

    /**
     * Returns the image description at index.
     */
    public ImageDescription getImage(int index) {
        // Valid indexes are 0..getNumImages()-1; any other index makes the list throw
        // IndexOutOfBoundsException.
        return mImages.get(index);
    }

    /**
     * For internal system use only!
     */
    public void addImage(ImageDescription imageDescription) {
        mImages.add(imageDescription);
    }

    /**
     * An image description tells you more information about the image the thumbnail is generated from.
     */
    public static class ImageDescription {

        private final String mUri;
        private final String mKey;
        /**
         * Boxed Integer, so width and height may be null. The getters return them as they are, and
         * unboxing a null one throws NullPointerException.
         */
        private final Integer mWidth;
        private final Integer mHeight;
        private final String mCacheFileName;
        /**
         * Created empty for each description and filled only through addThumbnail.
         */
        private final List<Thumbnail> mThumbnails = new ArrayList<Thumbnail>();

        public ImageDescription(String uri, String key, String cacheFileName, Integer width, Integer height) {
            mUri = uri;
            mKey = key;
            mWidth = width;
            mHeight = height;
            mCacheFileName = cacheFileName;
        }

        public Integer getWidth() {
            return mWidth;
        }

        public Integer getHeight() {
            return mHeight;
        }

        /**
         * Get the key of the image.
         */
        public String getKey() {
            return mKey;
        }

        /**
         * Get the number of thumbnails for this image (0...n).
         */
        public int getNumThumbnails() {
            return mThumbnails.size();
        }

        /**
         * Returns true, if this image description has a cache file name.
         */
        public boolean isCached() {
            // Decided by the cache file name alone: any non-null name counts as cached.
            return mCacheFileName != null;
        }

        /**
         * Returns the cache file name for the cached data.
         * If isCached returns false, this will be null.
         */
        public String getCachedFileName() {
            return mCacheFileName;
        }

        public String getSourceUri() {
            return mUri;
        }

        /**
         * Returns the thumbnail described by index of range (0... getNumThumbnails-1).
         */
        public Thumbnail getThumbnail(int index) {
            // Same index rule as getImage: an index out of range throws IndexOutOfBoundsException.
            return mThumbnails.get(index);
        }

        /**
         * For internal system use only.
         */
        public void addThumbnail(Thumbnail thumbnail) {
            mThumbnails.add(thumbnail);
        }
    }

    /**
     * Represents a thumbnail in the query result.
     */
    public static class Thumbnail {

        /**
         * Unlike ImageDescription, the dimensions here are primitive ints and always present.
         */
        private final int mWidth;
        private final int mHeight;
        private final Bitmap.Config mConfig;
        private final String mCachePath;

        /**
         * For internal system use only.
         */
        public Thumbnail(int width, int height, Bitmap.Config config, String cachePath) {
            mWidth = width;
            mHeight = height;
            mConfig = config;
            mCachePath = cachePath;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public Bitmap.Config getConfig() {
            return mConfig;
        }

        public String getPath() {
            return mCachePath;
        }
    }
}
