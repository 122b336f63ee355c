/*
 * A decoded image backed by a fixed Android Bitmap. Its used width and height can be smaller than
 * the allocated bitmap, and it also holds the source size, the rotation and an optional cache key.
 * recycle() hands pooled images back to their pool and recycles the bitmap of unpooled ones. In
 * both cases it sets mIsInPool, after which getWidth, getHeight, getData, recycle and init throw
 * until reset() is called, so reuse needs reset() before init(). getCacheKey returns the key only
 * while mCacheInvalidation is null or still valid.
 */
package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;
import android.os.Build;

import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.BitmapConverter;
import com.velnenor.picnic.imageio.ImageDescription;
import com.velnenor.picnic.util.SizedObject;

/**
 * Implements the DecodedImage interface.
 */
public class DecodedImageImpl implements DecodedImage, SizedObject, ImageDescription {

    /**
     * Null means the cache key counts as valid; otherwise isValid on this object decides.
     */
    private CacheInvalidationObject mCacheInvalidation;

    /**
     * Used width; init keeps it no larger than the bitmap width.
     */
    private int mWidth;

    private int mHeight;

    private int mSourceWidth;

    private int mSourceHeight;

    private int mSourceRotation;

    /**
     * Set by recycle and cleared by reset; while it is true, checkNotInPool makes the guarded
     * accessors throw.
     */
    private boolean mIsInPool = false;

    /**
     * Set once by free; getSize then reports 0, and a second free throws.
     */
    private boolean mIsFreed;

    private String mSourceKey;

    private final DecodedImageImplMemoryPool mPool;

    private final Bitmap mData;

    /**
     * Captured at construction so recycle can restore a bitmap whose config reads as null.
     */
    private final int mDataWidth;

    private final int mDataHeight;

    private final Bitmap.Config mDataConfig;

    /**
     * Used only by wrap; with no pool, recycle recycles the caller's bitmap itself.
     */
    private DecodedImageImpl(Bitmap data) {
        mPool = null;
        mData = data;
        mDataWidth = mData.getWidth();
        mDataHeight = mData.getHeight();
        mDataConfig = mData.getConfig();
    }

    /** Constructor. */
    public DecodedImageImpl(DecodedImageImplMemoryPool pool, int width, int height,
            Bitmap.Config config) {
        mPool = pool;
        // The bitmap is allocated at the full requested size; the used size is set later by init.
        mData = Bitmap.createBitmap(width, height, config);
        mDataWidth = mData.getWidth();
        mDataHeight = mData.getHeight();
        mDataConfig = mData.getConfig();
    }

    /**
     * Resets the state indicating that this image resides in a memory pool.
     */
    public synchronized void reset() {
        mIsInPool = false;
    }

    @Override
    public synchronized int getSourceWidth() {
        return mSourceWidth;
    }

    @Override
    public synchronized int getSourceHeight() {
        return mSourceHeight;
    }

    @Override
    public boolean hasSourceDimensions() {
        return true;
    }

    @Override
    public synchronized int getSourceRotation() {
        return mSourceRotation;
    }

    @Override
    public synchronized void invalidateData() {
        // Without a key this does nothing. Otherwise a valid or missing object is replaced by a
        // new invalidated one, so an object shared through setInvalidationObject is left untouched
        // and only this image loses its key.
        if (mSourceKey != null) {
            if (mCacheInvalidation == null || mCacheInvalidation.isValid()) {
                mCacheInvalidation = new CacheInvalidationObject(null);
                mCacheInvalidation.invalidate();
            }
        }
    }

    public synchronized void setCacheKey(String sourceCacheKey) {
        mSourceKey = sourceCacheKey;
        // Drops any invalidation, so the new key starts out valid.
        mCacheInvalidation = null;
    }

    @Override
    public synchronized String getCacheKey() {
        // For example, after invalidateData the object is invalid, so null is returned although
        // mSourceKey is still set.
        return (mCacheInvalidation == null || mCacheInvalidation.isValid()) ? mSourceKey : null;
    }

    @Override
    public synchronized int getWidth() {
        checkNotInPool();
        return mWidth;
    }

    @Override
    public synchronized int getHeight() {
        checkNotInPool();
        return mHeight;
    }

    /** Returns the underlying bitmap data. */
    @Override
    public synchronized Bitmap getData() {
        checkNotInPool();
        return mData;
    }

    @Override
    public synchronized void recycle() {
        checkNotInPool();
        if (mData.isRecycled()) {
            throw new IllegalStateException("The data belonging to this image has been recycled. In"
                    + " that case, the image can't be recycled for re-use");
        }
        if (mPool != null) {
            // A null config is restored to the allocated size and config before pooling, and the
            // cache key is invalidated.
            if (mData.getConfig() == null) {
                mData.reconfigure(mDataWidth, mDataHeight, mDataConfig);
                invalidateData();
            }
            mPool.recycle(this);
        } else {
            mData.recycle();
        }

        // Set on both paths, so an unpooled image also refuses further access after recycle.
        mIsInPool = true;
    }

    @Override
    public synchronized DecodedImageImpl copy() {
        DecodedImageImpl copy;
        if (mPool != null) {
            copy = mPool.get(mWidth, mHeight, mData.getConfig());
        } else {
            copy = new DecodedImageImpl(null, mWidth, mHeight, mData.getConfig());
        }
        // reset clears any in-pool flag on the new image so that init's checkNotInPool passes, and
        // reconfigure gives the bitmap exactly this image's used size.
        copy.reset();
        copy.reconfigure(mWidth, mHeight, mData.getConfig());
        copy.init(mWidth, mHeight, mSourceWidth, mSourceHeight, mSourceRotation);

        // Set after init because init clears the key; the copy starts with a valid key even if
        // this image's key was invalidated.
        copy.setCacheKey(mSourceKey);
        copy.getData().setHasAlpha(mData.hasAlpha());

        // Rotation 0 copies the pixels unrotated over the used area only.
        BitmapConverter.blit(mData, 0, 0, mWidth, mHeight, 0.0F, copy.mData, 0, 0,
                copy.mWidth, copy.mHeight, true);

        return copy;
    }

    @Override
    public synchronized int getSize() {
        // After free the bitmap is recycled, so it is counted as using no memory.
        if (mIsFreed) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The allocation count includes memory a smaller reconfigure left unused, while the
            // byte count covers only the current size.
            return mData.getAllocationByteCount();
        } else {
            return mData.getByteCount();
        }
    }

    @Override
    public synchronized boolean reconfigure(int width, int height, Bitmap.Config config) {
        // Bitmap.reconfigure exists only from KitKat on; older versions return false and leave the
        // bitmap unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mData.reconfigure(width, height, config);
            return true;
        }
        return false;
    }

    @Override
    public synchronized int getAllocatedWidth() {
        return mDataWidth;
    }

    @Override
    public synchronized int getAllocatedHeight() {
        return mDataHeight;
    }

    @Override
    public synchronized int getKeyWidth() {
        // Key dimensions are the used size, not the allocated one.
        return mWidth;
    }

    @Override
    public synchronized int getKeyHeight() {
        return mHeight;
    }

    @Override
    public synchronized int getKeyRotation() {
        return mSourceRotation;
    }

    @Override
    public synchronized Bitmap.Config getKeyConfig() {
        return mData.getConfig();
    }

    /** Initializes the object. */
    public synchronized void init(int width, int height, int sourceWidth, int sourceHeight,
            int rotation) {
        checkNotInPool();
        // For example, with a 640-pixel-wide bitmap a width of 800 throws, while 320 is accepted
        // and leaves the rest of the bitmap unused.
        if (width > mData.getWidth()) {
            throw new IllegalArgumentException(
                    "The width of the data may not be greater than that of the bitmap: "
                    + width + " > " + mData.getWidth());
        }

        if (height > mData.getHeight()) {
            throw new IllegalArgumentException(
                    "The height of the data may not be greater than that of the bitmap:"
                    + height + " > " + mData.getHeight());
        }

        mWidth = width;
        mHeight = height;
        mSourceWidth = sourceWidth;
        mSourceHeight = sourceHeight;
        mSourceRotation = rotation;
        // init always clears the key, so callers set a key after init.
        mSourceKey = null;
        mCacheInvalidation = null;
    }

    /**
     * Get the underlying bitmap. DOES NOT check for recycling.
     * @return Bitmap
     */
    synchronized Bitmap getRecycledData() {
        // Skips checkNotInPool, so it works while mIsInPool is set.
        return mData;
    }

    /** Frees any native resources associated with the instance. */
    synchronized void free() {
        if (mIsFreed) {
            throw new IllegalStateException("Already freed.");
        }

        mIsFreed = true;
        mData.recycle();
    }

    synchronized void setInvalidationObject(CacheInvalidationObject invalidationObject) {
        // Whatever is stored here decides getCacheKey until init, setCacheKey or invalidateData
        // replaces it.
        mCacheInvalidation = invalidationObject;
    }

    synchronized boolean hasInvalidationObject() {
        return mCacheInvalidation != null;
    }

    /**
     * Wraps a Bitmap in a DecodedImage with target and original size.
     * @param originalWidth width of original image
     * @param originalHeight height of original image
     * @return Wrapped bitmap
     */
    public static DecodedImage wrap(Bitmap data, int originalWidth, int originalHeight) {
        DecodedImageImpl image = new DecodedImageImpl(data);
        // The bitmap size becomes the used size and originalWidth and originalHeight become the
        // source size.
        image.init(data.getWidth(), data.getHeight(), originalWidth, originalHeight, 0);
        image.reset();
        return image;
    }

    /** Wraps a Bitmap in a DecodedImage. */
    public static DecodedImageImpl wrap(Bitmap data) {
        DecodedImageImpl image = new DecodedImageImpl(data);
        // The source size equals the bitmap size, and there is no rotation.
        image.init(data.getWidth(), data.getHeight(), data.getWidth(), data.getHeight(), 0);
        image.reset();
        return image;
    }

    private synchronized void checkNotInPool() {
        // Guards every accessor that must not touch an image after recycle.
        if (mIsInPool) {
            throw new IllegalStateException("DecodedImage is recycled.");
        }
    }
}
