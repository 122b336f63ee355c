/*
 * Keeps decoded images after use so they can serve both as a memory cache, found again by key,
 * rotation and size, and as a pool of bitmaps reused for new decodes. Each configured space pairs
 * a size-and-color description with an ImagePool. A lookup picks the pool whose description fits
 * the request through ImagePoolSearch, then scans that pool with a comparator chosen per call, and
 * falls back to an optional generic pool. Every public entry point is synchronized because they
 * share one mutable search key. get, findExact and recycle also evict pooled images whenever free
 * heap drops below the configured minimum.
 */
package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap.Config;
import android.os.Build;

import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.imageio.ImageDescription;
import com.velnenor.picnic.util.BitmapUtil;
import com.velnenor.picnic.util.MemoryUsage;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.WeakHashMap;

public class DecodedImageImplCacheAndPool implements DecodedImageMemoryCache, DecodedImageImplMemoryPool {

    /**
     * Stateless comparators shared by all instances; each returns 0 for an acceptable match, and
     * the pool searches take the first such match rather than the best one.
     */
    private static final ExactSizeImageSearch sExactSizeSearch = new ExactSizeImageSearch();
    private static final ExactKeyImageSearch sExactImageSearch = new ExactKeyImageSearch();
    private static final UpscaledExactImageSearch sUpscaledExactImageSearch = new UpscaledExactImageSearch();
    private static final ImagePoolSearch sImagePoolSearch = new ImagePoolSearch();

    /**
     * Searched in configuration order, so when several spaces fit a request the earliest listed
     * one wins.
     */
    private final ArrayList<ConfigAndPool> mPools = new ArrayList<ConfigAndPool>();
    /**
     * Null unless the default space gives a positive cache or pool size; images that fit no
     * configured space are then not pooled at all.
     */
    private ImagePool mGenericImagePool;

    /**
     * One reused search key instead of a new object per lookup; it is only valid until the next
     * getSearchKey call, which is why every caller holds this object's monitor.
     */
    private final ImageConfig mTmpConfigForSearch = new ImageConfig(null, 0, 0, 0, null);
    /**
     * Not static since it reads mMaxWaste from this instance.
     */
    private final FuzzyCompareIgnoresKey sFuzzyCompareIgnoresKey = new FuzzyCompareIgnoresKey();

    /**
     * Heap bytes to keep free; when fewer are free, pooled images are evicted.
     */
    private final int mMinHeapAvailable;
    /**
     * Largest number of extra bytes an allocation or a reused bitmap may have beyond what the
     * request needs.
     */
    private final int mMaxWaste;
    private final boolean mUseExact;

    private final boolean mCachingEnabled;
    /**
     * Maps each invalidation object to a weak reference to itself, so an entry lasts only while
     * some image still holds that object, and the map can hand back the existing instance for a
     * key.
     */
    private final WeakHashMap<CacheInvalidationObject, WeakReference<CacheInvalidationObject>> mCacheInvalidation;

    public DecodedImageImplCacheAndPool(ImageCacheConfig config) {
        mUseExact = config.getUseExactBitmapSize();
        mMinHeapAvailable = config.getMinFreeBytes();
        mMaxWaste = config.getMaxPoolWaste();

        for (ImageCacheSpace space : config.getConfigList()) {
            // Rotation -1 and a null key mark a pool description; only its width, height and color
            // are compared when choosing a pool.
            ImageConfig cfg = new ImageConfig(null, -1, space.getSize().mWidth,
                    space.getSize().mHeight, space.getColor());
            long cacheMemSpace = space.getCacheMemorySpace();
            long poolMemSpace = space.getPoolMemorySpace();
            ImagePool pool = new ImagePool(cacheMemSpace, poolMemSpace);
            mPools.add(new ConfigAndPool(cfg, pool));
        }
        ImageCacheSpace defaultCfg = config.getConfigDefault();
        long cacheSize = 0;
        long poolSize = 0;
        if (defaultCfg != null) {
            poolSize = defaultCfg.getPoolMemorySpace();
            cacheSize = defaultCfg.getCacheMemorySpace();
        }
        // With a null default, or both sizes zero, there is no generic pool.
        if (poolSize > 0 || cacheSize > 0) {
            mGenericImagePool = new ImagePool(cacheSize, poolSize);
        }

        mCachingEnabled = config.isMemoryCachingEnabled();
        // The invalidation map exists only with caching on; every method that touches it checks
        // mCachingEnabled first.
        if (mCachingEnabled) {
            mCacheInvalidation = new WeakHashMap<CacheInvalidationObject, WeakReference<CacheInvalidationObject>>();
        } else {
            mCacheInvalidation = null;
        }
    }

    /**
     * Returns an image for a new decode at the given size, reusing a pooled one when it fits and
     * allocating otherwise; the result is always reset and has no cache key, so a reused cache
     * entry stops answering findExact.
     */
    @Override
    public synchronized DecodedImageImpl get(int width, int height, Config config) {
        final ImageDescription searchKey = getSearchKey(null, -1, width, height, config);
        final boolean reconfigure = canReconfigure();
        // Fuzzy matching, which reuses a larger allocation, applies when bitmaps can be
        // reconfigured or exact sizes are not required; otherwise only an image allocated at
        // exactly this size and config is taken.
        final boolean useMemoryOptimized = reconfigure || !mUseExact;
        // allowCreate true lets each ImagePool decline while it holds less than its cache size, so
        // recently recycled images stay available to findExact.
        DecodedImageImpl found = findInPool(searchKey, sImagePoolSearch,
                useMemoryOptimized ? sFuzzyCompareIgnoresKey : sExactSizeSearch, true);

        checkMemory();

        if (found == null) {
            int allocW = width;
            int allocH = height;
            // Allocates a square of the longer side, e.g. 200x100 becomes 200x200 with twice the
            // pixels, so a later request of either orientation with a 200 side can match it; if
            // the extra bytes exceed mMaxWaste, the exact 200x100 is allocated instead.
            if (useMemoryOptimized) {
                allocW = Math.max(width, height);
                allocH = allocW;
                final int frameBytes = BitmapUtil.getBytesRequiredForBitmap(width, height, config);
                final int allocatedBytes = BitmapUtil.getBytesRequiredForBitmap(allocW, allocH, config);
                if (allocatedBytes - frameBytes > mMaxWaste) {
                    allocW = width;
                    allocH = height;
                }
            }
            found = new DecodedImageImpl(this, allocW, allocH, config);
        }
        found.reset();
        found.setCacheKey(null);
        // Shrinks the possibly larger pooled allocation to the requested frame, which Bitmap
        // reconfiguration permits only from API 19.
        if (reconfigure) {
            found.reconfigure(width, height, config);
        }

        return found;
    }

    /**
     * Looks up a cached decode by key, rotation (-1 accepts any) and frame; allowCreate false
     * makes every matching pool scan its entries however full it is. A hit is removed from its
     * pool and reset before it is returned.
     */
    @Override
    public synchronized DecodedImageImpl findExact(String key, int rotation, int width, int height, Config config,
            boolean upscale) {
        ImageDescription cacheKey = getSearchKey(key, rotation, width, height, config);

        // With upscale, the stored image only has to match the request on its longer side, and the
        // other requested dimension is not checked.
        Comparator<ImageDescription> imageSearch = upscale ? sUpscaledExactImageSearch : sExactImageSearch;

        DecodedImageImpl pooledImg = findInPool(cacheKey, sImagePoolSearch, imageSearch, false);
        if (pooledImg != null) {
            pooledImg.reset();
        }

        checkMemory();

        return pooledImg;
    }

    /**
     * Flags the shared invalidation object for this key and forgets it; images already holding
     * that object keep it, and images recycled later under the same key get a fresh one.
     */
    @Override
    public synchronized void invalidate(String key) {
        if (mCachingEnabled) {
            CacheInvalidationObject o = findInvalidationObject(key);
            if (o != null) {
                o.invalidate();
                mCacheInvalidation.remove(o);
            }
        }
    }

    /**
     * Invalidates every live invalidation object; entries whose object was already collected yield
     * null and are skipped.
     */
    @Override
    public synchronized void purge() {
        if (mCachingEnabled) {
            for (WeakReference<CacheInvalidationObject> r : mCacheInvalidation.values()) {
                CacheInvalidationObject ob = r.get();
                if (ob != null) {
                    ob.invalidate();
                }
            }
            mCacheInvalidation.clear();
        }
    }

    @Override
    public synchronized void clear() {
        // Purges first, so invalidation state and pooled bitmaps are dropped together.
        purge();
        for (ConfigAndPool p : mPools) {
            p.mPool.clear();
        }
        if (mGenericImagePool != null) {
            mGenericImagePool.clear();
        }
    }

    /**
     * The image itself serves as the search key, so it goes to the first configured pool whose
     * size and color it fits, else to the generic pool, which may be null.
     */
    @Override
    public synchronized void recycle(DecodedImageImpl img) {
        ImagePool pool = findPoolForImage(img, sImagePoolSearch);
        if (pool == null) {
            pool = mGenericImagePool;
        }
        boolean usePool = false;

        final long freeAgainst = MemoryUsage.getNumFreeBytesOnHeap();
        // Positive when the heap is already below the minimum free bytes. Example: with a 4 MB
        // minimum and 10 MB free this is -6 MB; a 2 MB image is pooled (2 - 6 < 0), while a 7 MB
        // image is not and its data is recycled.
        final long leftToFree = mMinHeapAvailable - freeAgainst;
        // Only pool the image if the heap keeps enough free memory with it retained.
        if (img.getSize() + leftToFree < 0) {
            if (pool != null) {
                // pool.recycle returns false when the image alone is at least the pool's whole
                // capacity.
                usePool = pool.recycle(img);
            }
        } else if (leftToFree > 0) {
            removeMemoryFromPools(leftToFree);
        }

        // Images with the same key share one invalidation object, reused from the map while still
        // alive, so one invalidate(key) call flags the object they all hold.
        if (usePool) {
            if (mCachingEnabled) {
                String key = img.getCacheKey();
                if (key != null && !img.hasInvalidationObject()) {
                    CacheInvalidationObject inval = findInvalidationObject(img.getCacheKey());
                    if (inval == null) {
                        inval = new CacheInvalidationObject(key);
                        mCacheInvalidation.put(inval, new WeakReference<CacheInvalidationObject>(inval));
                    }
                    img.setInvalidationObject(inval);
                }
            }
        } else {
            // Images that were not pooled have their bitmap data released right away.
            img.getData().recycle();
        }
    }

    // Evicts the largest image of each pool per round until enough memory is freed or nothing was removed.
    private void removeMemoryFromPools(long memoryToFree) {
        boolean madeProgress = true;
        // Stops as soon as a round removes nothing, so empty pools cannot keep the loop running.
        while (madeProgress && memoryToFree > 0) {
            long removed = 0;
            // The generic pool's eviction seeds removed, so a round that frees memory only there
            // still counts as progress.
            if (mGenericImagePool != null) {
                removed = mGenericImagePool.removeLargestImageFromPool();
                memoryToFree -= removed;
            }

            for (ConfigAndPool p : mPools) {
                // Configured pools are trimmed only while memory is still owed; memoryToFree may
                // end negative because whole images are evicted.
                if (memoryToFree <= 0) {
                    break;
                }
                final long freed = p.mPool.removeLargestImageFromPool();
                removed += freed;
                memoryToFree -= freed;
            }
            madeProgress = removed > 0;
        }
    }

    /**
     * Reentrant locking lets this run under the monitor its callers already hold. Example: a 4 MB
     * minimum with 3 MB free evicts pooled images until at least 1 MB is freed or the pools are
     * empty.
     */
    private synchronized void checkMemory() {
        final long freeAgainst = MemoryUsage.getNumFreeBytesOnHeap();
        final long wantedFree = mMinHeapAvailable - freeAgainst;
        if (wantedFree > 0) {
            removeMemoryFromPools(wantedFree);
        }
    }

    private boolean canReconfigure() {
        // API 19 is where Bitmap.reconfigure became available.
        return Build.VERSION.SDK_INT >= 19;
    }

    private CacheInvalidationObject findInvalidationObject(String key) {
        if (mCachingEnabled) {
            // Looks up with a temporary object built from the key, which finds the stored entry
            // only if CacheInvalidationObject equality follows its key; a collected referent gives
            // null.
            WeakReference<CacheInvalidationObject> c = mCacheInvalidation.get(new CacheInvalidationObject(key));
            if (c != null) {
                return c.get();
            }
        }
        return null;
    }

    /**
     * Returns the first configured pool the comparator accepts, or null; the generic pool is left
     * to the caller.
     */
    private ImagePool findPoolForImage(ImageDescription searchKey, Comparator<ImageDescription> searchAlgorithm) {
        ImagePool pool = null;
        final int n = mPools.size();
        for (int i = 0; i < n; i++) {
            ConfigAndPool cp = mPools.get(i);
            if (searchAlgorithm.compare(searchKey, cp.mConfig) == 0) {
                pool = cp.mPool;
                break;
            }
        }
        return pool;
    }

    /**
     * Tries pools in list order and stops at the first that yields an image; the generic pool is
     * tried last, and only when no configured pool did.
     */
    private DecodedImageImpl findInPool(ImageDescription searchKey, Comparator<ImageDescription> poolSearchAlgorithm,
            Comparator<ImageDescription> imageSearchAlgorithm, boolean allowCreate) {
        DecodedImageImpl img = null;
        final int n = mPools.size();
        for (int i = 0; i < n && img == null; i++) {
            ConfigAndPool cp = mPools.get(i);
            if (poolSearchAlgorithm.compare(searchKey, cp.mConfig) == 0) {
                img = cp.mPool.get(searchKey, imageSearchAlgorithm, allowCreate);
            }
        }
        if (img == null && mGenericImagePool != null) {
            img = mGenericImagePool.get(searchKey, imageSearchAlgorithm, allowCreate);
        }
        return img;
    }

    /**
     * Overwrites and returns the shared key, so the result must not be kept across calls or used
     * outside the monitor.
     */
    private ImageDescription getSearchKey(String key, int rotation, int width, int height, Config config) {
        mTmpConfigForSearch.mRotation = rotation;
        mTmpConfigForSearch.mKey = key;
        mTmpConfigForSearch.mWidth = width;
        mTmpConfigForSearch.mHeight = height;
        mTmpConfigForSearch.mConfig = config;
        return mTmpConfigForSearch;
    }

    /**
     * Pairs a pool with the description that decides which requests and recycled images belong to
     * it.
     */
    private static class ConfigAndPool {
        public ImageDescription mConfig;
        public ImagePool mPool;

        public ConfigAndPool(ImageDescription config, ImagePool pool) {
            mConfig = config;
            mPool = pool;
        }
    }

    /**
     * Chooses a pool by the request's longer side. For a landscape or square request the widths
     * must be equal and the height may not exceed the pool's; for portrait it is the reverse; the
     * color config must be the same. Example: pool 512x512 matches a 512x300 request, but not
     * 300x600, since 600 - 512 is not zero.
     */
    private static class ImagePoolSearch implements Comparator<ImageDescription> {
        @Override
        public int compare(ImageDescription searchKey, ImageDescription imageDescription) {
            int ret = 0;
            if (searchKey.getKeyWidth() >= searchKey.getKeyHeight()) {
                ret = searchKey.getKeyWidth() - imageDescription.getKeyWidth();
                if (searchKey.getKeyHeight() > imageDescription.getKeyHeight()) {
                    ret = -1;
                }
            } else {
                ret = searchKey.getKeyHeight() - imageDescription.getKeyHeight();
                if (searchKey.getKeyWidth() > imageDescription.getKeyWidth()) {
                    ret = -1;
                }
            }

            if (ret == 0) {
                ret = searchKey.getKeyConfig().ordinal() - imageDescription.getKeyConfig().ordinal();
            }
            return ret;
        }
    }

    /**
     * Accepts only an image allocated at exactly the requested width, height and color config;
     * rotation and key are ignored.
     */
    private static class ExactSizeImageSearch implements Comparator<ImageDescription> {
        @Override
        public int compare(ImageDescription searchKey, ImageDescription imageDescription) {
            int ret = searchKey.getKeyWidth() - imageDescription.getAllocatedWidth();
            if (ret == 0) {
                ret = searchKey.getKeyHeight() - imageDescription.getAllocatedHeight();
            }

            if (ret == 0) {
                ret = searchKey.getKeyConfig().ordinal() - imageDescription.getKeyConfig().ordinal();
            }

            return ret;
        }
    }

    /**
     * Cache lookup: keys must be equal, and stored entries with no key never match. Rotation must
     * match unless the request passes -1, the frame must fit per checkIfImagesFrameMismatch, and
     * the color config must be the same.
     */
    private static class ExactKeyImageSearch implements Comparator<ImageDescription> {
        @Override
        public int compare(ImageDescription searchKey, ImageDescription imageDescription) {
            int ret = 0;
            if (imageDescription.getCacheKey() != null) {
                ret = searchKey.getCacheKey().compareTo(imageDescription.getCacheKey());
            } else {
                ret = -1;
            }

            if (ret == 0 && searchKey.getKeyRotation() != -1) {
                ret = searchKey.getKeyRotation() - imageDescription.getKeyRotation();
            }

            if (checkIfImagesFrameMismatch(searchKey, imageDescription)) {
                ret = -1;
            }

            if (ret == 0) {
                ret = searchKey.getKeyConfig().ordinal() - imageDescription.getKeyConfig().ordinal();
            }

            return ret;
        }

        /**
         * Clamps the request to the stored image's source size when known, then compares short and
         * long sides regardless of orientation: a match needs equal long sides and a requested
         * short side at least the stored one. Example: stored 400x250 matches a 300x400 request
         * (long 400 = 400, short 300 >= 250), but not 500x300.
         */
        private boolean checkIfImagesFrameMismatch(ImageDescription searchKey, ImageDescription imageDescription) {
            int keyWidth = 0;
            int keyHeight = 0;
            if (imageDescription.hasSourceDimensions()) {
                keyWidth = Math.min(searchKey.getKeyWidth(), imageDescription.getSourceWidth());
                keyHeight = Math.min(searchKey.getKeyHeight(), imageDescription.getSourceHeight());
            } else {
                keyWidth = searchKey.getKeyWidth();
                keyHeight = searchKey.getKeyHeight();
            }

            int keyShort = Math.min(keyWidth, keyHeight);
            int keyLong = Math.max(keyWidth, keyHeight);

            int storedShort = Math.min(imageDescription.getKeyWidth(), imageDescription.getKeyHeight());
            int storedLong = Math.max(imageDescription.getKeyWidth(), imageDescription.getKeyHeight());

            return !(keyShort >= storedShort && keyLong == storedLong);

        }

    }

    /**
     * Like the exact key search, but the size check compares only the stored image's longer side
     * with the same request dimension: stored 400x250 needs a requested width of 400 and accepts
     * any height.
     */
    private static class UpscaledExactImageSearch implements Comparator<ImageDescription> {
        @Override
        public int compare(ImageDescription searchKey, ImageDescription imageDescription) {
            int ret = 0;
            if (imageDescription.getCacheKey() != null) {
                ret = searchKey.getCacheKey().compareTo(imageDescription.getCacheKey());
            } else {
                ret = -1;
            }

            if (ret == 0 && searchKey.getKeyRotation() != -1) {
                ret = searchKey.getKeyRotation() - imageDescription.getKeyRotation();
            }

            if (ret == 0) {
                if (imageDescription.getKeyWidth() >= imageDescription.getKeyHeight()) {
                    ret = searchKey.getKeyWidth() - imageDescription.getKeyWidth();
                } else {
                    ret = searchKey.getKeyHeight() - imageDescription.getKeyHeight();
                }
            }

            if (ret == 0) {
                ret = searchKey.getKeyConfig().ordinal() - imageDescription.getKeyConfig().ordinal();
            }

            return ret;
        }
    }

    /**
     * Reuse test for new decodes: a pooled allocation matches when the request fits inside it and
     * fills at least one of its sides, the color config is the same, and the unused bytes stay
     * within mMaxWaste.
     */
    private class FuzzyCompareIgnoresKey implements Comparator<ImageDescription> {
        @Override
        public int compare(ImageDescription searchKey, ImageDescription imageDescription) {
            int ret = 0;
            final int wSub = searchKey.getKeyWidth() - imageDescription.getAllocatedWidth();
            final int hSub = searchKey.getKeyHeight() - imageDescription.getAllocatedHeight();

            // True when one side is equal and neither side is larger than the allocation. Example:
            // a 512x512 allocation accepts 512x300 (wSub 0, hSub -212), but not 300x300, where
            // both differences are -212 and ret becomes -212.
            final boolean maybeSmaller = (wSub == 0 || hSub == 0) && wSub <= 0 && hSub <= 0;
            if (!maybeSmaller) {
                ret = wSub != 0 ? wSub : hSub;
            }

            if (ret == 0) {
                ret = searchKey.getKeyConfig().ordinal() - imageDescription.getKeyConfig().ordinal();
            }

            // Unused pixels times bytes per pixel of the stored config; e.g. 512x512 holding
            // 512x300 leaves 108544 unused pixels.
            final int allocWaste = (imageDescription.getAllocatedWidth() * imageDescription.getAllocatedHeight()
                    - searchKey.getKeyWidth() * searchKey.getKeyHeight())
                    * BitmapUtil.getBytesRequiredForConfig(imageDescription.getKeyConfig());
            if (allocWaste > mMaxWaste) {
                ret = -1;
            }

            return ret;
        }
    }

    /**
     * Keeps recycled images in insertion order with a running byte total; below mCacheSize bytes
     * they are held only for cache lookups, and mPoolAndCacheSize caps the total.
     */
    private static class ImagePool {
        private final Deque<DecodedImageImpl> mGenericPool = new ArrayDeque<DecodedImageImpl>();
        /**
         * Sum of getSize() over the deque, kept by onAdd and onRemove; an image's size must not
         * change while it is pooled, or the total drifts.
         */
        private long mCurrentSize;
        private final long mCacheSize;
        private final long mPoolAndCacheSize;

        public ImagePool(long cacheSize, long poolSize) {
            mCacheSize = cacheSize;
            mPoolAndCacheSize = cacheSize + poolSize;
        }

        public synchronized void clear() {
            for (DecodedImageImpl im : mGenericPool) {
                im.getRecycledData().recycle();
            }
            mGenericPool.clear();
            mCurrentSize = 0;
        }

        public synchronized DecodedImageImpl get(ImageDescription searchKey,
                Comparator<ImageDescription> searchAlgorithm, boolean allowCreate) {
            DecodedImageImpl img = null;
            // While creating is allowed and the pool is still under its cache size, nothing is
            // taken, so the stored images stay as cache; cache lookups pass allowCreate false and
            // always search. The first match, oldest first, is removed and returned.
            if (!allowCreate || mCurrentSize >= mCacheSize) {
                Iterator<DecodedImageImpl> iterator = mGenericPool.iterator();
                while (iterator.hasNext()) {
                    DecodedImageImpl image = iterator.next();
                    if (searchAlgorithm.compare(searchKey, image) == 0) {
                        iterator.remove();
                        onRemove(image);
                        img = image;
                        break;
                    }
                }
            }
            return img;
        }

        /**
         * Evicts the single biggest image and returns its size, or 0 when the pool is empty; ties
         * keep the earliest one, and an image of size 0 is never picked.
         */
        public synchronized long removeLargestImageFromPool() {
            DecodedImageImpl worstImg = null;
            Iterator<DecodedImageImpl> iterator = mGenericPool.iterator();
            long worstSize = 0;
            while (iterator.hasNext()) {
                DecodedImageImpl pooledImage = iterator.next();
                final long pooledSize = pooledImage.getSize();
                if (pooledSize > worstSize) {
                    worstImg = pooledImage;
                    worstSize = pooledSize;
                }
            }

            if (worstImg != null && mGenericPool.remove(worstImg)) {
                onRemove(worstImg);
                worstImg.reset();
                worstImg.getData().recycle();
                return worstSize;
            }
            return 0;
        }

        /**
         * Rejects an image at least as big as the whole capacity; otherwise evicts the oldest
         * images until it fits, then appends it. Example: with a 10 MB capacity holding 8 MB, a 3
         * MB image evicts from the front until at most 7 MB remain.
         */
        public synchronized boolean recycle(DecodedImageImpl img) {
            final long addedSize = img.getSize();
            if (addedSize < mPoolAndCacheSize) {
                while (mCurrentSize + addedSize > mPoolAndCacheSize && !mGenericPool.isEmpty()) {
                    DecodedImageImpl im = mGenericPool.removeFirst();
                    onRemove(im);
                    im.reset();
                    im.getData().recycle();
                }
                mGenericPool.add(img);
                onAdd(img);
                return true;
            }
            return false;
        }

        private void onAdd(DecodedImageImpl add) {
            mCurrentSize += add.getSize();
        }

        private void onRemove(DecodedImageImpl remove) {
            mCurrentSize -= remove.getSize();
        }
    }

    /**
     * Mutable description used both as a pool's fixed size and color and as the reused search key;
     * it reports no allocation or source size, so only its key fields take part in the
     * comparisons.
     */
    private static class ImageConfig implements ImageDescription {
        private String mKey;
        private int mRotation;
        private int mWidth;
        private int mHeight;
        private Config mConfig;

        public ImageConfig(String key, int rotation, int width, int height, Config config) {
            mKey = key;
            mRotation = rotation;
            mWidth = width;
            mHeight = height;
            mConfig = config;
        }

        @Override
        public String getCacheKey() {
            return mKey;
        }

        @Override
        public int getKeyWidth() {
            return mWidth;
        }

        @Override
        public int getKeyHeight() {
            return mHeight;
        }

        @Override
        public Config getKeyConfig() {
            return mConfig;
        }

        @Override
        public int getKeyRotation() {
            return mRotation;
        }

        @Override
        public int getAllocatedHeight() {
            return 0;
        }

        @Override
        public int getAllocatedWidth() {
            return 0;
        }

        @Override
        public int getSourceHeight() {
            return 0;
        }

        @Override
        public int getSourceWidth() {
            return 0;
        }

        @Override
        public boolean hasSourceDimensions() {
            return false;
        }
    }
}
