/*
 * Immutable settings for one cache space: thumbnail size and color plus disk, cache memory and
 * pool memory budgets. Values are stored unchecked, because ImageCacheConfig.Builder does the
 * range checks, and its default space has null size and color.
 */
package com.velnenor.picnic;

import android.graphics.Bitmap;

import com.velnenor.picnic.util.Size;

/**
 * Class representing the settings of one cache space.
 */
public class ImageCacheSpace {

    private final Size mImageSize;
    private final Bitmap.Config mColor;
    private final int mDiskSpace;
    private final int mCacheMemorySpace;
    private final int mPoolMemorySpace;

    /**
     * Takes the disk, cache-memory and pool-memory budgets in that order and stores them as given.
     */
    public ImageCacheSpace(Size size, Bitmap.Config color, int diskSpace, int cacheMemorySpace, int poolMemorySpace) {
        mImageSize = size;
        mDiskSpace = diskSpace;
        mColor = color;
        mCacheMemorySpace = cacheMemorySpace;
        mPoolMemorySpace = poolMemorySpace;
    }

    public Size getSize() {
        return mImageSize;
    }

    public int getDiskSpace() {
        return mDiskSpace;
    }

    public int getCacheMemorySpace() {
        return mCacheMemorySpace;
    }

    public int getPoolMemorySpace() {
        return mPoolMemorySpace;
    }

    public Bitmap.Config getColor() {
        return mColor;
    }
}
