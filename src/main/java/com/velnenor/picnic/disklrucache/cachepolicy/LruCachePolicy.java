package com.velnenor.picnic.disklrucache.cachepolicy;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.util.BackgroundThreadPoolExecutor;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A cache policy that imposes a limit on how much disk space an {@link ImageCache} instance can
 * use. The cache is based on a LRU (Least-Recently-Used) algorithm, which tries to make space
 * available by removing images based on when they were last used.
 */
public class LruCachePolicy implements ImageCachePolicy {
    private long mCurSizeInBytes;

    private boolean mIsInitialized;

    private boolean mIsOpen;

    private CleanupRunnable mCleanupRunnable;

    private final long mMaxSizeInBytes;

    private ThreadPoolExecutor mBackgroundExecutor;

    /**
     * Create a new instance of {@link LruCachePolicy}.
     * 
     * @param maxSizeInBytes
     *            The maximum size the disk cache should be allowed to grow to.
     */
    public LruCachePolicy(long maxSizeInBytes) {
        mBackgroundExecutor = createExecutor();
        mCleanupRunnable = new CleanupRunnable();
        mMaxSizeInBytes = maxSizeInBytes;
    }

    @Override
    public synchronized void onOpen(PolicyControlledImageCache cache) {
        mIsOpen = true;
    }

    @Override
    public synchronized void onRemove(PolicyControlledImageCache cache, CachedImage image) {
        try {
            // The total is read from disk on the first add or remove. If that read fails, the flag
            // stays false and the next event tries again.
            if (!mIsInitialized) {
                mCurSizeInBytes = cache.getTotalDiskSize();
                mIsInitialized = true;
            }

            mCurSizeInBytes -= image.getSize();
        } catch (PicnicException e) {
            // Ignore, we'll try again next time an image is removed
        }
    }

    @Override
    public synchronized void onPurge(PolicyControlledImageCache cache) {
        // After a purge the cache is empty, so no disk query is needed.
        mCurSizeInBytes = 0;
        mIsInitialized = true;
    }

    @Override
    public synchronized void onAdd(PolicyControlledImageCache cache, CachedImage image) {
        try {
            if (!mIsInitialized) {
                mCurSizeInBytes = cache.getTotalDiskSize();
                mIsInitialized = true;
            }

            mCurSizeInBytes += image.getSize();

            if (mCurSizeInBytes > mMaxSizeInBytes) {
                // The shared runnable trims whichever cache was passed in last.
                mCleanupRunnable.mDomain = cache;

                // onClose shuts the executor down, so an add after a close needs a new one.
                if (mBackgroundExecutor.isShutdown()) {
                    mBackgroundExecutor = createExecutor();
                }

                // Every add over the limit queues the same runnable on one thread. Extra runs do
                // nothing once the size is back under the limit.
                mBackgroundExecutor.execute(mCleanupRunnable);
            }
        } catch (PicnicException e) {
            // Ignore, we'll try again next time an image is added.
            mIsInitialized = false;
        }
    }

    @Override
    public synchronized void onClose(PolicyControlledImageCache cache) {
        mBackgroundExecutor.shutdownNow();
        mIsOpen = false;
    }

    private ThreadPoolExecutor createExecutor() {
        // Core size 0 and at most one thread, so cleanups never run at the same time and the
        // thread ends after 15 idle seconds.
        return new BackgroundThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    private class CleanupRunnable implements Runnable {
        private PolicyControlledImageCache mDomain;

        @Override
        public void run() {
            synchronized (LruCachePolicy.this) {
                // A cleanup still queued after onClose returns without touching the cache.
                if (!mIsOpen) {
                    return;
                }

                try {
                    if (mCurSizeInBytes > mMaxSizeInBytes) {
                        int maxFetchNumber = 10;
                        boolean errorInLastFetch = false;
                        // This loop never lowers mCurSizeInBytes itself. It ends once the size
                        // drops to the limit, a fetch comes back empty, or a remove in the last
                        // batch returns false.
                        while (mCurSizeInBytes > mMaxSizeInBytes && !errorInLastFetch) {
                            List<CachedImage> oldestImages = mDomain.getOldestImages(maxFetchNumber);
                            // The batch size doubles on every pass (10, 20, 40, ...), so a cache
                            // with many small images is trimmed in a few queries.
                            maxFetchNumber *= 2;

                            if (oldestImages.isEmpty()) {
                                break;
                            }

                            for (CachedImage image : oldestImages) {
                                if (mCurSizeInBytes <= mMaxSizeInBytes) {
                                    break;
                                }

                                if (!mDomain.remove(image)) {
                                    errorInLastFetch = true;
                                }
                            }
                        }

                        // Errors might have built up, fix them
                        long totalDiskSize = mDomain.getTotalDiskSize();
                        // The running total is replaced with the measured disk size, so any drift
                        // from add and remove events is dropped after each cleanup.
                        mCurSizeInBytes = totalDiskSize;
                    }
                } catch (PicnicException e) {
                    // Ignore, we'll try again next time an image is added or removed
                    mIsInitialized = false;
                }
            }
        }
    }
}
