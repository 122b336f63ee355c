/*
 * Holds sized items in a list for reuse, tracking their total size against a cap. get hands out
 * the first item at least the requested size with no more than maxWaste to spare. add appends and
 * evicts from the front while over the cap. remove, trimFirstImage and purge drop items oldest
 * first or all at once.
 */
package com.velnenor.picnic.imageio.pools;

import com.velnenor.picnic.util.SizedObject;

import java.util.ArrayList;

public class FuzzyItemMemoryPool<T extends SizedObject> {

    public final static int ANY_SIZE = -1;

    public final ArrayList<T> mPool = new ArrayList<T>();

    /**
     * ANY_SIZE accepts any request; otherwise requests larger than this skip the scan.
     */
    private final int mSizePerItem;

    private final int mMaxSize;
    private int mCurrentSize;

    public FuzzyItemMemoryPool(int sizePerItem, int maxSize) {
        mSizePerItem = sizePerItem;
        mMaxSize = maxSize;
    }

    public synchronized T get(int size, int maxWaste) {
        T img = null;
        if (mayContain(size)) {
            final int count = mPool.size();
            for (int i = 0; i < count; i++) {
                T entry = mPool.get(i);
                int space = entry.getSize() - size;
                // Example: a request of 100 with maxWaste 20 and entries 90, 150, 110 skips the
                // first two (-10 and 50) and takes 110.
                if (space >= 0 && space <= maxWaste) {
                    img = entry;
                    mPool.remove(i);
                    mCurrentSize -= img.getSize();
                    break;
                }
            }
        }
        return img;
    }

    public synchronized void add(T item) {
        mCurrentSize += item.getSize();
        mPool.add(item);

        // The item just added can itself be evicted if it alone exceeds the cap.
        while (mCurrentSize > mMaxSize && !mPool.isEmpty()) {
            evictFirst();
        }
    }

    public synchronized T remove() {
        T removed = null;
        if (!mPool.isEmpty()) {
            removed = evictFirst();
        }
        return removed;
    }

    public synchronized void purge() {
        mPool.clear();
        mCurrentSize = 0;
    }

    public synchronized long trimFirstImage() {
        T trimmedObject = null;
        if (!mPool.isEmpty()) {
            trimmedObject = evictFirst();
        }
        return (trimmedObject != null) ? trimmedObject.getSize() : 0;
    }

    private boolean mayContain(int size) {
        return mSizePerItem == ANY_SIZE || mSizePerItem >= size;
    }

    private T evictFirst() {
        T ret = mPool.remove(0);
        mCurrentSize -= ret.getSize();
        return ret;
    }
}
