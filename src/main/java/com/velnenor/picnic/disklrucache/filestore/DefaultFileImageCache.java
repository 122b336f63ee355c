/*
 * Combines named image domains and thumbnail areas behind one cache, and can keep an in-memory
 * index of their records for faster lookups and queries. After the first open(), list() runs on
 * the background executor and fills mRecords (image key to thumbnail records) and mImages (image
 * key to image data record) from the metadata store. It then sets mMemoryCacheAvailable, after
 * which findAndLock() and query() use the maps instead of the database. The monitor callbacks keep
 * the maps in step with later adds, removes and purges. Usage is reference-counted: background
 * tasks take a reference with keepOpen() and release it with close(). Last-access updates are
 * batched in mUsageUpdates and written by a handler thread.
 */
package com.velnenor.picnic.disklrucache.filestore;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCacheDomainMonitor;
import com.velnenor.picnic.ImageCacheSpace;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.ThumbnailCacheMonitor;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.ReadableThumbnailArea;
import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.cachepolicy.LruCachePolicy;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;
import com.velnenor.picnic.disklrucache.metadata.ImageRecord;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.nativeio.PicnicIOStreamPool;
import com.velnenor.picnic.util.DiskMonitor;
import com.velnenor.picnic.util.Size;
import com.velnenor.picnic.util.ThreadUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultFileImageCache
        implements ImageAndThumbnailCache, ImageCacheDomainMonitor, ThumbnailCacheMonitor {

    /**
     * Delay before a batch of queued last-access updates is written, so that many reads share one
     * metadata write.
     */
    private static final int LAST_ACCESS_UPDATE_DELAY_MS = 1000;
    /**
     * Once more than this many records are queued and a delayed write is already pending,
     * updateLastAccess() asks for an immediate write as well.
     */
    private static final int LAST_ACCESS_UPDATE_MAXIMUM = 2000;
    /**
     * At this many queued records or more, new last-access updates are dropped rather than queued.
     */
    private static final int LAST_ACCESS_UPDATE_MAXIMUM_DISCARD = 4000;
    /**
     * Number of attempts list() makes to read the metadata while it fails with a locked-database
     * error or returns null.
     */
    private static final int NUM_CACHE_LIST_RETRIES = 5;
    private final ImageMetadataDomain mAllImageMetadata;
    private final ThumbnailMetadataArea mAllThumbnailMetadata;
    /**
     * Reader built on mAllThumbnailMetadata; it answers findAndLock() until the in-memory index is
     * ready, and it serves every lock() call.
     */
    private final ReadableThumbnailArea mThumbnailReader;
    private volatile HandlerThread mUsageUpdateThread = new HandlerThread("LRU Update");
    private volatile Handler mUsageUpdateHandler;
    private final boolean mReadOnly;
    /**
     * Set to true by list() once both maps have been loaded; until then, the monitor callbacks
     * that check it ignore changes, and lookups go to the database.
     */
    private final AtomicBoolean mMemoryCacheAvailable = new AtomicBoolean(false);
    /**
     * In-memory index from image key to every thumbnail record of that image, across all areas;
     * guarded by its own monitor.
     */
    private final HashMap<String, List<ThumbnailRecord>> mRecords
            = new HashMap<String, List<ThumbnailRecord>>();
    /**
     * Holds one image data record per key across all domains; when a key is added from a second
     * domain, the later record replaces the earlier one.
     */
    private final HashMap<String, ImageDataRecord> mImages
            = new HashMap<String, ImageDataRecord>();
    private volatile ScheduledExecutorService mBackgroundExecutor
            = new ScheduledThreadPoolExecutor(1);
    /**
     * Number of open() calls plus background references from keepOpen() not yet matched by
     * close(); guarded by this object's monitor.
     */
    private int mUseCount = 0;
    /**
     * Same entries as mAreas, kept sorted by ThumbnailCacheAndConfig.compareTo so
     * findThumbnailWriteArea() can scan them from the largest size down.
     */
    private final ArrayList<ThumbnailCacheAndConfig> mCaches
            = new ArrayList<ThumbnailCacheAndConfig>();
    private final Map<String, ImageCacheDomain> mDomains
            = new HashMap<String, ImageCacheDomain>();
    private final Map<String, ThumbnailCacheAndConfig> mAreas
            = new HashMap<String, ThumbnailCacheAndConfig>();
    private final DiskMonitor mDiskMonitor;
    private final CacheMetadataProvider mMetadataProvider;
    /**
     * Records read since the last write, waiting for updateQueuedUsage(); a set, so repeated reads
     * of one record queue it once.
     */
    private final Set<ThumbnailRecord> mUsageUpdates = new HashSet<ThumbnailRecord>();
    /**
     * Scratch list that updateQueuedUsage() fills and clears under its own lock, so the usage set
     * is held only while it is copied.
     */
    private final List<ThumbnailRecord> mTmpRecords = new ArrayList<ThumbnailRecord>();
    private final boolean mUseMemoryIndex;

    /**
     * Create a new instance of the default implementation of the file-based
     * image cache.
     *
     * @param metaReaderWriterProvider Provider for interfaces to the database
     *     where meta-data are stored.
     * @param diskMonitor Used to monitor available disk.
     * @param context Context of the application.
     * @param useMemoryIndex True if the file-information should be loaded into
     *     memory for faster queries.
     * @param readOnly True if the created instance should be read-only.
     *     false otherwise.
     */
    public DefaultFileImageCache(final CacheMetadataProvider metaReaderWriterProvider,
            final Context context, final DiskMonitor diskMonitor, final boolean useMemoryIndex,
            final boolean readOnly) {
        mMetadataProvider = metaReaderWriterProvider;
        mDiskMonitor = diskMonitor;
        mUseMemoryIndex = useMemoryIndex;
        mAllImageMetadata = mMetadataProvider.createImageDomain(null);
        mAllThumbnailMetadata = mMetadataProvider.createThumbnailArea(null);
        mThumbnailReader = new ThumbnailFileCacheArea(
                null,
                mAllThumbnailMetadata,
                null,
                null,
                null,
                readOnly,
                mBackgroundExecutor,
                new PicnicIOStreamPool());
        // The thread must be started before getLooper() can return its looper for the handler.
        mUsageUpdateThread.start();
        mUsageUpdateHandler = new UsageUpdateHandler(mUsageUpdateThread.getLooper(), this);
        mReadOnly = readOnly;
    }

    @Override
    public String getAreaName() {
        return null;
    }


    /**
     * Returns the existing domain when the name is already registered; in that case the given
     * selector and size are ignored. When the memory index is enabled, the new domain reports its
     * changes to this object through onAdd, onRemove and onPurge.
     */
    @Override
    public ImageCacheDomain addImageDomain(final String name,
            final CacheDirectorySelector directorySelector,
            final long maxSize) {
        synchronized (mDomains) {
            if (mDomains.containsKey(name)) {
                return mDomains.get(name);
            }
            final ImageMetadataDomain domain = mMetadataProvider.createImageDomain(name);
            ImageCacheDomain fileDomain = new ImageFileDataDomain(name,
                    domain, directorySelector,
                    new LruCachePolicy(maxSize),
                    mDiskMonitor, mReadOnly, mBackgroundExecutor);
            mDomains.put(name, fileDomain);
            if (mUseMemoryIndex) {
                fileDomain.addMonitor(this);
            }
            return fileDomain;
        }
    }

    @Override
    public ImageCacheDomain getImageDomain(final String domainName) {
        synchronized (mDomains) {
            return mDomains.get(domainName);
        }
    }

    /**
     * Like addImageDomain, a repeated name returns the existing area and ignores the new config.
     * Each new area is added to both mAreas and the sorted mCaches; the lock on mAreas is taken
     * before the lock on mCaches.
     */
    @Override
    public ReadWriteThumbnailArea addThumbnailArea(final String name,
            final CacheDirectorySelector directorySelector,
            final ImageCacheSpace config) {
        ThumbnailCacheAndConfig cacheAndConfig = null;
        synchronized (mAreas) {
            if (mAreas.containsKey(name)) {
                return mAreas.get(name).mArea;
            }
            final ThumbnailMetadataArea metadataCache = mMetadataProvider.createThumbnailArea(name);
            final ReadWriteThumbnailArea areaCache = new ThumbnailFileCacheArea(
                    name,
                    metadataCache,
                    directorySelector,
                    new LruCachePolicy(config.getDiskSpace()),
                    mDiskMonitor,
                    mReadOnly,
                    mBackgroundExecutor,
                    new PicnicIOStreamPool());
            cacheAndConfig = new ThumbnailCacheAndConfig(areaCache, config);
            mAreas.put(name, cacheAndConfig);
            if (mUseMemoryIndex) {
                cacheAndConfig.mArea.addMonitor(this);
            }
            synchronized (mCaches) {
                mCaches.add(cacheAndConfig);
                // Sorting after every add keeps mCaches ordered as findThumbnailWriteArea()
                // expects.
                Collections.sort(mCaches);
            }
        }
        return cacheAndConfig.mArea;
    }

    @Override
    public ReadWriteThumbnailArea getThumbnailArea(final String areaName) {
        synchronized (mAreas) {
            final ThumbnailCacheAndConfig cache = mAreas.get(areaName);
            return cache != null ? cache.mArea : null;
        }
    }

    /**
     * Picks the area a thumbnail should be written to, or returns null when the cache is read-only
     * or nothing matches. Because mCaches is sorted ascending, the backward scan tries fixed-size
     * areas from the largest pixel count down, and it tries areas with no size last. The first
     * area whose size and color both fit is returned.
     */
    @Override
    public ReadWriteThumbnailArea findThumbnailWriteArea(final ThumbnailWriteValue findValue) {
        if (mReadOnly) {
            return null;
        }
        ThumbnailCacheAndConfig best = null;
        final Bitmap.Config colors = findValue.getQuality();
        final int targetSize = findValue.getWidth();
        final int targetSizeSafe = findValue.getHeight();
        synchronized (mCaches) {
            for (int i = mCaches.size() - 1; i >= 0; --i) {
                ThumbnailCacheAndConfig cache = mCaches.get(i);
                // An area without a fixed size or color accepts any value.
                boolean match = true;
                final Bitmap.Config cacheColor = cache.mConfig.getColor();
                final Size size = cache.mConfig.getSize();
                // Only one dimension is compared: the width for landscape or square values,
                // otherwise the height. For a 320x240 value, an area sized 320x180 matches, but
                // one sized 240x320 does not.
                final boolean useWidth = targetSize >= targetSizeSafe;
                if (size != null) {
                    if (useWidth) {
                        match = size.mWidth == targetSize;
                    } else {
                        match = size.mHeight == targetSizeSafe;
                    }
                }
                // A null area color accepts any quality; otherwise the Bitmap.Config must be
                // identical.
                if (cacheColor != null && cacheColor != colors) {
                    match = false;
                }
                if (match) {
                    best = cache;
                    break;
                }
            }
        }
        return best != null ? best.mArea : null;
    }

    /**
     * With the memory index, only the records stored under the search key are tried, first with
     * scale 1 and then, if nothing is accepted, with the looser 0.95. Without the index, the
     * search goes to the database-backed reader. The caller owns the returned lock and must close
     * it; the result is null when nothing matches.
     */
    @Override
    public ThumbnailReadLock findAndLock(final ThumbnailSearchValue findValue)
            throws PicnicException {
        ThumbnailReadLock matching = null;
        if (mMemoryCacheAvailable.get()) {
            synchronized (mRecords) {
                List<ThumbnailRecord> records = mRecords.get(findValue.getKey());
                if (records != null) {
                    matching = findAndLock(findValue, records, 1f);
                    if (matching == null) {
                        matching = findAndLock(findValue, records, 0.95f);
                    }
                }
            }

        } else {
            matching = mThumbnailReader.findAndLock(findValue);
        }
        return matching;
    }

    /**
     * Locks each candidate in turn and keeps at most one lock open: the best accepted record so
     * far. The replaced best and any rejected locks are closed at once. Records whose lock()
     * returns null are skipped.
     */
    private ThumbnailReadLock findAndLock(final ThumbnailSearchValue findValue,
            final List<ThumbnailRecord> records, float scale)
                    throws PicnicException {
        ThumbnailReadLock matching = null;
        for (ThumbnailRecord record : records) {
            ThumbnailReadLock current = mThumbnailReader.lock(record);
            if (current != null && findValue.accepts(current.getRecord(), scale)) {
                if (matching != null) {
                    if (findValue.isBetter(current.getRecord(), matching.getRecord())) {
                        matching.close();
                        matching = current;
                        current = null;
                    }
                } else {
                    matching = current;
                    current = null;
                }

            }
            if (current != null) {
                current.close();
            }
        }
        return matching;
    }

    /**
     * Queues the record for a batched last-access write on the usage thread. The first record
     * queued schedules a write after LAST_ACCESS_UPDATE_DELAY_MS. When the queue has grown past
     * LAST_ACCESS_UPDATE_MAXIMUM, an immediate write is also requested. Does nothing when the
     * cache is read-only.
     */
    @Override
    public void updateLastAccess(final ThumbnailReadLock lock) {
        if (mReadOnly) {
            return;
        }
        synchronized (mUsageUpdates) {
            final int usageUpdateSize = mUsageUpdates.size();
            if (usageUpdateSize < LAST_ACCESS_UPDATE_MAXIMUM_DISCARD) {
                mUsageUpdates.add(lock.getRecord());
                // Message 0 is the only message the usage handler gets, so a pending one means a
                // write is already scheduled.
                if (!mUsageUpdateHandler.hasMessages(0)) {
                    mUsageUpdateHandler.sendEmptyMessageDelayed(0, LAST_ACCESS_UPDATE_DELAY_MS);
                } else if (usageUpdateSize > LAST_ACCESS_UPDATE_MAXIMUM) {
                    mUsageUpdateHandler.sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * Before the index is loaded, the whole query is passed to the metadata provider. Afterwards,
     * only the cache key filter is used, and it is required. At most one image description is
     * returned: it is built from the thumbnails when any exist, and otherwise from the image data
     * record alone. When neither map has the key, the result is empty.
     */
    @Override
    public CacheQueryResult query(final CacheQuery query) throws PicnicException {
        if (!mMemoryCacheAvailable.get()) {
            return mMetadataProvider.query(query);
        }
        if (query.getCacheKeyFilter() == null) {
            throw new IllegalArgumentException(
                    "The query must have at least one constraint filter.");
        }
        final CacheQueryResult result = new CacheQueryResult();
        ImageDataRecord imageData = null;
        synchronized (mImages) {
            imageData = mImages.get(query.getCacheKeyFilter());
        }
        boolean hasThumbnails = false;
        synchronized (mRecords) {
            final List<ThumbnailRecord> records = mRecords.get(query.getCacheKeyFilter());
            hasThumbnails = records != null && !records.isEmpty();
            if (hasThumbnails) {
                // Each record in the list holds the same image key, so the first one describes the
                // image. The image file comes from mImages and is null when only thumbnails are
                // cached.
                final ImageRecord image = records.get(0).getImageRecord();
                final String imageFile = imageData != null ? imageData.getFile() : null;
                final CacheQueryResult.ImageDescription imageDescription
                    = new CacheQueryResult.ImageDescription(image.getUri(), image.getKey(),
                            imageFile, image.getWidth(), image.getHeight());
                result.addImage(imageDescription);
                for (final ThumbnailRecord record : records) {
                    imageDescription.addThumbnail(new CacheQueryResult.Thumbnail(record.getWidth(),
                            record.getHeight(), record.getQuality(), record.getFile()));
                }
            }
        }
        if (!hasThumbnails && imageData != null) {
            final ImageRecord image = imageData.getImageRecord();
            final String imageFile = imageData.getFile();
            final CacheQueryResult.ImageDescription imageDescription
                = new CacheQueryResult.ImageDescription(image.getUri(),
                            image.getKey(), imageFile, image.getWidth(),
                            image.getHeight());
           result.addImage(imageDescription);
        }
        return result;
    }

    /**
     * Only the first of nested open() calls opens the stores; later ones just add a reference that
     * close() must release.
     */
    @Override
    public synchronized void open() throws PicnicException {
        if (mUseCount == 0) {
            doOpen();
        }
        ++mUseCount;
    }

    /**
     * Opens the provider, the combined reader and metadata, then every registered area and domain.
     * When the memory index is enabled, it starts list() in the background.
     */
    private void doOpen() throws PicnicException {
        mMetadataProvider.open();
        mThumbnailReader.open();
        mAllThumbnailMetadata.open();
        mAllImageMetadata.open();
        synchronized (mAreas) {
            for (ThumbnailCacheAndConfig cache : mAreas.values()) {
                cache.mArea.open();
            }
        }
        synchronized (mDomains) {
            for (ImageCacheDomain domain : mDomains.values()) {
                domain.open();
            }
        }
        // close() quits the usage looper and shuts the executor down, so a reopen needs a fresh
        // usage thread.
        if (mBackgroundExecutor.isShutdown()) {
            final HandlerThread usageThread = new HandlerThread("LRU Update");
            usageThread.start();
            mUsageUpdateHandler = new UsageUpdateHandler(usageThread.getLooper(), this);
            mUsageUpdateThread = usageThread;
        }
        if (mUseMemoryIndex) {
            if (mBackgroundExecutor.isShutdown()) {
                mBackgroundExecutor = new ScheduledThreadPoolExecutor(1);
            }
            mBackgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    list();
                }
            });
        }
    }

    /**
     * Builds the in-memory index. The reference taken by keepOpen() stops a concurrent close()
     * from shutting the stores while they are listed, and the close() at the end releases it. When
     * the cache was already closed, nothing is listed and no reference is taken.
     */
    private void list() {
        if (!keepOpen()) {
            return;
        }
        ThreadUtil.setAsBackgroundThread();
        boolean cachesListed = false;
        int retries = 0;
        while (retries < NUM_CACHE_LIST_RETRIES && !cachesListed) {
            try {
                // mRecords stays locked while it is rebuilt, so lookups never see a half-filled
                // map.
                synchronized (mRecords) {
                    final List<ThumbnailRecord> allRecords = mAllThumbnailMetadata.list();
                    if (allRecords != null) {
                        // The thumbnail map is cleared and rebuilt, but mImages below only
                        // receives puts, so existing entries stay in it.
                        mRecords.clear();
                        for (final ThumbnailRecord record : allRecords) {
                            final String key = record.getRecordKey();
                            List<ThumbnailRecord> records = mRecords.get(key);
                            if (records == null) {
                                records = new ArrayList<ThumbnailRecord>();
                                mRecords.put(key, records);
                            }
                            records.add(record);
                        }
                        cachesListed = true;
                    }
                }
                if (cachesListed) {
                    synchronized (mImages) {
                        final List<ImageDataRecord> images = mAllImageMetadata.list();
                        // A null image list counts as a failure, so the loop tries again even
                        // though the thumbnail map is already filled.
                        if (images != null) {
                            for (final ImageDataRecord image : images) {
                                mImages.put(image.getImageRecord().getKey(), image);
                            }
                            cachesListed = true;
                        } else {
                            cachesListed = false;
                        }
                    }
                }
            } catch (PicnicException e) {
                // Only a locked database is retried; any other error ends the attempts, and the
                // index stays unavailable.
                if (e.getError().getErrorType() != ErrorInfo.ErrorTypes.DATABASE_LOCKED_ERROR) {
                    break;
                }
            }
            ++retries;
        }
        if (cachesListed) {
            mMemoryCacheAvailable.set(true);
        }
        close();
    }

    /**
     * Takes an extra reference only while the cache is open, so a background task that ran after
     * the final close() does not reopen anything. A true result must be paired with close().
     */
    private boolean keepOpen() {
        boolean open = false;
        synchronized (this) {
            synchronized (this) {
                open = mUseCount > 0;
            }
            if (open) {
                ++mUseCount;
            }
        }
        return open;
    }

    @Override
    public ThumbnailReadLock lock(final ThumbnailRecord record) throws PicnicException {
        return mThumbnailReader.lock(record);
    }

    /**
     * Each call releases one reference. The stores, areas and domains are closed only when the
     * count reaches zero; at that point the usage looper is quit and the executor is shut down,
     * and doOpen() replaces both on the next open().
     */
    @Override
    public synchronized void close() {
        --mUseCount;
        if (mUseCount == 0) {
            mMetadataProvider.close();
            mThumbnailReader.close();
            mAllThumbnailMetadata.close();
            mAllImageMetadata.close();
            synchronized (mAreas) {
                for (ThumbnailCacheAndConfig caches : mAreas.values()) {
                    caches.mArea.close();
                }
            }
            synchronized (mDomains) {
                for (ImageCacheDomain domain : mDomains.values()) {
                    domain.close();
                }
            }
            Looper looper = mUsageUpdateThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            mBackgroundExecutor.shutdownNow();
        }
    }

    /**
     * Removes the source key from every thumbnail area, then from every image domain. Monitors
     * registered on them then drop the entries from the in-memory index.
     */
    @Override
    public void remove(final String sourceKey) throws PicnicException {
        if (mReadOnly) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "The cache is read-only."));
        }
        synchronized (mAreas) {
            for (ThumbnailCacheAndConfig caches : mAreas.values()) {
                caches.mArea.remove(sourceKey);
            }
        }
        synchronized (mDomains) {
            for (ImageCacheDomain domain : mDomains.values()) {
                domain.remove(sourceKey);
            }
        }
    }

    @Override
    public void flush() {
        synchronized (mAreas) {
            for (ThumbnailCacheAndConfig caches : mAreas.values()) {
                caches.mArea.flush();
            }
        }
        synchronized (mDomains) {
            for (ImageCacheDomain domain : mDomains.values()) {
                domain.flush();
            }
        }
    }

    /**
     * Clears both in-memory maps first, then purges every area and domain; the onPurge callbacks
     * that follow find nothing left to remove.
     */
    @Override
    public void purge() throws PicnicException {
        if (mReadOnly) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "The cache is read-only."));
        }
        synchronized (mRecords) {
            mRecords.clear();
        }
        synchronized (mImages) {
            mImages.clear();
        }
        synchronized (mAreas) {
            for (ThumbnailCacheAndConfig caches : mAreas.values()) {
                caches.mArea.purge();
            }
        }
        synchronized (mDomains) {
            for (ImageCacheDomain domain : mDomains.values()) {
                domain.purge();
            }
        }
    }

    @Override
    public boolean canRemove(final ImageCacheDomain cache, final ImageDataRecord record) {
        return true;
    }

    /**
     * mImages keeps one record per key, so it is removed only when the stored record came from
     * this domain. A removal from an older domain must not drop the newer entry that replaced it.
     */
    @Override
    public void onRemove(final ImageCacheDomain cache, final ImageDataRecord record) {
        final String cacheName = cache.getDomainName();
        if (!mMemoryCacheAvailable.get()) {
            return;
        }
        synchronized (mImages) {
            final String key = record.getImageRecord().getKey();
            final ImageDataRecord oldValue = mImages.get(key);
            if (oldValue != null && oldValue.getDomain().equals(cacheName)) {
                mImages.remove(key);
            }
        }
    }

    /**
     * Put overwrites, so the domain reporting last owns the key in mImages.
     */
    @Override
    public void onAdd(final ImageCacheDomain cache, final ImageDataRecord record) {
        if (!mMemoryCacheAvailable.get()) {
            return;
        }
        synchronized (mImages) {
            final String key = record.getImageRecord().getKey();
            mImages.put(key, record);
        }
    }

    @Override
    public void removeThumbnails(final String fileKey) throws PicnicException {
        if (mReadOnly) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "The cache is read-only."));
        }
        synchronized (mAreas) {
            for (ThumbnailCacheAndConfig cache : mAreas.values()) {
                cache.mArea.remove(fileKey);
            }
        }
    }

    @Override
    public boolean canRemoveThumbnail(final ReadWriteThumbnailArea cache,
            final ThumbnailRecord record) {
        return true;
    }

    /**
     * The record is matched by file path rather than by identity, and only the first match is
     * removed. A key whose list becomes empty is dropped, so query() and findAndLock() do not see
     * empty lists.
     */
    @Override
    public void onRemove(final ReadWriteThumbnailArea cache, final ThumbnailRecord record) {
        if (!mMemoryCacheAvailable.get()) {
            return;
        }
        synchronized (mRecords) {
            final String key = record.getImageRecord().getKey();
            final List<ThumbnailRecord> records = mRecords.get(key);
            if (records != null) {
                for (int i = 0; i < records.size(); ++i) {
                    if (records.get(i).getFile().equals(record.getFile())) {
                        records.remove(i);
                        break;
                    }
                }
                if (records.isEmpty()) {
                    mRecords.remove(key);
                }
            }
        }
    }

    /**
     * Appends without checking for an existing record with the same file.
     */
    @Override
    public void onAdd(final ReadWriteThumbnailArea cache, final ThumbnailRecord record) {
        if (!mMemoryCacheAvailable.get()) {
            return;
        }
        synchronized (mRecords) {
            final String key = record.getImageRecord().getKey();
            List<ThumbnailRecord> records = mRecords.get(key);
            if (records == null) {
                records = new ArrayList<ThumbnailRecord>();
                mRecords.put(key, records);
            }
            records.add(record);
        }
    }

    /**
     * Removes every record of the purged area from every list. Keys whose lists become empty are
     * collected and removed only after the loop, so the map is never changed while its entry set
     * is being iterated.
     */
    @Override
    public void onPurge(final ReadWriteThumbnailArea cache) {
        if (!mMemoryCacheAvailable.get()) {
            return;
        }
        final String cacheName = cache.getAreaName();
        final ArrayList<String> keysToRemove = new ArrayList<String>();
        synchronized (mRecords) {
            for (final Map.Entry<String, List<ThumbnailRecord>> entry : mRecords.entrySet()) {
                final List<ThumbnailRecord> records = entry.getValue();
                int ri = 0;
                while (ri < records.size()) {
                    if (records.get(ri).getArea().equals(cacheName)) {
                        records.remove(ri);
                    } else {
                        ++ri;
                    }
                }
                if (records.isEmpty()) {
                    keysToRemove.add(entry.getKey());
                }
            }
            for (final String key : keysToRemove) {
                mRecords.remove(key);
            }
        }
    }

    /**
     * Unlike the other callbacks, this one runs even before the index is loaded; on an empty map
     * it removes nothing. Keys are gathered first and then removed, so the map is not changed
     * during iteration.
     */
    @Override
    public void onPurge(final ImageCacheDomain cache) {
        final String cacheName = cache.getDomainName();
        final ArrayList<String> keysToRemove = new ArrayList<String>();
        synchronized (mImages) {
            for (final ImageDataRecord image : mImages.values()) {
                if (image.getDomain().equals(cacheName)) {
                    keysToRemove.add(image.getImageRecord().getKey());
                }
            }
            for (final String key : keysToRemove) {
                mImages.remove(key);
            }
        }
    }

    @Override
    public boolean isInMemory() {
        return mMemoryCacheAvailable.get();
    }

    /**
     * Returns a copy, so callers can iterate it without holding mDomains.
     */
    @Override
    public Collection<String> getImageDomainNames() {
        synchronized (mDomains) {
            return new ArrayList<String>(mDomains.keySet());
        }
    }

    @Override
    public Collection<String> getThumbnailAreaNames() {
        synchronized (mAreas) {
            return new ArrayList<String>(mAreas.keySet());
        }
    }

    @Override
    public boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * Pairs an area with its configured space. The natural order puts areas with no size first,
     * then orders sized areas by pixel count. For example, a 100x100 area (10000 pixels) sorts
     * before a 200x150 one (30000 pixels).
     */
    private static class ThumbnailCacheAndConfig implements Comparable<ThumbnailCacheAndConfig> {

        private ReadWriteThumbnailArea mArea;
        private ImageCacheSpace mConfig;

        public ThumbnailCacheAndConfig(final ReadWriteThumbnailArea cache,
                final ImageCacheSpace config) {
            mArea = cache;
            mConfig = config;
        }

        @Override
        public int compareTo(final ThumbnailCacheAndConfig o) {
            final Size s1 = mConfig.getSize();
            final Size s2 = o.mConfig.getSize();
            if (s2 == null) {
                return s1 == null ? 0 : +1;
            }
            if (s1 == null) {
                return -1;
            }
            return s1.mWidth * s1.mHeight - s2.mWidth * s2.mHeight;
        }

    }

    /**
     * Runs on the usage thread. It takes a reference so the metadata stays open during the write,
     * moves the queued records into mTmpRecords, and writes them in one call. If the cache is
     * already closed, it returns and leaves the queue untouched.
     */
    private void updateQueuedUsage() {
        if (!keepOpen()) {
            return;
        }
        ThreadUtil.setAsBackgroundThread();
        synchronized (mTmpRecords) {
            try {
                // The usage lock is held only for the copy, so updateLastAccess() callers do not
                // wait on the database write.
                synchronized (mUsageUpdates) {
                    for (final ThumbnailRecord record : mUsageUpdates) {
                        mTmpRecords.add(record);
                    }
                    mUsageUpdates.clear();
                }
                if (!mTmpRecords.isEmpty()) {
                    try {
                        mAllThumbnailMetadata.updateLastAccess(mTmpRecords);
                    } catch (PicnicException e) {
                        // Failures are ignored; the queued updates are dropped.
                    }
                }
                close();
            } finally {
                // The finally block clears the scratch list, so a batch is never written twice.
                mTmpRecords.clear();
            }
        }
    }

    /**
     * Holds the cache through a weak reference, so pending messages on the looper do not keep a
     * discarded cache alive; messages that arrive after the cache is collected are ignored.
     */
    private static class UsageUpdateHandler extends Handler {

        private WeakReference<DefaultFileImageCache> mRef;

        public UsageUpdateHandler(Looper looper, DefaultFileImageCache cache) {
            super(looper);
            mRef = new WeakReference<DefaultFileImageCache>(cache);
        }

        @Override
        public void handleMessage(Message msg) {
            final DefaultFileImageCache cache = mRef.get();
            if (cache != null) {
                cache.updateQueuedUsage();
            }
        }

    }
}
