/*
 * Manages one on-disk thumbnail cache area. Image bytes live as files in a directory chosen at
 * open time, and a metadata area records which file holds which thumbnail. A write returns a lock
 * that streams into a newly created file; on commit the lock records the file in the metadata,
 * then notifies the monitors and the policy of any replaced record and of the added record. A read
 * looks the record up and opens a stream that the read lock holds, dropping entries whose file
 * cannot be opened. Open and close are reference counted, and unmount events mark the area
 * detached, which makes reads and writes return null.
 */
package com.velnenor.picnic.disklrucache.filestore;

import android.net.Uri;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.ThumbnailCacheMonitor;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.disklrucache.ReadWriteThumbnailArea;
import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.cachepolicy.ImageCachePolicy;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.nativeio.PicnicIOStreamPool;
import com.velnenor.picnic.util.DiskMonitor;
import com.velnenor.picnic.util.MediaFileUtil;
import com.velnenor.picnic.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A helper class to manage an individual file cache area.
 */
class ThumbnailFileCacheArea implements ReadWriteThumbnailArea, DiskMonitor.Listener {
    /**
     * The delay between the opening and the cleaning of the cache.
     */
    private static final long FILE_CLEANUP_DELAY_MS = 5 * 1000;

    /**
     * Metadata store shared by every operation; it is opened on the first open of the area and
     * closed on the last close, and the cleaner opens and closes it once more around its scan.
     */
    private final ThumbnailMetadataArea mMetadata;
    private final CacheDirectorySelector mDirectorySelector;
    private final String mAreaName;
    private final DiskMonitor mDiskMonitor;
    /**
     * When true, checkCanWrite throws, the policy is discarded and no orphan-file cleanup is
     * scheduled.
     */
    private final boolean mIsReadOnly;
    private final ScheduledExecutorService mDelayedExecutor;
    private final PicnicIOStreamPool mStreams;
    /**
     * Builds new file names from the record key plus "__", and parses keys back from names so the
     * cleaner can match files to metadata.
     */
    private final ThumbnailFilePathProvider mFilePathProvider = new ThumbnailFilePathProvider();
    /**
     * Guarded by its own monitor in every add and iteration, so notifications may run on different
     * threads.
     */
    private final ArrayList<ThumbnailCacheMonitor> mMonitors = new ArrayList<>();
    /**
     * True while the mount point of mDirectory is unmounted; reads and writes then return null and
     * size queries report nothing.
     */
    private final AtomicBoolean mIsDetached = new AtomicBoolean(false);
    private final ImageCachePolicy mPolicy;
    /**
     * Number of open calls not yet matched by close; the area counts as open while this is
     * positive.
     */
    private final AtomicInteger mOpenCount = new AtomicInteger(0);

    /**
     * Assigned in open from the selector and read by unsynchronized methods, hence volatile.
     */
    private volatile File mDirectory;

    /**
     * Constructor.
     *
     * @param areaName the name of this area
     * @param metadata the metadata instance
     * @param directorySelector the directory selector
     * @param policy the caching policy, ignored if the area is read-only
     * @param diskMonitor the disk monitor, or null if the information is not required
     * @param readOnly true if this area should be opened as read-only
     * @param delayedExecutor the delayed executor (NB: this can be NULL if the area is read-only)
     * @param streamPool for reading and writing the files.
     */
    public ThumbnailFileCacheArea(
            String areaName,
            ThumbnailMetadataArea metadata,
            CacheDirectorySelector directorySelector,
            ImageCachePolicy policy,
            DiskMonitor diskMonitor,
            boolean readOnly,
            ScheduledExecutorService delayedExecutor,
            PicnicIOStreamPool streamPool) {
        mMetadata = metadata;
        mDirectorySelector = directorySelector;
        mAreaName = areaName;
        mDiskMonitor = diskMonitor;
        mIsReadOnly = readOnly;
        mDelayedExecutor = delayedExecutor;
        mStreams = streamPool;
        // The policy is kept only for writable areas; every callback below checks it for null.
        if (!mIsReadOnly) {
            mPolicy = policy;
        } else {
            mPolicy = null;
        }
    }

    @Override
    public void remove(String key) throws PicnicException {
        checkCanWrite();
        List<ThumbnailRecord> records = mMetadata.list(key);
        for (ThumbnailRecord record : records) {
            remove(record);
        }
    }

    @Override
    public DataWriteLock write(ThumbnailWriteValue record) throws PicnicException {
        if (mIsDetached.get()) {
            // Do not write to detached storage.
            return null;
        }
        checkCanWrite();
        try {
            // mkdirs also returns false when the directory already exists, so isDirectory tells
            // that case apart from a real failure.
            if (!mDirectory.mkdirs() && !mDirectory.isDirectory()) {
                throw new PicnicException(new ErrorInfo(
                        ErrorInfo.ErrorTypes.IO_ERROR, "Could not create cache directory."));
            }
            // The new file is empty and uniquely named; it gets metadata only when the returned
            // lock is committed.
            File file = mFilePathProvider.createFile(record, mDirectory);
            // The caller must finish the lock with commit or abort; abort deletes the file.
            return new ThumbFileWriteLock(mMetadata, file, record);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PicnicException(new ErrorInfo(
                    ErrorInfo.ErrorTypes.IO_ERROR, "Creating file.", e));
        }
    }

    @Override
    public ThumbnailReadLock findAndLock(
            ThumbnailSearchValue searchKey) throws PicnicException {
        if (mIsDetached.get() || !isOpen()) {
            return null;
        }
        ThumbnailRecord record = mMetadata.find(searchKey);
        if (record != null) {
            record.getFile(); // Use record
        }
        ThumbnailReadLock lock = null;
        if (record != null) {
            lock = lock(record, false);
        }
        // A failed lock with a found record means the file is gone or unreadable; re-finding it
        // avoids removing a record another writer replaced meanwhile.
        if (record != null && lock == null) {
            // The file could not be opened, look the record up again and remove it if still broken
            mMetadata.beginTransaction();
            try {
                record = mMetadata.find(searchKey);
                if (record != null) {
                    lock = lock(record);
                }
                mMetadata.setTransactionSuccessful();
            } finally {
                mMetadata.endTransaction();
            }
        }
        return lock;
    }

    @Override
    public ThumbnailReadLock lock(ThumbnailRecord record) throws PicnicException {
        return lock(record, true);
    }

    @Override
    public synchronized void open() throws PicnicException {
        if (!isOpen()) {
            try {
                if (mDirectorySelector != null) {
                    mDirectory = mDirectorySelector.get();
                }
            } catch (IOException e) {
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                        "Selecting cache directory.", e));
            }
            // Open the metadata before notifying the policy.
            mMetadata.open();
            if (mPolicy != null) {
                mPolicy.onOpen(this);
            }
            if (mDiskMonitor != null) {
                mDiskMonitor.registerListener(this);
            }
            // Cleanup runs only for writable areas whose directory already exists.
            if (mDirectory != null && mDirectory.exists() && !mIsReadOnly) {
                MediaFileUtil.createNoMediaFile(mDirectory);
                // Scheduling on a shut-down executor would be rejected, so the delayed cleanup is
                // skipped instead.
                if (!mDelayedExecutor.isShutdown()) {
                    // Clean up files in the cache directory that have no metadata entry.
                    mDelayedExecutor.schedule(
                            new FileCleaner(new DirectoryCleanTarget(), mDirectory),
                            FILE_CLEANUP_DELAY_MS, TimeUnit.MILLISECONDS);
                }
            }
        }
        // Keep count to make sure the metadata instance is not opened/closed too many / few times.
        mOpenCount.getAndIncrement();
    }

    @Override
    public void flush() {
        // Skipped for read-only or closed areas, since there are no writes to persist.
        if (!mIsReadOnly && mOpenCount.get() > 0) {
            mMetadata.flush();
        }
    }

    @Override
    public synchronized void close() {
        // Only the close that brings the count to zero tears down; the policy is told before the
        // metadata closes so it can still query it.
        if (mOpenCount.decrementAndGet() == 0) {
            if (mPolicy != null) {
                mPolicy.onClose(this);
            }
            mMetadata.close();
            if (mDiskMonitor != null) {
                mDiskMonitor.unregisterListener(this);
            }
        }
    }

    @Override
    public void purge() throws PicnicException {
        checkCanWrite();
        synchronized (mMonitors) {
            for (ThumbnailCacheMonitor monitor : mMonitors) {
                monitor.onPurge(this);
            }
        }
        if (mPolicy != null) {
            mPolicy.onPurge(this);
        }
        // Records are listed before the purge because afterwards the metadata no longer knows
        // their files.
        List<ThumbnailRecord> records = mMetadata.list();
        mMetadata.purge();
        if (records != null) {
            for (ThumbnailRecord record : records) {
                // Files are deleted after the metadata is cleared, so no record ever points at a
                // deleted file.
                PicnicIO.deleteFile(record.getFile());
            }
        }
        //mOpenCount remains unchanged to honor previous open & close.
    }

    @Override
    public void addMonitor(ThumbnailCacheMonitor monitor) {
        synchronized (mMonitors) {
            mMonitors.add(monitor);
        }
    }

    @Override
    public String getAreaName() {
        return mAreaName;
    }

    @Override
    public long getTotalDiskSize() throws PicnicException {
        if (!mIsDetached.get() && isOpen()) {
            return mMetadata.getTotalDiskSize();
        } else {
            return 0;
        }
    }

    @Override
    public List<CachedImage> getOldestImages(int numberOfImages) throws PicnicException {
        if (!mIsDetached.get() && isOpen()) {
            return mMetadata.getOldestImages(numberOfImages);
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public boolean remove(CachedImage image) throws PicnicException {
        checkCanWrite();
        if (!(image instanceof ThumbnailRecord)) {
            return false;
        }
        ThumbnailRecord record = (ThumbnailRecord) image;
        // Monitors are consulted before the record is removed from the metadata.
        synchronized (mMonitors) {
            for (ThumbnailCacheMonitor monitor : mMonitors) {
                monitor.canRemoveThumbnail(this, record);
            }
        }

        mMetadata.remove(record);
        synchronized (mMonitors) {
            for (ThumbnailCacheMonitor monitor : mMonitors) {
                monitor.onRemove(this, record);
            }
        }
        if (mPolicy != null) {
            mPolicy.onRemove(this, record);
        }
        // The file is deleted last, after the metadata entry and all notifications, so nothing can
        // find a record whose file is already gone.
        PicnicIO.deleteFile(record.getFile());
        return true;
    }

    @Override
    public void onUnmount(Uri uri) {
        if (PathUtil.isMountPoint(mDirectory, uri)) {
            mIsDetached.set(true);
        }
    }

    @Override
    public void onMount(Uri uri) {
        if (PathUtil.isMountPoint(mDirectory, uri)) {
            mIsDetached.set(false);
        }
    }

    @Override
    public void updateLastAccess(ThumbnailReadLock lock) throws PicnicException {
        checkCanWrite();
        mMetadata.updateLastAccess(lock.getRecord());
    }

    /**
     * Returns true if the cache is open (open has been called with close not yet called for this).
     *
     * @return true if the cache is open
     */
    private boolean isOpen() {
        return mOpenCount.get() > 0;
    }

    private void checkIsOpen() throws PicnicException {
        if (!isOpen()) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "The cache is not open."));
        }
    }

    /**
     * Checks open first, so a closed read-only area reports "not open" rather than "read-only".
     */
    private void checkCanWrite() throws PicnicException {
        checkIsOpen();
        if (mIsReadOnly) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "The cache is read-only."));
        }
    }

    /**
     * On success the read stream stays open inside the returned lock until that lock is released;
     * with removeOnFailure the metadata record of an unopenable file is dropped.
     */
    private ThumbnailReadLock lock(ThumbnailRecord record, boolean removeOnFailure) {
        if (mIsDetached.get() || !isOpen()) {
            return null;
        }
        // Open a read stream and keep it on the lock object until the release function is called
        try {
            final InputStream stream = mStreams.openRead(record.getFile());
            return new FileThumbnailDataReadLock(record, stream);
        } catch (IOException e) {
            if (removeOnFailure) {
                try {
                    mMetadata.remove(record);
                } catch (PicnicException e2) {
                    // Ignored, the lock could not be taken anyway
                }
            }
            return null;
        }
    }

    /**
     * The writing lock for files.
     */
    class ThumbFileWriteLock implements DataWriteLock {
        private final File mFile;
        private final ThumbnailWriteValue mRecord;
        private final OutputStream mOutputStream;
        private final ThumbnailMetadataArea mMetadata;

        public ThumbFileWriteLock(
                ThumbnailMetadataArea metadata, File file, ThumbnailWriteValue record)
                throws IOException {
            mFile = file;
            mRecord = record;
            mMetadata = metadata;
            // The stream is opened here; an IOException propagates to write, which wraps it.
            mOutputStream = mStreams.openWrite(this.mFile.getAbsolutePath());
        }

        @Override
        public OutputStream getOutput() {
            return mOutputStream;
        }

        @Override
        public CachedImage commit(Map<String, String> addinfo)
                throws PicnicException {
            ThumbnailRecord oldRecord = null;
            ThumbnailRecord newRecord;
            try {
                // Close runs in finally so the stream is released even if flush fails; such a
                // failure throws before the metadata is touched, leaving the file with no entry.
                try {
                    mOutputStream.flush();
                } finally {
                    mOutputStream.close();
                }
            } catch (IOException e) {
                throw new PicnicException(new ErrorInfo(
                        ErrorInfo.ErrorTypes.IO_ERROR, "Flushing and closing stream.", e));
            }
            // Synchronized on the area so the metadata update cannot interleave with open, close
            // or the cleaner's beginClean.
            synchronized (ThumbnailFileCacheArea.this) {
                mMetadata.beginTransaction();
                try {
                    //find old entry to remove again.
                    oldRecord = mMetadata.get(mRecord);
                    //Add item to metadata and update monitors
                    newRecord = mMetadata.put(
                            mRecord, mFile.getAbsolutePath(), mFile.length(), addinfo);
                    mMetadata.setTransactionSuccessful();
                } finally {
                    mMetadata.endTransaction();
                }
            } // synch
            // Notifications and deletion of the replaced file happen outside the area lock.
            if (oldRecord != null) { //old record might be replaced.
                synchronized (mMonitors) {
                    for (ThumbnailCacheMonitor monitor : mMonitors) {
                        monitor.onRemove(ThumbnailFileCacheArea.this, oldRecord);
                    }
                }
                if (mPolicy != null) {
                    mPolicy.onRemove(ThumbnailFileCacheArea.this, oldRecord);
                }
                PicnicIO.deleteFile(oldRecord.getFile());
            }
            // A null result from put means nothing was added, so no add callbacks are sent and
            // null is returned.
            if (newRecord != null) { //new record might not be added
                synchronized (mMonitors) {
                    for (ThumbnailCacheMonitor monitor : mMonitors) {
                        monitor.onAdd(ThumbnailFileCacheArea.this, newRecord);
                    }
                }
                if (mPolicy != null) {
                    mPolicy.onAdd(ThumbnailFileCacheArea.this, newRecord);
                }
            }
            return newRecord;
        }

        @Override
        public void abort() {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                // Ignored, the file is deleted anyway
            }
            mFile.delete();
        }

        @Override
        public String getOutputFile() {
            return mFile.getAbsolutePath();
        }
    }

    /**
     * Defines the clean target for the {@link FileCleaner} when cleaning the `thumnails' dir.
     */
    private final class DirectoryCleanTarget implements FileCleaner.CleanTarget {

        /**
         * Set in beginClean and opened there, so the metadata stays open even if the area closes
         * during the scan; endClean closes it again.
         */
        private ThumbnailMetadataArea mOpenedMetadata;

        @Override
        public boolean beginClean() {
            synchronized (ThumbnailFileCacheArea.this) {
                if (!isOpen()) {
                    return false;
                }
                mOpenedMetadata = mMetadata;
                try {
                    mOpenedMetadata.open();
                    return true;
                } catch (PicnicException e) {
                    return false;
                }
            }
        }

        @Override
        public boolean canClean(File file) {
            // A file may be deleted when its name has no "__" separator or when the metadata has
            // no entry for its key and name; for "abc__96x96-Q123.jpg" the parsed key is "abc".
            String fileName = file.getName();
            String key = mFilePathProvider.getKey(fileName);
            if (key != null) {
                boolean keyExists;
                try {
                    keyExists = mOpenedMetadata.fileExists(key, fileName);
                } catch (PicnicException e) {
                    // On a lookup error the file is kept, since it may still belong to a record.
                    return false;
                }
                return !keyExists;
            }
            return true;
        }

        @Override
        public void endClean() {
            mOpenedMetadata.close();
        }

    } // DirectoryCleanTarget
}
