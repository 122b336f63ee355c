package com.sonyericsson.album.fullscreen.tiler;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A pool of Bitmaps that can be reused.
 * The pool can be instantiated to handle bitmaps of different sizes to be added to the pool,
 * see constructors for more information.
 */
public class BitmapPool {

    /**
     * The pool only accepts bitmaps while used Java heap is below this share of maxMemory. For
     * example, with maxMemory 256 MB the limit is 179.2 MB; at 200 MB used, recycle frees about
     * 20.8 MB from the pool.
     */
    private static final long MAX_HEAP_USAGE_PERCENT = 70;
    private final boolean mOneSize;
    private final int mWidth;
    private final int mHeight;
    private int mPoolLimit;
    private final ArrayList<Bitmap> mPool;

    /**
     * Constructor that initialises the BitmapPool with set dimensions.
     * In this case only bitmaps of this dimension can be added to the pool.
     *
     * @param width width of the bitmaps to be pooled
     * @param height height of the bitmaps to be pooled
     * @param poolLimit the maximal number of bitmaps to keep in the pool.
     */
    public BitmapPool(int width, int height, int poolLimit) {
        mOneSize = true;
        mWidth = width;
        mHeight = height;
        mPoolLimit = poolLimit;
        mPool = new ArrayList<>(poolLimit);
    }

    /**
     * Constructor that initialises the BitmapPool with dynamic size.
     * In this case any size of bitmap can be added to the pool.
     *
     * @param poolLimit the maximal number of bitmaps to keep in the pool.
     */
    public BitmapPool(int poolLimit) {
        mOneSize = false;
        mWidth = -1;
        mHeight = -1;
        mPoolLimit = poolLimit;
        mPool = new ArrayList<>(poolLimit);
    }

    /**
     * Changes the upper limit of bitmaps in the pool.
     *
     * @param newPoolLimit the maximum number of bitmaps to keep in the pool
     */
    public synchronized void setPoolLimit(int newPoolLimit) {
        if (mPoolLimit != newPoolLimit) {
            mPoolLimit = newPoolLimit;
            // Evicts the oldest first until size is below the limit, leaving one slot free. A
            // limit of 0 or less empties the pool.
            while (!mPool.isEmpty() && mPool.size() >= mPoolLimit) {
                mPool.remove(0).recycle();
            }
        }
    }

    /**
     * Gets a {@link Bitmap} from the pool.
     *
     * Note: This version is only supported for the constructor that takes width and height.
     *
     * @return a Bitmap or {@code null} if there are no Bitmaps available in the pool
     */
    public synchronized Bitmap getBitmap() {
        // Throws AssertionError on a pool built with the size-less constructor.
        assertTrue(mOneSize);
        Bitmap result = null;
        int poolSize = mPool.size();
        if (poolSize > 0) {
            // Takes the newest bitmap, while eviction always removes the oldest, at index 0.
            result = mPool.remove(poolSize - 1);
        }
        return result;
    }

    /**
     * Gets a {@link Bitmap} with the given dimensions from the pool.
     *
     * @param width width of the requested Bitmap
     * @param height height of the requested Bitmap
     * @return a Bitmap or {@code null} if there are no Bitmaps available in the pool
     */
    public synchronized Bitmap getBitmap(int width, int height) {
        assertTrue(!mOneSize);

        Bitmap result;

        //Attempts to find a bitmap of matching dimensions in the list.
        for (int i = mPool.size() - 1; i >= 0; i--) {
            result = mPool.get(i);
            if (result.getWidth() == width && result.getHeight() == height) {
                return mPool.remove(i);
            }
        }
        return null;
    }

    /**
     * Adds a {@link Bitmap} to the pool for later use.
     *
     * @param bitmap a Bitmap
     */
    public void recycle(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // This check runs outside the lock because mOneSize, mWidth and mHeight are final. A
        // mismatched bitmap is recycled at once, so callers must not touch a bitmap after handing
        // it in.
        if (mOneSize) { //Accepts only bitmaps with specific dimensions
            if (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight) {
                bitmap.recycle();
                return;
            }
        }

        synchronized (this) {
            long heapExcessBytes = getNumBytesExceedingPercentOfMaximum();
            if (heapExcessBytes < 0) {//No excess heap consumption
                if (!mPool.isEmpty() && mPool.size() >= mPoolLimit) {
                    mPool.remove(0).recycle();
                }
                if (mPool.size() < mPoolLimit) {
                    mPool.add(bitmap);
                }
            } else { //The pool is eating too much memory. We will free some.
                bitmap.recycle();
                removeFromPool(heapExcessBytes);
            }
        }
    }

    /**
     * Removes all the bitmaps from the pool.
     */
    public synchronized void clear() {
        mPool.clear();
    }

    /**
     * Checks if a BitmapPool was constructed with fixed bitmap dimensions.
     *
     * @return {@code true} if only bitmaps of one size are pooled
     */
    public boolean isOneSize() {
        return mOneSize;
    }

    /**
     * Called with the pool lock held. Frees oldest first, may overshoot atLeastBytes by part of
     * one bitmap, and frees less if the pool runs out.
     */
    private void removeFromPool(long atLeastBytes) {
        long bytesFreed = 0;
        Iterator<Bitmap> it = mPool.iterator();

        while (it.hasNext() && bytesFreed < atLeastBytes) {
            Bitmap pooledBitmap = it.next();
            it.remove();
            bytesFreed += getByteCount(pooledBitmap);
            pooledBitmap.recycle();
        }
    }

    private long getByteCount(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    private static void assertTrue(boolean isTrue) {
        if (!isTrue) {
            throw new AssertionError();
        }
    }

    private static long getNumBytesExceedingPercentOfMaximum() {
        Runtime runtime = Runtime.getRuntime();
        long usedHeap = runtime.totalMemory() - runtime.freeMemory();
        // Multiplying before dividing keeps precision, and long arithmetic avoids overflow for
        // large heaps.
        long heapLimit = runtime.maxMemory() * MAX_HEAP_USAGE_PERCENT / 100;

        return usedHeap - heapLimit;
    }
}
