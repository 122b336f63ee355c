package com.velnenor.picnic.imageio.pools;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import com.velnenor.picnic.imageio.ImageDescription;
import com.velnenor.picnic.util.AmountLimitedObjectPool;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.ObjectPool;

/**
 * An image memory cache that enables look-ups by image identifiers. This allows exact dimensions
 * and source dimensions to be ignored. Operations are synchronized when entries are put and removed
 * from the cache.
 * <p/>
 * Put operations take the item and store an own key with all match-relevant information.
 * <p/>
 * Recycling of old entries in the cache is performed using an <em>{@link ObjectPool}</em>.
 * 
 * @param <T> The type of items stored in this image cache.
 */
public class ImageMemoryCache<T extends ImageDescription> {

    /**
     * Passed to the pool of ImageValue holders as its amount limit; the pool hands out and takes
     * back holders on every put, remove and get.
     */
    private static final int MAX_IDENTIFIER_POOL_SIZE = 512;
    private final EvictionListener<T> mEvictionListener;
    private final ObjectPool<ImageValue> mImageValuePool = new AmountLimitedObjectPool<ImageMemoryCache<T>.ImageValue>(
            new ObjectPool.Factory<ImageMemoryCache<T>.ImageValue>() {
                @Override
                public ImageValue create() {
                    return new ImageValue();
                }
            }, MAX_IDENTIFIER_POOL_SIZE);
    /**
     * Keys are compared loosely by ImageIdentifier.equals, so a lookup can hit an entry whose key
     * dimensions differ from the request.
     */
    private final LruCache<ImageIdentifier, ImageValue> mLruCache;
    /**
     * True only inside trimMemory; it makes entryRemoved skip both the listener and the holder
     * recycling.
     */
    private boolean mIsTrimmingMemory;

    /**
     * Creates a new memory cache.
     * 
     * @param evictionListener An eviction listener - must not be null.
     * @param maxSize The maximum size of the cache in bytes.
     */
    public ImageMemoryCache(EvictionListener<T> evictionListener, int maxSize) {
        mEvictionListener = evictionListener;
        // One extra byte keeps the LruCache max size positive when maxSize is 0.
        mLruCache = new LruCache<ImageMemoryCache.ImageIdentifier, ImageValue>(maxSize + 1) {
            @Override
            protected int sizeOf(ImageIdentifier key, ImageValue value) {
                // Cost is the allocated bitmap size, not the key size, so the byte limit covers
                // memory actually held.
                return BitmapUtil.getBytesRequiredForBitmap(value.value.getAllocatedWidth(),
                        value.value.getAllocatedHeight(), value.value.getKeyConfig());
            }

            @Override
            protected void entryRemoved(boolean evicted, ImageIdentifier key, ImageValue oldValue,
                    ImageValue newValue) {
                // During trimMemory, evicted entries are not passed to onEvict, so trimmed images
                // are not moved into a pool.
                if (evicted && !mIsTrimmingMemory) {
                    // Only recycle evicted items. Normal removal supposed to handle recycle by
                    // their own.
                    mEvictionListener.onEvict(oldValue.value);
                    // The listener must run before recycle, because recycle clears oldValue.value.
                    recycle(oldValue);
                }
            }
        };
    }

    /**
     * Puts an item into the list. For each item that is put, a pooled {@link ImageIdentifier}-object
     * serves as the key of this item.
     * 
     * @param image The image.
     */
    public synchronized void put(T image) {
        // The pooled holder is both the map value and, through its own key field, the map key, so
        // it stays out of the pool while cached.
        ImageValue imageValue = mImageValuePool.get();
        imageValue.set(image);
        mLruCache.put(imageValue.key, imageValue);
    }

    /**
     * Removes an image from the cache.
     *
     * @param image The image to be removed.
     */
    public synchronized void remove(T image) {
        // A throwaway probe built from the image. Because equals is loose, the removed entry may
        // be a different image whose key matches.
        ImageValue iv = mImageValuePool.get();
        iv.set(image);
        ImageValue removedImageValue = mLruCache.remove(iv.key);
        // The probe goes back to the pool whether or not an entry was found.
        recycle(iv);
        if (removedImageValue != null) {
            recycle(removedImageValue);
        }
    }

    /**
     * Fetches an image from the cache.
     * 
     * @param cacheKey The cache key.
     * @param rotation The image rotation.
     * @param width The width of the image.
     * @param height The height of the image.
     * @param cfg The requested color configuration.
     * @param allowUpscaling True if we allow upscaling.
     * @return The cached item, if a suiting image is found, otherwise null.
     */
    public synchronized T get(String cacheKey, int rotation, int width, int height,
            Bitmap.Config cfg, boolean allowUpscaling) {

        // The lookup removes the hit, so one cached image is never handed to two callers.
        ImageValue iv = mImageValuePool.get();
        iv.set(cacheKey, rotation, width, height, cfg, allowUpscaling);
        ImageValue removedImageValue = mLruCache.remove(iv.key); // Always remove the cached
                                                                 // value.
        recycle(iv);
        if (removedImageValue != null) {
            // Read the image before recycle, which clears the holder's value.
            T imageValue = removedImageValue.value;
            recycle(removedImageValue);
            return imageValue;
        }
        return null; // Nothing found.
    }

    /**
     * Tries to trim the specified amount of bytes from the cache.
     * 
     * @param bytes Amount of bytes to be attempted trimmed.
     * @return Amount of bytes actually trimmed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public synchronized long trimMemory(int bytes) {
        mIsTrimmingMemory = true;
        int sizeBeforeTrim = mLruCache.size();
        // The target is clamped at 0. LruCache drops whole entries, so more than requested can go:
        // size 800 made of two 400-byte entries, bytes 100, gives target 700 and frees 400.
        mLruCache.trimToSize(Math.max(0, sizeBeforeTrim - bytes));
        mIsTrimmingMemory = false;
        // Bytes actually removed, which may exceed the requested amount.
        return sizeBeforeTrim - mLruCache.size();
    }

    /**
     * Removes all entries from cache. Every evicted entry is passed to the eviction listener.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public synchronized void purge() {
        // mIsTrimmingMemory is false here, so every entry goes to the eviction listener and its
        // holder is recycled.
        mLruCache.trimToSize(0); // Evicts ALL entries.
    }

    /**
     * An interface to receive callbacks when image descriptors are evicted from the cache.
     */
    public interface EvictionListener<T> {
        /**
         * Called when images are forced out of the cache.
         * 
         * @param image The image that is being evicted.
         */
        void onEvict(T image);
    }

    /**
     * The value is cleared so a pooled holder keeps no reference to an image.
     */
    private void recycle(ImageValue iv) {
        iv.value = null;
        mImageValuePool.recycle(iv);
    }

    /**
     * A reusable holder; its key object is created once and overwritten by each set call.
     */
    private class ImageValue {
        public T value;
        public final ImageIdentifier key = new ImageIdentifier();

        /**
         * Probe form used for lookups; a probe carries no image.
         */
        public ImageValue set(String cacheKey, int rotation, int width, int height,
                Bitmap.Config cfg, boolean allowUpscaling) {
            key.set(cacheKey, rotation, width, height, cfg, allowUpscaling);
            value = null;
            return this;
        }

        public ImageValue set(T value) {
            this.value = value;
            key.set(value);
            return this;
        }
    }

    /**
     * Loose identity: rotation -1 matches any rotation, and dimensions match on either side. The
     * relation need not be transitive.
     */
    private static class ImageIdentifier {

        private String mCacheKey;
        private int mRotation;
        private transient int mWidth;
        private transient int mHeight;
        private transient int mWidthNoScale;
        private transient int mHeightNoScale;
        private Bitmap.Config mConfig;
        private transient boolean mAllowUpscaling;

        /**
         * Sets an image description.
         * 
         * @param cacheKey The cache key.
         * @param rotation The rotation of the output image.
         * @param width The desired key width.
         * @param height The desired key height.
         * @param config The desired key configuration.
         * @param allowUpscaling Whether or not to allow upscaling.
         * @return This object for chaining.
         */
        public ImageIdentifier set(String cacheKey, int rotation, int width, int height,
                Bitmap.Config config, boolean allowUpscaling) {
            mCacheKey = cacheKey;
            mRotation = rotation;
            mWidth = width;
            mHeight = height;
            mConfig = config;
            mAllowUpscaling = allowUpscaling;

            // -1 marks unknown source dimensions; equals clamps only when they are positive.
            mWidthNoScale = -1; // Always reset the non-scale values so that they work with equality
                                // checks.
            mHeightNoScale = -1;
            return this;
        }

        public ImageIdentifier set(ImageDescription imageDescription) {
            mCacheKey = imageDescription.getCacheKey();
            mRotation = imageDescription.getKeyRotation();
            mWidth = imageDescription.getKeyWidth();
            mHeight = imageDescription.getKeyHeight();
            if (imageDescription.hasSourceDimensions()) {
                mWidthNoScale = imageDescription.getSourceWidth();
                mHeightNoScale = imageDescription.getSourceHeight();
            } else {
                mWidthNoScale = -1;
                mHeightNoScale = -1;
            }
            mConfig = imageDescription.getKeyConfig();
            mAllowUpscaling = false; // Always disabled for an image description, because we get the
                                     // exact match to be realized here. Never return the image
                                     // description if the request would require an upscaling of the
                                     // image.
            return this;
        }

        /**
         * Only fields that equals compares strictly may be hashed. Hashing rotation or dimensions
         * would put loosely equal keys in different buckets and lookups would miss.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mCacheKey == null) ? 0 : mCacheKey.hashCode());
            result = prime * result + ((mConfig == null) ? 0 : mConfig.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ImageIdentifier other = (ImageIdentifier) obj;
            if (mCacheKey == null) {
                if (other.mCacheKey != null) {
                    return false;
                }
            } else if (!mCacheKey.equals(other.mCacheKey)) {
                return false;
            }
            if (mConfig != other.mConfig) {
                return false;
            }
            // A rotation of -1 on either side matches any rotation.
            if (mRotation != -1 && other.mRotation != -1 && mRotation != other.mRotation) {
                return false;
            }
            // A single matching dimension is enough: 100x200 matches 100x150.
            if (mAllowUpscaling || other.mAllowUpscaling) {
                // If one of the sides are possible to upscale, then it is one of the upscaled exact
                // dimensions that must match.
                if (mHeight != other.mHeight && mWidth != other.mWidth) {
                    return false;
                }
            } else {
                // Without upscaling, clamp the key dimensions to the source dimensions where known.
                int smallerWidth = mWidth;
                int smallerHeight = mHeight;
                // Only the width is tested, because set(ImageDescription) fills both source values
                // together.
                if (other.mWidthNoScale > 0) { // Size of other scaled to our range, if possible...
                    smallerWidth = Math.min(smallerWidth, other.mWidthNoScale);
                    smallerHeight = Math.min(smallerHeight, other.mHeightNoScale);
                }
                int otherSmallerWidth = other.mWidth;
                int otherSmallerHeight = other.mHeight;
                if (mWidthNoScale > 0) { // Size of us in the range of the other, if possible...
                    otherSmallerWidth = Math.min(otherSmallerWidth, mWidthNoScale);
                    otherSmallerHeight = Math.min(otherSmallerHeight, mHeightNoScale);
                }
                // As with upscaling, the keys match when either clamped dimension is equal.
                if (smallerWidth != otherSmallerWidth && smallerHeight != otherSmallerHeight) {
                    return false;
                }
            }
            return true;
        }

    }

}
