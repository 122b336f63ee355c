/*
 * Keeps decoded images in two tiers per configured size group: an identifier-based memory cache
 * for images that carry a cache key, and a byte-size pool of reusable image objects. Recycled
 * images go into a group's cache when caching is enabled and they have a key, otherwise into the
 * pool; cache evictions flow back into the pool through the group's eviction listener. Lookups by
 * key go through `findExact`, while `get` hands out a pooled or newly allocated image reconfigured
 * to the requested size. After lookups and on recycle the free heap is compared with the
 * configured minimum, and cache entries and pooled images are released until the shortfall is
 * covered or nothing more can be removed.
 */
package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.MemoryUsage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A memory cache and pool for images.
 */
public class ImageMemoryCacheAndPool implements DecodedImageImplMemoryPool, DecodedImageMemoryCache {

    /**
     * Fixed at construction; when false every group's cache gets zero space and the validation
     * tracker stays null, so every use of the tracker is guarded by this flag.
     */
    private final boolean mCachingEnabled;
    private final int mMaxPoolWaste;
    private final int mMinHeapAvailable;
    private final List<SizeGroup> mSizeGroups;
    private final CacheValidationTracker mCacheValidationTracker;

    /**
     * Creates a new memory cache and pool.
     * 
     * @param config The configuration for this memory cache and pool.
     */
    public ImageMemoryCacheAndPool(ImageCacheConfig config) {
        mSizeGroups = new ArrayList<SizeGroup>();
        mCachingEnabled = config.isMemoryCachingEnabled();
        mMaxPoolWaste = config.getMaxPoolWaste();
        mMinHeapAvailable = config.getMinFreeBytes();
        if (mCachingEnabled) {
            mCacheValidationTracker = new CacheValidationTracker();
        } else {
            mCacheValidationTracker = null;
        }

        // Groups keep configuration order, and every search below walks them in that order, so
        // earlier entries win ties.
        Iterator<ImageCacheSpace> configSizesIter = config.getConfigList().iterator();
        while (configSizesIter.hasNext()) {
            ImageCacheSpace sizeConfig = configSizesIter.next();
            int w = sizeConfig.getSize().mWidth;
            int h = sizeConfig.getSize().mHeight;
            Config cfg = sizeConfig.getColor();
            int numBytesPerImage = BitmapUtil.getBytesRequiredForBitmap(w, h, cfg);
            // With caching off a group still gets a cache object, sized zero, and only its pool is
            // used.
            int cacheSpace = mCachingEnabled ? sizeConfig.getCacheMemorySpace() : 0;
            int poolSpace = sizeConfig.getPoolMemorySpace();
            mSizeGroups.add(new SizeGroup(numBytesPerImage, cacheSpace, poolSpace, w, h, cfg));
        }

        // Fetch the default image cache space.
        ImageCacheSpace defaultConfig = config.getConfigDefault();
        // The default space becomes a fallback group marked by -1 bytes and dimensions and a null
        // config; it is appended last, so exact and near matches are always tried first.
        if (defaultConfig != null) {
            int poolSpace = defaultConfig.getPoolMemorySpace();
            int cacheSpace = mCachingEnabled ? defaultConfig.getCacheMemorySpace() : 0;
            mSizeGroups.add(new SizeGroup(-1, cacheSpace, poolSpace, -1, -1, null));
        }
    }

    @Override
    public synchronized DecodedImageImpl findExact(String cacheKey, int rotation, int width,
            int height, Bitmap.Config cfg, boolean allowUpscaling) {
        DecodedImageImpl result = null;
        if (mCachingEnabled) {
            // Search the caches of all size groups in order.
            int numSizeGroups = mSizeGroups.size();
            // Each group's cache lookup removes the matching entry, so a hit is taken out of the
            // cache and now belongs to the caller.
            for (int i = 0; i < numSizeGroups; i++) {
                SizeGroup group = mSizeGroups.get(i);
                result = group.mCache.get(cacheKey, rotation, width, height, cfg, allowUpscaling);
                if (result != null) {
                    String resultCacheKey = result.getCacheKey();
                    if (cacheKey.equals(resultCacheKey)) {
                        break;
                    }
                    // would have to be a different kind of image, because key differs - re-pool it
                    pool(result);
                    result = null;
                }
            }
            if (result != null) {
                // Only a hit that survives the key check is reset before being returned.
                result.reset(); // reset to prepare for reuse
            }
        }
        // Runs even when caching is disabled or nothing was found, so a lookup can also free
        // memory.
        checkMemory();
        return result;
    }

    @Override
    public synchronized void invalidate(String cacheKey) {
        if (mCachingEnabled) {
            mCacheValidationTracker.invalidate(cacheKey);
        }
    }

    @Override
    public synchronized void purge() {
        int numSizeGroups = mSizeGroups.size();
        if (mCachingEnabled) {
            // Invalidate all.
            mCacheValidationTracker.invalidateAll();

            // Purge all cached images.
            int i = 0;
            while (i < numSizeGroups) {
                SizeGroup g = mSizeGroups.get(i);
                // Purging a cache evicts every entry, and the eviction listener moves each one
                // into its group's pool; the pool pass below then empties those pools too, so
                // cached images end up recycled as well.
                g.mCache.purge();
                i++;
            }
        }

        // Purge pools.
        int i = 0;
        while (i < numSizeGroups) {
            SizeGroup g = mSizeGroups.get(i);
            FuzzyItemMemoryPool<DecodedImageImpl> pool = g.mPool;
            while (true) {
                // Drains the pool until remove returns null.
                DecodedImageImpl removedImage = pool.remove();
                if (removedImage == null) {
                    break;
                }
                // The purged images are forced to recycle the underlying bitmaps - avoid memory
                // leaking.
                removedImage.getRecycledData().recycle();
            }
            i++;
        }

    }

    @Override
    public synchronized void clear() {
        purge();
    }

    @Override
    public synchronized DecodedImageImpl get(int width, int height, Bitmap.Config cfg) {
        DecodedImageImpl result = null;
        int reqBytes = BitmapUtil.getBytesRequiredForBitmap(width, height, cfg);

        // recycle for same exact requirements, even if not head of list
        int numSizeGroups = mSizeGroups.size();
        int i = 0;
        while (i < numSizeGroups && result == null) {
            SizeGroup sizeGroup = mSizeGroups.get(i);
            FuzzyItemMemoryPool<DecodedImageImpl> pool = sizeGroup.mPool;
            // First sweep over all groups passes 0 as the second argument; only if every group
            // returns null does the second sweep retry with mMaxPoolWaste.
            result = pool.get(reqBytes, 0);
            i++;
        }
        // recycle anything where maximum waste is met, even if not head of list
        i = 0;
        while (i < numSizeGroups && result == null) {
            SizeGroup sizeGroup = mSizeGroups.get(i);
            FuzzyItemMemoryPool<DecodedImageImpl> pool = sizeGroup.mPool;
            result = pool.get(reqBytes, mMaxPoolWaste);
            i++;
        }
        checkMemory();

        if (result == null) {
            // allocate the size of the matching pool group, otherwise the requested size
            int reqWidth = width;
            int reqHeight = height;
            Bitmap.Config reqCfg = cfg;
            // No pooled image fits, so the allocation size is chosen from the pool group that the
            // requested byte count would later be pooled into.
            SizeGroup poolGroup = findPoolGroup(BitmapUtil.getBytesRequiredForBitmap(width, height,
                    cfg));
            if (poolGroup == null || poolGroup.mNumBytesPerImage == -1) {
                // Safe to check the square of max (w, h) and accept if it produces a waste that is
                // not more than the maximum accepted.
                int squareSize = Math.max(width, height);
                // For a missing or fallback group the bitmap is widened to a square of the larger
                // side when that adds no more than mMaxPoolWaste bytes; otherwise the exact
                // requested size is allocated.
                if (BitmapUtil.getBytesRequiredForBitmap(squareSize, squareSize, cfg) - reqBytes <= mMaxPoolWaste) {
                    reqWidth = squareSize;
                    reqHeight = squareSize;
                }
            } else {
                // Closest size was OK to use.
                reqWidth = poolGroup.mWidth;
                reqHeight = poolGroup.mHeight;
                reqCfg = poolGroup.mCfg;
            }
            result = new DecodedImageImpl(this, reqWidth, reqHeight, reqCfg);
        }
        // Whether reused or new, the image is cleared of any cache key and reconfigured to the
        // requested dimensions, which may be smaller than its allocation.
        result.reset();
        result.setCacheKey(null); // reset
        result.reconfigure(width, height, cfg);
        return result;
    }

    @Override
    public synchronized void recycle(DecodedImageImpl image) {
        long freeMem = MemoryUsage.getNumFreeBytesOnHeap();
        long missingMem = mMinHeapAvailable - freeMem;

        // Same as freeMem - mMinHeapAvailable > size: with a 4 MB minimum and 10 MB free,
        // missingMem is -6 MB, so a 2 MB image is kept (2 - 6 < 0) but a 7 MB image is not.
        if (image.getSize() + missingMem < 0) {
            // we can handle this recycle, execute it
            doRecycle(image);
        } else {
            // not enough free heap to keep the image - free memory from caches and pools instead
            if (missingMem > 0) {
                removeMemoryFromCacheAndPools(missingMem);
            }
        }
    }

    private synchronized void checkMemory() {
        long freeMem = MemoryUsage.getNumFreeBytesOnHeap();
        long missingMem = mMinHeapAvailable - freeMem;
        if (missingMem > 0) {
            removeMemoryFromCacheAndPools(missingMem);
        }
    }

    private void doRecycle(DecodedImageImpl image) {
        boolean recycledIntoMemoryCache = false;
        if (mCachingEnabled) {
            String cacheKey = image.getCacheKey();
            if (cacheKey != null) {
                SizeGroup g = findCacheGroup(image);
                if (g != null) {
                    // An image keeps the first invalidation object created for it, so later
                    // recycles reuse it.
                    if (!image.hasInvalidationObject()) {
                        image.setInvalidationObject(mCacheValidationTracker.create(cacheKey));
                    }
                    g.mCache.put(image);
                    recycledIntoMemoryCache = true;
                }
            }
        }
        if (!recycledIntoMemoryCache) {
            pool(image);
        }
    }

    private synchronized void pool(DecodedImageImpl image) {
        // Images for which no pool group exists are not stored anywhere.
        SizeGroup g = findPoolGroup(image.getSize());
        if (g != null) {
            FuzzyItemMemoryPool<DecodedImageImpl> pool = g.mPool;
            pool.add(image);
        }
    }

    private SizeGroup findCacheGroup(DecodedImageImpl targetImg) {
        // first pass - group with the same largest dimension and config
        int numSizeGroups = mSizeGroups.size();
        int i = 0;
        while (i < numSizeGroups) {
            SizeGroup sizeGroup = mSizeGroups.get(i);
            // A group matches when its larger side equals the image's larger side and its config
            // equals the bitmap's config; the fallback group's -1 side never matches here.
            if (Math.max(sizeGroup.mWidth, sizeGroup.mHeight) ==
                    Math.max(targetImg.getWidth(), targetImg.getHeight()) &&
                    sizeGroup.mCfg == targetImg.getRecycledData().getConfig()) {
                return sizeGroup;
            }
            i++;
        }
        i = 0;
        while (i < numSizeGroups) {
            SizeGroup g = mSizeGroups.get(i);
            if (g.mNumBytesPerImage == -1) { // fallback group - entries always safe to cache
                return g;
            }
            i++;
        }
        return null; // failed
    }

    /**
     * Returns the group an image of this byte size belongs in: an exact byte match first, then the
     * larger group with the least waste, then the fallback group.
     */
    private SizeGroup findPoolGroup(int poolNeedBytes) {
        int numSizeGroups = mSizeGroups.size();
        int i = 0;
        // first pass - seek exact group
        while (i < numSizeGroups) {
            SizeGroup g = mSizeGroups.get(i);
            if (g.mNumBytesPerImage == poolNeedBytes) {
                return g;
            }
            i++;
        }

        // second pass - seek the group with the least waste below the maximum pool waste
        SizeGroup bestPoolGroup = null;
        int minBytesWaste = Integer.MAX_VALUE;

        i = 0;
        while (i < numSizeGroups) {
            SizeGroup g = mSizeGroups.get(i);
            // Only strictly larger groups qualify, and waste must be strictly below mMaxPoolWaste:
            // needing 90,000 bytes with groups of 100,000 and 120,000 and a limit of 25,000 gives
            // wastes 10,000 and 30,000, so the first group is chosen.
            if (g.mNumBytesPerImage > poolNeedBytes) {
                int bytesWaste = g.mNumBytesPerImage - poolNeedBytes;
                if (bytesWaste < mMaxPoolWaste && bytesWaste < minBytesWaste) {
                    minBytesWaste = bytesWaste;
                    bestPoolGroup = g;
                }
            }
            i++;
        }
        if (bestPoolGroup != null) {
            return bestPoolGroup;
        }

        // third pass - just seek fallback group
        i = 0;
        while (i < numSizeGroups) {
            SizeGroup g = mSizeGroups.get(i);
            if (g.mNumBytesPerImage == -1) {
                return g; // entries always pooled
            }
            i++;
        }
        return null; // failed
    }

    private void removeMemoryFromCacheAndPools(long missingMem) {
        boolean removed = true;
        int numSizeGroups = mSizeGroups.size();
        // Visits groups round-robin, taking one slice from each per round, and stops once the
        // shortfall is covered or a whole round frees nothing, so it cannot loop forever on empty
        // groups.
        while (missingMem > 0 && removed) {
            removed = false;
            int i = 0;
            while (i < numSizeGroups && missingMem > 0) {
                SizeGroup g = mSizeGroups.get(i);
                long ret = removeFromGroup(g, missingMem);
                if (ret > 0) {
                    missingMem -= ret;
                    removed = true;
                }
                i++;
            }
        }
    }

    /**
     * Returns the bytes freed from one group; the cache is trimmed by up to the shortfall, and at
     * most one pooled image is released only if that was not enough.
     */
    private long removeFromGroup(SizeGroup g, long missingMem) {
        long removedBytes = 0;
        if (mCachingEnabled) {
            // removes only what's missing
            removedBytes = g.mCache.trimMemory((int) missingMem);
        }
        if (removedBytes < missingMem) {
            removedBytes += g.mPool.trimFirstImage();
        }
        return removedBytes;
    }

    /**
     * Bundles one configured size's pool and cache; the group itself is the cache's eviction
     * listener.
     */
    private class SizeGroup implements ImageMemoryCache.EvictionListener<DecodedImageImpl> {
        public static final int NO_SIZE = -1;
        public final FuzzyItemMemoryPool<DecodedImageImpl> mPool;
        public final ImageMemoryCache<DecodedImageImpl> mCache;
        public final int mNumBytesPerImage;
        public final Config mCfg;

        public final int mWidth;
        public final int mHeight;

        public SizeGroup(int numBytesPerImage, int memCache, int memPool, int w, int h, Config cfg) {
            mPool = new FuzzyItemMemoryPool<DecodedImageImpl>(numBytesPerImage, memPool);
            mCache = new ImageMemoryCache<DecodedImageImpl>(this, memCache);
            mNumBytesPerImage = numBytesPerImage;
            mCfg = cfg;
            mWidth = w;
            mHeight = h;
        }

        @Override
        public void onEvict(DecodedImageImpl image) {
            // Evicted cache entries are reused by pooling them in whichever group matches their
            // byte size, which need not be this one.
            pool(image);
        }

    }
}
