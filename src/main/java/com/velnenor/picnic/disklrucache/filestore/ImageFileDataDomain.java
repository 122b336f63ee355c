/*
 * Stores one image domain as files in a directory chosen on first open, with a metadata domain
 * tracking each entry, and with monitors and an optional cache policy told about every add,
 * removal and purge. open() and close() are reference-counted. Only the first open selects the
 * directory, opens the metadata, registers for mount events and schedules a scan for leftover
 * files, and only the last close undoes this. Writes go through ImageFileWriteLock: write()
 * creates a temp file, the caller fills its stream, and commit() records it in metadata, replacing
 * and deleting any earlier file for the same key. An unmount of the directory's storage marks the
 * domain detached, so reads report nothing and writes fail.
 */
package com.velnenor.picnic.disklrucache.filestore;

import android.net.Uri;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCacheDomainMonitor;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataWriteLock;
import com.velnenor.picnic.disklrucache.ImageCacheDomain;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.cachepolicy.ImageCachePolicy;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;
import com.velnenor.picnic.nativeio.PicnicIO;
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
 * <p>
 * A file based {@link ImageCacheDomain} implementation.
 * This handles metadata and storage for a specified image domain in the cache.
 * Each domain has its own set of images and storage.
 * </p><p>
 * This uses a backing store to get file data and a metadata manager
 * to handle  file storage metadata.
 * </p>
 *
 */
class ImageFileDataDomain implements ImageCacheDomain, DiskMonitor.Listener {
    /**
     * Delay in milliseconds between the first open and the scan that deletes directory files the
     * metadata does not know about.
     */
    private static final long FILE_CLEANUP_DELAY_MS = 5000; //5 seconds

    private final CacheDirectorySelector mDirectorySelector;

    private final ImageFilePathProvider mPathProvider = new ImageFilePathProvider();

    private final ImageMetadataDomain mMetadata;
    private final boolean mIsReadOnly;

    private final ImageCachePolicy mPolicy;

    private final ArrayList<ImageCacheDomainMonitor> mMonitors =
            new ArrayList<ImageCacheDomainMonitor>();

    private final String mDomainName;

    /**
     * Volatile because open() assigns it under the domain lock, while write(), the mount callbacks
     * and the cleaner read it without that lock.
     */
    private volatile File mDirectory;

    /**
     * Set by onUnmount and cleared by onMount when the event's mount point holds the directory.
     */
    private final AtomicBoolean mIsDetached = new AtomicBoolean(false);

    /**
     * Number of open() calls not yet matched by close(). For example, open, open, close leaves the
     * count at 1, so the domain stays open and its metadata is not closed.
     */
    private final AtomicInteger mOpenCount = new AtomicInteger(0);

    private final DiskMonitor mDiskMonitor;

    private final ScheduledExecutorService mDelayedExecutor;

    /**
     * Creates the specified image domain.
     * @param domainName the domain name
     * @param metadata the metadata domain used for the metadata, for listing purposes, etc.
     * @param directorySelector the selector used for domain directories
     * @param policy the cache policy, ignored if the domain is read-only
     * @param monitor the disk monitor used to watch mount events
     * @param isReadOnly set to true if this cache is read-only
     * @param delayedExecutor the scheduled executor used for file clean up
     */
    public ImageFileDataDomain(String domainName,
                               ImageMetadataDomain metadata,
                               CacheDirectorySelector directorySelector,
                               ImageCachePolicy policy,
                               DiskMonitor monitor,
                               boolean isReadOnly,
                               ScheduledExecutorService delayedExecutor) {

        mDirectorySelector = directorySelector;
        mMetadata = metadata;

        // A read-only domain keeps no policy, so each policy callback below is skipped by its null
        // check.
        if (!isReadOnly) {
            mPolicy = policy;
        } else {
            mPolicy = null;
        }
        mDomainName = domainName;

        mDiskMonitor = monitor;

        mIsReadOnly = isReadOnly;

        mDelayedExecutor = delayedExecutor;
    }

    @Override
    public synchronized void open() throws PicnicException {
        // Setup runs only while the count is 0; later calls just raise the count.
        if (!isOpen()) {
            try {
                if (mDirectorySelector != null) {
                    mDirectory = mDirectorySelector.get();
                }

            } catch (IOException e) {
                // Throwing here skips the increment at the end, so a failed first open leaves the
                // domain closed.
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                        "Selecting cache directory.",
                        e));
            }

            mMetadata.open();

            if (mPolicy != null) {
                mPolicy.onOpen(this);
            }

            if (mDiskMonitor != null) {
                mDiskMonitor.registerListener(this);
            }

            // The no-media marker and the leftover scan apply only to a writable domain whose
            // directory already exists. A missing directory is created later by write().
            if (mDirectory != null && mDirectory.exists()) {
                if (!mIsReadOnly) {
                    MediaFileUtil.createNoMediaFile(mDirectory);

                    // A shut-down executor would reject the task, so the scan is skipped in that
                    // case.
                    if (!mDelayedExecutor.isShutdown()) {
                        mDelayedExecutor.schedule(
                                new FileCleaner(new DirectoryCleanTarget(), mDirectory),
                                FILE_CLEANUP_DELAY_MS,
                                TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
        // Raised only after setup, so isOpen() is still false for the whole of the first open.
        mOpenCount.getAndIncrement();
    }


    @Override
    public synchronized void close() {
        // Teardown happens only when the count drops to 0, and runs in reverse order of setup:
        // listener, then policy, then metadata.
        if (mOpenCount.decrementAndGet() == 0) {

            if (mDiskMonitor != null) {
                mDiskMonitor.unregisterListener(this);
            }

            if (mPolicy != null) {
                mPolicy.onClose(this);
            }

            mMetadata.close();
        }
    }

    @Override
    public void remove(String key) throws PicnicException {

        checkCanWrite();

        // A key with no record is a silent no-op.
        final ImageDataRecord record = mMetadata.get(key);
        if (record != null) {
            remove(record);
        }
    }

    @Override
    public boolean remove(CachedImage entry) throws PicnicException {

        checkCanWrite();

        // Entries that are not ImageDataRecord are not removed, and false is returned.
        if (!(entry instanceof ImageDataRecord)) {
            return false;
        }

        final ImageDataRecord dataRecord = (ImageDataRecord) entry;
        // Every monitor is asked; removal needs at least one of them to allow it, unless no
        // monitor is registered.
        boolean canRemove;
        synchronized (mMonitors) {
            canRemove = mMonitors.isEmpty();
            for (ImageCacheDomainMonitor monitor : mMonitors) {
                if (monitor.canRemove(this, dataRecord)) {
                    canRemove = true;
                }
            }
        }
        if (!canRemove) {
            return false;
        }

        // The metadata entry goes first, then monitors and policy are notified. The file is
        // deleted last, so the metadata never points at a file already removed.
        final String key = entry.getImageRecord().getKey();
        mMetadata.remove(key);

        synchronized (mMonitors) {
            for (ImageCacheDomainMonitor monitor : mMonitors) {
                monitor.onRemove(this, dataRecord);
            }
        }

        if (mPolicy != null) {
            mPolicy.onRemove(this, entry);
        }

        PicnicIO.deleteFile(entry.getFile());
        return true;
    }

    @Override
    public DataWriteLock write(ImageWriteValue record) throws PicnicException {

        checkCanWrite();

        // Unlike the read methods, which return empty results, a detached domain makes write()
        // throw.
        if (mIsDetached.get()) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                                                    "Storage is detached."));
        }

        try {
            // mkdirs() also returns false when the directory already exists, so isDirectory()
            // separates that case from a real failure.
            if (!mDirectory.mkdirs()) {
                if (!mDirectory.isDirectory()) {
                    throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                                                            "Could not create cache directory."));
                }
            }

            // The file name starts with the key and a separator, which lets the leftover scan map
            // a file back to its key.
            File file = mPathProvider.createFile(record,
                                                         mDirectory);

            return new ImageFileWriteLock(file,
                                          record);

        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Write error.",
                    e));
        }
    }

    @Override
    public ImageDataRecord get(String key) throws PicnicException {

        // A closed or detached domain answers null, the same as a missing key, instead of
        // throwing.
        if (mIsDetached.get() || !isOpen()) {
            return null;
        }

        return mMetadata.get(key);
    }

    @Override
    public List<ImageDataRecord> list() throws PicnicException {
        if (mIsDetached.get() || !isOpen()) {
            return new ArrayList<ImageDataRecord>();
        }

        return mMetadata.list();
    }

    @Override
    public InputStream openRead(ImageDataRecord meta) throws PicnicException {

        if (mIsDetached.get() || !isOpen()) {
            return null;
        }

        try {
            // The access time is updated before the file is opened, so it changes even when the
            // open then fails.
            mMetadata.updateLastAccess(meta);

            return PicnicIO.openRead(meta.getFile());
        } catch (IOException e) {
            // A file that cannot be opened is treated as lost. Its record is dropped and monitors
            // and policy are notified as for a removal, but no delete is attempted and null is
            // returned.
            mMetadata.remove(meta.getImageRecord().getKey());

            synchronized (mMonitors) {
                for (ImageCacheDomainMonitor monitor : mMonitors) {
                    monitor.onRemove(this, meta);
                }
            }

            if (mPolicy != null) {
                mPolicy.onRemove(this, meta);
            }
            return null;
        }
    }

    @Override
    public void flush() {
        // Does nothing on a read-only or closed domain, and does not throw.
        if (!mIsReadOnly && isOpen()) {
            mMetadata.flush();
        }
    }

    @Override
    public void purge() throws PicnicException {
        checkCanWrite();

        // The list is taken before the metadata purge, so the file paths are still known
        // afterwards and can be deleted.
        List<ImageDataRecord> purged = mMetadata.list();

        // Monitors and policy hear of the purge while the metadata still holds the entries.
        synchronized (mMonitors) {
            if (!mMonitors.isEmpty()) {

                for (ImageCacheDomainMonitor monitor : mMonitors) {
                    monitor.onPurge(this);
                }
            }
        }

        if (mPolicy != null) {
            mPolicy.onPurge(this);
        }

        mMetadata.purge();

        if (purged != null) {
            for (ImageDataRecord record : purged) {
                PicnicIO.deleteFile(record.getFile());
            }
        }
    }

    @Override
    public long getTotalDiskSize() throws PicnicException {
        if (mIsDetached.get() || !isOpen()) {
            return 0;
        }

        return mMetadata.getTotalDiskSize();
    }
    @Override
    public List<CachedImage> getOldestImages(int count) throws PicnicException {
        if (mIsDetached.get() || !isOpen()) {
            return new ArrayList<CachedImage>();
        }

        return mMetadata.getOldestImages(count);
    }

    @Override
    public void addMonitor(ImageCacheDomainMonitor monitor) {
        synchronized (mMonitors) {
            mMonitors.add(monitor);
        }
    }

    @Override
    public String getDomainName() {
        return mDomainName;
    }

    @Override
    public void onUnmount(Uri unmounted) {
        // Mount events for other volumes leave the detached flag unchanged.
        if (PathUtil.isMountPoint(mDirectory, unmounted)) {
            mIsDetached.set(true);
        }
    }

    @Override
    public void onMount(Uri mounted) {
        if (PathUtil.isMountPoint(mDirectory, mounted)) {
            mIsDetached.set(false);
        }
    }

    @Override
    public void updateLastAccess(ImageDataRecord dataRecord) throws PicnicException {
        // Allowed only on an open, writable domain, unlike openRead(), which updates the access
        // time without this check.
        checkCanWrite();
        mMetadata.updateLastAccess(dataRecord);
    }

    /**
     * Returns true if the domain is open.
     * @return true if the domain is open, false otherwise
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
     * Openness is checked first, so a closed read-only domain reports "not open" rather than
     * "read-only".
     */
    private void checkCanWrite() throws  PicnicException {
        checkIsOpen();
        if (mIsReadOnly) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "The cache is read-only."));
        }
    }

    /**
     * {@link DataWriteLock} implementation.
     */
    private class ImageFileWriteLock implements DataWriteLock {
        /**
         * The temp file made by write(). The stream is opened on it in the constructor, so a
         * failure to open it surfaces from write() as an IO_ERROR.
         */
        private final File mFile;
        private final OutputStream mOutputStream;
        private final ImageWriteValue mRecord;

        public ImageFileWriteLock(File file,  ImageWriteValue record) throws IOException {
            mFile = file;
            mRecord = record;
            mOutputStream = PicnicIO.openWrite(file.getAbsolutePath());
        }

        @Override
        public OutputStream getOutput() {
            return mOutputStream;
        }

        @Override
        public CachedImage commit(Map<String, String> metadata) throws PicnicException {
            try {
                try {
                    // The stream is flushed and closed before the metadata put, so mFile.length()
                    // counts every byte written.
                    mOutputStream.flush();
                } finally {
                    mOutputStream.close();
                }
            } catch (IOException e) {
                throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                        "Flushing and closing stream.",
                        e));
            }

            ImageDataRecord oldEntry;
            ImageDataRecord newDataEntry;

            // Locked on the domain and run in one transaction, so the lookup of the earlier entry,
            // the put and the re-read happen together even when two commits for the same key run
            // at once.
            synchronized (ImageFileDataDomain.this) {
                mMetadata.beginTransaction();
                try {
                    oldEntry = mMetadata.get(mRecord.getKey());

                    mMetadata.put(mRecord,
                            mFile.getAbsolutePath(),
                            mFile.length(),
                            metadata);

                    newDataEntry = mMetadata.get(mRecord.getKey());
                    mMetadata.setTransactionSuccessful();
                } finally {
                    mMetadata.endTransaction();
                }
            }

            // When a key is replaced, the earlier entry is reported removed and its file deleted,
            // but only after the metadata already points at the new file.
            if (oldEntry != null) {
                synchronized (mMonitors) {
                    if (!mMonitors.isEmpty()) {

                        for (ImageCacheDomainMonitor monitor : mMonitors) {
                            monitor.onRemove(ImageFileDataDomain.this, oldEntry);

                        }
                    }
                }

                if (mPolicy != null) {
                    mPolicy.onRemove(ImageFileDataDomain.this, oldEntry);
                }

                PicnicIO.deleteFile(oldEntry.getFile());
            }

            // If the re-read finds nothing, no add is announced and null is returned.
            if (newDataEntry != null) {
                synchronized (mMonitors) {
                    for (ImageCacheDomainMonitor monitor : mMonitors) {
                        monitor.onAdd(ImageFileDataDomain.this, newDataEntry);
                    }
                }

                if (mPolicy != null) {
                    mPolicy.onAdd(ImageFileDataDomain.this, newDataEntry);
                }
            }
            return newDataEntry;
        }

        @Override
        public void abort() {
            // Close errors are ignored because the partial file is deleted next in any case; no
            // metadata is touched.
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
     * Cleanup target used by {@link FileCleaner}.
     */
    private final class DirectoryCleanTarget implements FileCleaner.CleanTarget {
        /**
         * Assigned in beginClean(), then used by canClean() and closed by endClean().
         */
        private ImageMetadataDomain mOpenedMetadata;

        @Override
        public boolean beginClean() {
            // Locked on the domain so the open check and the metadata open cannot interleave with
            // open() or close().
            synchronized (ImageFileDataDomain.this) {
                if (!ImageFileDataDomain.this.isOpen()) {
                    // The scan is declined if the domain was closed before the delayed task ran.
                    return false;
                }

                mOpenedMetadata = mMetadata;

                try {
                    mOpenedMetadata.open();
                } catch (PicnicException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean canClean(File possibleLeak) {
            String fileName = possibleLeak.getName();
            // The key is the text before the last separator. For example, "photo__1700123.jpg"
            // gives "photo".
            String keyname = mPathProvider.getKey(fileName);
            if (keyname != null) {
                try {
                    // A file is kept when the metadata records it under that key, or when the
                    // lookup fails.
                    return !mOpenedMetadata.fileExists(keyname, fileName);
                } catch (PicnicException e) {
                    return false;
                }
            }
            // Names without a separator were not produced by write(), so they count as leftovers
            // and may be deleted.
            return true;
        }

        @Override
        public void endClean() {
            mOpenedMetadata.close();
        }
    }
}
