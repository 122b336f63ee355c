/*
 * Keeps image, image-data and thumbnail metadata as typed records in one NoSqlFile, and acts as
 * the reader that turns stored buffers back into record objects when the file is loaded. open and
 * close reference-count the file handle, and most public operations fail through checkIsOpen while
 * it is closed. Changes run between beginTransaction and endTransaction, which hold a fair
 * in-process lock plus the file's own lock. Thumbnails and image data both point by key to a
 * shared image record: writes store that record first when it is dirty, and deletes drop it once
 * nothing under its key remains. Scratch lists are borrowed from a small pool and returned after
 * each lookup.
 */
package com.velnenor.picnic.disklrucache.simple;

import android.content.Context;

import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ErrorInfo.ErrorTypes;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CacheMetadataProvider;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlFile;
import com.velnenor.picnic.disklrucache.simple.nosql.NoSqlRecord;
import com.velnenor.picnic.disklrucache.simple.nosql.RecordReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of CacheMetadataProvider using the underlying file as metadata source.
 */
class FileCacheSpaceProvider implements CacheMetadataProvider, RecordReader {
    /**
     * Type codes under which each record kind is stored and listed; read dispatches on the same
     * values, so changing one makes stored records of that kind unreadable.
     */
    public static final int TYPE_IMAGE_RECORD = 1;
    public static final int TYPE_THUMBNAIL_RECORD = 2;
    public static final int TYPE_IMAGE_DATA_RECORD = 3;
    private volatile File mDbFile;
    private volatile NoSqlFile mNoSqlFile;
    /**
     * The handle being opened or last opened, given to records built by the read callback.
     */
    private volatile NoSqlFile mReadingFile;
    private final int VERSION = 6;
    private final Context mContext;
    private final String mDbName;
    private final boolean mReadOnly;
    /**
     * Number of open calls not yet matched by close; changed only while mLock is held.
     */
    private int mOpenCount;
    /**
     * Pool of scratch lists, reused LIFO by getPooledList and poolList and guarded by its own
     * monitor rather than mLock.
     */
    private final List<ArrayList<NoSqlRecord>> mTmpRecords = new ArrayList<>();
    private final LruComparator mLruComparator = new LruComparator();
    private final Lock mLock = new ReentrantLock(true /* fair */);
    /**
     * Held while a timestamp changes and while records are sorted by it, so access times cannot
     * change in the middle of a sort.
     */
    private final Object mThumbLruSyncLock = new Object();
    private final Object mImageLruSyncLock = new Object();
    /**
     * Uses the given file directly; with no context, selectDbFile returns this file instead of
     * resolving a cache directory.
     */
    public FileCacheSpaceProvider(File file, boolean readOnly) {
        mContext = null;
        mDbName = null;
        mDbFile = file;
        mReadOnly = readOnly;
    }

    /**
     * The database file is not resolved here: doOpen later places a file named db in the context's
     * cache directory.
     */
    public FileCacheSpaceProvider(String db, Context context, boolean readOnly) {
        mContext = context;
        mReadOnly = readOnly;
        mDbName = db;
        mDbFile = null;
    }

    /**
     * On return mLock stays held until endTransaction, so every successful call must be paired
     * with one. If the file lock fails, the file is reopened and locking is tried once more; if
     * that also fails, mLock is released before the exception so no thread is left blocked.
     * Because mLock is reentrant, nested calls such as putThumbnail calling deleteThumbnail do not
     * deadlock on it.
     */
    public void beginTransaction() throws PicnicException {
        checkIsOpen();
        lock();
        try {
            mNoSqlFile.lock();
        } catch (IOException e) {
            try {
                doOpen();
            } catch (IOException ex) {
                unlock();
                throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "beginTransaction", ex));
            }
            try {
                mNoSqlFile.lock();
            } catch (IOException ex) {
                unlock();
                throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "beginTransaction", ex));
            }
        }
    }

    /**
     * Releases the file lock, then mLock; when the file unlock fails, mLock is still released
     * before the exception is thrown.
     */
    public void endTransaction() throws PicnicException {
        checkIsOpen();
        try {
            mNoSqlFile.unlock();
        } catch (IOException e) {
            unlock();
            throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "beginTransaction", e));
        }
        unlock();
    }

    @Override
    public ImageMetadataDomain createImageDomain(String uid) {
        return new FileImageMetadataDomain(this, uid);
    }

    @Override
    public ThumbnailMetadataArea createThumbnailArea(String uid) {
        return new FileThumbnailMetadataArea(this, uid);
    }

    @Override
    public CacheQueryResult query(CacheQuery query) throws PicnicException {
        checkIsOpen();
        ArrayList<NoSqlRecord> tmpList = getPooledList();
        String key = query.getCacheKeyFilter();
        tmpList.clear();
        if (key == null) {
            mNoSqlFile.list(TYPE_IMAGE_RECORD, tmpList);
        } else {
            mNoSqlFile.list(TYPE_IMAGE_RECORD, key, tmpList);
        }

        Map<String, CacheQueryResult.ImageDescription> map = new HashMap<>();
        for (NoSqlRecord nsr : tmpList) {
            FileImageRecord r = (FileImageRecord) nsr;
            FileImageDataRecord d = (FileImageDataRecord) mNoSqlFile.getFirst(TYPE_IMAGE_DATA_RECORD, r.getKey());
            String path = null;
            if (d != null) {
                path = d.getFile();
            }
            CacheQueryResult.ImageDescription desc = new CacheQueryResult.ImageDescription(r.getUri(), r.getKey(), path, r.getWidth(), r.getHeight());
            map.put(r.getKey(), desc);
        }

        tmpList.clear();
        if (key == null) {
            mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, tmpList);
        } else {
            mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, key, tmpList);
        }

        for (NoSqlRecord nsr : tmpList) {
            FileThumbnailRecord r = (FileThumbnailRecord) nsr;
            CacheQueryResult.ImageDescription desc = map.get(r.getRecordKey());
            if (desc != null) {
                CacheQueryResult.Thumbnail t = new CacheQueryResult.Thumbnail(r.getWidth(), r.getHeight(), r.getQuality(), r.getFile());
                desc.addThumbnail(t);
            }
        }


        CacheQueryResult result = new CacheQueryResult();

        for (CacheQueryResult.ImageDescription desc : map.values()) {
            result.addImage(desc);
        }

        poolList(tmpList);
        return result;
    }

    @Override
    public boolean isInMemory() {
        return true;
    }

    @Override
    public NoSqlRecord read(String uid, int type, ByteBuffer record) {
        NoSqlRecord ret = null;
        switch (type) {
            case TYPE_IMAGE_RECORD:
                ret = readImageRecord(uid, record);
                break;
            case TYPE_THUMBNAIL_RECORD:
                ret = readThumbnailRecord(uid, record);
                break;
            case TYPE_IMAGE_DATA_RECORD:
                ret = readImageDataRecord(uid, record);
                break;
        }
        return ret;
    }

    @Override
    public void open() throws PicnicException {
        lock();
        try {
            if (mOpenCount == 0) {
                try {
                    doOpen();
                } catch (IOException e) {
                    throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "Creating cache database", e));
                }
            }
            mOpenCount++;
        } finally {
            unlock();
        }
    }

    @Override
    public void close() {
        lock();
        try {
            mOpenCount--;
            if (mOpenCount == 0) {
                try {
                    if (mNoSqlFile != null) {
                        mNoSqlFile.close();
                        mNoSqlFile = null;
                    }
                } catch (IOException e) {
                    // ignored
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * The timestamp changes under the thumbnail LRU lock so it cannot move while
     * getOldestThumbnails sorts by it; a comparator whose answers change during a sort can make
     * Collections.sort throw.
     */
    public void updateLastAccess(FileThumbnailRecord record) throws PicnicException {
        checkIsOpen();
        try {
            synchronized (mThumbLruSyncLock) {
                mNoSqlFile.updateTimestamp(record, System.currentTimeMillis());
            }
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "LRU update of thumbnail", e));
        }
    }

    /**
     * A null area matches thumbnails of every area. Matches are copied out first and deleted in a
     * second pass, so the pooled list is not modified while it is iterated; each deletion runs in
     * its own transaction.
     */
    public void deleteThumbnails(String area, String uid) throws PicnicException {
        checkIsOpen();
        ArrayList<FileThumbnailRecord> toRemove = new ArrayList<>();
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        tmplist.clear();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, uid, tmplist);
        for (NoSqlRecord nsr : tmplist) {
            FileThumbnailRecord r = (FileThumbnailRecord) nsr;
            if (area != null && !r.getArea().equals(area)) {
                continue;
            }
            toRemove.add(r);
        }
        for (FileThumbnailRecord r : toRemove) {
            deleteThumbnail(r);
        }
        poolList(tmplist);
    }

    /**
     * The key is read before the record is deleted so checkImageRecord can then drop the shared
     * image record if this was its last reference.
     */
    public void deleteThumbnail(FileThumbnailRecord record) throws PicnicException {
        checkIsOpen();
        beginTransaction();
        try {
            removeThumbnail(record);
            try {
                String key = record.getRecordKey();
                mNoSqlFile.delete(record);
                checkImageRecord(key);
            } catch (IOException e) {
                throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "Deleting thumbnail.", e));
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * Sorts every thumbnail by ascending last access time, then filters by area, stopping at
     * maxNumImages. For example, with access times 5, 1 and 9 and a limit of 2, the records with
     * times 1 and 5 are returned. A limit of zero or less gives an empty list.
     */
    public List<CachedImage> getOldestThumbnails(String uid, int maxNumImages) throws PicnicException {
        checkIsOpen();
        List<CachedImage> result = new ArrayList<>();
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, tmplist);
        synchronized (mThumbLruSyncLock) {
            Collections.sort(tmplist, mLruComparator);
        }
        for (int i = 0; i < tmplist.size() && result.size() < maxNumImages; ++i) {
            FileThumbnailRecord r = (FileThumbnailRecord) tmplist.get(i);
            if (uid == null || r.getArea().equals(uid)) {
                result.add(r);
            }
        }
        poolList(tmplist);
        return result;
    }

    /**
     * The area argument is not used; the whole file is flushed.
     */
    public void flushThumbnails(String area) throws PicnicException {
        checkIsOpen();
        mNoSqlFile.flush();
    }

    /**
     * Each thumbnail is deleted in its own transaction, so an exception part way through leaves
     * the earlier deletions done.
     */
    public void purgeThumbnails(String area) throws PicnicException {
        checkIsOpen();
        List<ThumbnailRecord> toRemove = listThumbnails(area);
        for (ThumbnailRecord r : toRemove) {
            deleteThumbnail((FileThumbnailRecord) r);
        }
    }

    /**
     * Returns the first thumbnail under the value's key whose width, height, quality and area all
     * equal the given ones, or null.
     */
    public FileThumbnailRecord getThumbnail(String uid, ThumbnailWriteValue writeValue) throws PicnicException {
        checkIsOpen();
        FileThumbnailRecord ret = null;
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, writeValue.getKey(), tmplist);
        ret = find(writeValue, tmplist, uid);
        poolList(tmplist);
        return ret;
    }

    /**
     * The image record under the key is reused and updated when it exists, or created otherwise,
     * and is written only when dirty. Source metadata is merged into additionalMetadata, which the
     * caller's map receives. The previous matching thumbnail is looked up before the new one is
     * written, so the lookup cannot return the new record; it is deleted afterwards, so
     * checkImageRecord still finds the new thumbnail and keeps the shared image record.
     */
    public ThumbnailRecord putThumbnail(String uid, ThumbnailWriteValue metadata, String file,
            long bytesize, Map<String, String> additionalMetadata) throws PicnicException {
        checkIsOpen();
        FileThumbnailRecord ret;
        beginTransaction();
        try {
            int sw = metadata.getSourceWidth();
            int sh = metadata.getSourceHeight();
            String uri = metadata.getUri();
            String mime = metadata.getSourceMimeType();
            String key = metadata.getKey();
            FileImageRecord imgRecord = (FileImageRecord) mNoSqlFile.getFirst(TYPE_IMAGE_RECORD, key);
            if (imgRecord != null) {
                imgRecord.update(uri, mime, sw, sh);
            } else {
                imgRecord = new FileImageRecord(key, uri, mime, sw, sh);
            }

            // The new record's last access time starts at zero, so until its first access it sorts
            // as the oldest in getOldestThumbnails.
            if (metadata != null && additionalMetadata != null) {
                if (metadata.getSourceMetadata() != null) {
                    additionalMetadata.putAll(metadata.getSourceMetadata());
                }
            }

            ret = new FileThumbnailRecord(imgRecord, metadata.getWidth(), metadata.getHeight(),
                    metadata.getQuality(), file, bytesize, (long) 0, uid,
                    additionalMetadata);

            FileThumbnailRecord oldRecord = getThumbnail(uid, metadata);
            addThumbnail(ret);
            write(ret);
            if (oldRecord != null) {
                deleteThumbnail(oldRecord);
            }
        } finally {
            endTransaction();
        }
        return ret;
    }

    /**
     * Among thumbnails under the key in the given area (any area when uid is null) that value
     * accepts, keeps whichever value.isBetter ranks highest; null if none is accepted.
     */
    public ThumbnailRecord findThumbnail(String uid, ThumbnailSearchValue value) throws PicnicException {
        checkIsOpen();
        ThumbnailRecord result = null;
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, value.getKey(), tmplist);
        for (NoSqlRecord nsr : tmplist) {
            FileThumbnailRecord tr = (FileThumbnailRecord) nsr;
            if ((uid == null || tr.getArea().equals(uid)) && value.accepts(tr, 1f)) {
                if (result == null || value.isBetter(tr, result)) {
                    result = tr;
                }
            }
        }
        poolList(tmplist);
        return result;
    }

    /**
     * Sums sizes of thumbnails in the area, or in all areas when it is null; records with a null
     * size add nothing.
     */
    public long getTotalDiskSizeForThumbnails(String area) throws PicnicException {
        checkIsOpen();
        long diskSize = 0;
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, tmplist);
        for (NoSqlRecord nsr : tmplist) {
            FileThumbnailRecord r = (FileThumbnailRecord) nsr;
            if (area != null && !r.getArea().equals(area)) {
                continue;
            }
            Long s = r.getSize();
            if (s != null) {
                diskSize += s;
            }
        }
        poolList(tmplist);
        return diskSize;
    }

    public long getNumThumbnails(String area) throws PicnicException {
        checkIsOpen();
        long count = 0;
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, tmplist);
        for (NoSqlRecord nsr : tmplist) {
            FileThumbnailRecord r = (FileThumbnailRecord) nsr;
            if (area != null && !r.getArea().equals(area)) {
                continue;
            }
            ++count;
        }
        poolList(tmplist);
        return count;
    }

    public List<ThumbnailRecord> listThumbnails(String area) throws PicnicException {
        checkIsOpen();
        List<ThumbnailRecord> result = new ArrayList<>();
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, tmplist);
        for (NoSqlRecord nsr : tmplist) {
            FileThumbnailRecord r = (FileThumbnailRecord) nsr;
            if (area != null && !r.getArea().equals(area)) {
                continue;
            }
            result.add(r);
        }
        poolList(tmplist);
        return result;
    }

    /**
     * Thumbnail files are searched before image-data files, and a path matches only if it ends
     * with a slash followed by the name: "/cache/a.jpg" matches "a.jpg", but a bare "a.jpg" path
     * does not.
     */
    public boolean fileExists(String key, String fileName) throws PicnicException {
        checkIsOpen();
        boolean found = false;
        ArrayList<NoSqlRecord> tmpList = getPooledList();
        mNoSqlFile.list(TYPE_THUMBNAIL_RECORD, key, tmpList);
        for (NoSqlRecord nsr : tmpList) {
            FileThumbnailRecord ftr = (FileThumbnailRecord) nsr;
            if (ftr.getFile().endsWith("/" + fileName)) {
                found = true;
                break;
            }
        }

        if (!found) {
            tmpList.clear();
            mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, key, tmpList);
            for (NoSqlRecord nsr : tmpList) {
                FileImageDataRecord ftr = (FileImageDataRecord) nsr;
                if (ftr.getFile().endsWith("/" + fileName)) {
                    found = true;
                    break;
                }
            }
        }

        poolList(tmpList);
        return found;
    }

    /**
     * The old image data for the same domain and key is fetched before the new record is written,
     * so the lookup cannot return the new record. The old record is deleted only after the new one
     * is written, so checkImageRecord still finds data under the key and keeps the shared image
     * record. expiresAt may be null.
     */
    public void putImage(String domain, ImageWriteValue metadata, String filepath, long filesize,
            Map<String, String> metadataValue) throws PicnicException {
        checkIsOpen();
        beginTransaction();
        try {
            String key = metadata.getKey();
            String uri = metadata.getUri();
            String mimeType = metadata.getMimeType();
            Long expiresAt = metadata.getExpiresAt();

            FileImageRecord imgRecord = (FileImageRecord) mNoSqlFile.getFirst(TYPE_IMAGE_RECORD, key);
            if (imgRecord != null) {
                imgRecord.update(uri, mimeType, domain, metadata.getWidth(), metadata.getHeight());
            } else {
                imgRecord = new FileImageRecord(key, uri, mimeType, metadata.getWidth(), metadata.getHeight());
            }

            FileImageDataRecord record = new FileImageDataRecord(imgRecord, filepath, expiresAt, filesize, domain, metadataValue);
            FileImageDataRecord oldRecord = getImage(domain, metadata.getKey());

            write(record);
            addImage(record);
            if (oldRecord != null) {
                deleteImage(oldRecord);
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * A null domain matches image data of every domain; matches are gathered first and then
     * deleted one transaction at a time.
     */
    public void deleteImage(String domain, String uid) throws PicnicException {
        checkIsOpen();
        ArrayList<FileImageDataRecord> toRemove = new ArrayList<>();
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, uid, tmplist);
        for (NoSqlRecord nsr : tmplist) {
            FileImageDataRecord r = (FileImageDataRecord) nsr;
            if (domain != null && !r.getDomain().equals(domain)) {
                continue;
            }
            toRemove.add(r);
        }
        for (FileImageDataRecord r : toRemove) {
            deleteImage(r);
        }
        poolList(tmplist);
    }

    /**
     * Returns the first image-data record under uid whose domain matches, or any domain when
     * domain is null; null when none matches.
     */
    public FileImageDataRecord getImage(String domain, String uid) throws PicnicException {
        checkIsOpen();
        FileImageDataRecord ret = null;
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, uid, tmplist);
        for (NoSqlRecord nsr : tmplist) {
            FileImageDataRecord r = (FileImageDataRecord) nsr;
            if (domain == null || r.getDomain().equals(domain)) {
                ret = r;
                break;
            }
        }
        poolList(tmplist);
        return ret;
    }

    public List<ImageDataRecord> listImages(String domain) throws PicnicException {
        checkIsOpen();
        List<ImageDataRecord> result = new ArrayList<>();
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, tmplist);
        for (NoSqlRecord nsr : tmplist) {
            FileImageDataRecord r = (FileImageDataRecord) nsr;
            if (domain != null && !r.getDomain().equals(domain)) {
                continue;
            }
            result.add(r);
        }
        poolList(tmplist);
        return result;
    }

    public void purgeImages(String domain) throws PicnicException {
        checkIsOpen();
        List<ImageDataRecord> toRemove = listImages(domain);
        for (ImageDataRecord r : toRemove) {
            deleteImage((FileImageDataRecord) r);
        }
    }

    public void flushImages(String area) throws PicnicException {
        checkIsOpen();
        mNoSqlFile.flush();
    }

    public long getTotalDiskSizeForImages(String domain) throws PicnicException {
        checkIsOpen();
        long diskSize = 0;
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, tmplist);
        for (NoSqlRecord nsr : tmplist) {
            FileImageDataRecord r = (FileImageDataRecord) nsr;
            if (domain != null && !r.getDomain().equals(domain)) {
                continue;
            }
            Long s = r.getSize();
            if (s != null) {
                diskSize += s;
            }
        }
        poolList(tmplist);
        return diskSize;
    }

    /**
     * Same approach as getOldestThumbnails, but over image-data records, filtering by domain and
     * sorting under the image LRU lock.
     */
    public List<CachedImage> getOldestImages(String domain, int maxNumImages) throws PicnicException {
        checkIsOpen();
        List<CachedImage> result = new ArrayList<>();
        ArrayList<NoSqlRecord> tmplist = getPooledList();
        mNoSqlFile.list(TYPE_IMAGE_DATA_RECORD, tmplist);
        synchronized (mImageLruSyncLock) {
            Collections.sort(tmplist, mLruComparator);
        }
        for (int i = 0; i < tmplist.size() && result.size() < maxNumImages; ++i) {
            FileImageDataRecord r = (FileImageDataRecord) tmplist.get(i);
            if (domain == null || r.getDomain().equals(domain)) {
                result.add(r);
            }
        }
        poolList(tmplist);
        return result;
    }

    /**
     * Done under the image LRU lock so getOldestImages never sorts while this timestamp changes.
     */
    public void updateLastAccess(FileImageDataRecord record) throws PicnicException {
        checkIsOpen();
        try {
            synchronized (mImageLruSyncLock) {
                mNoSqlFile.updateTimestamp(record, System.currentTimeMillis());
            }
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "LRU update of source image data", e));
        }
    }

    /**
     * An existing handle is closed before reopening, as beginTransaction does after a lock
     * failure. mReadingFile is set before open because the file calls read while loading and the
     * records it builds take that handle. mNoSqlFile is assigned only after open succeeds, so a
     * failed open leaves the provider closed.
     */
    private void doOpen() throws IOException {
        mDbFile = selectDbFile();
        mDbFile.createNewFile();
        if (mNoSqlFile != null) {
            mNoSqlFile.close();
            mNoSqlFile = null;
        }
        NoSqlFile noSqlFile = new NoSqlFile();
        mReadingFile = noSqlFile;
        noSqlFile.open(mDbFile, VERSION, this, mReadOnly);
        mNoSqlFile = noSqlFile;
    }

    /**
     * When a context is set, the file is resolved in its cache directory on every call, even if
     * mDbFile already holds a value.
     */
    private File selectDbFile() throws IOException {
        // A provider created with an explicit file has no context to resolve a cache dir from.
        if (mContext == null && mDbFile != null) {
            return mDbFile;
        }
        File dbFile = selectDbFile(mContext.getCacheDir());
        if (dbFile == null) {
            throw new IOException("Could not access database file.");
        }
        return dbFile;
    }

    /**
     * createNewFile returns false when the file already exists, which is accepted; only an
     * IOException or a null directory gives null.
     */
    private File selectDbFile(File dir) {
        File dbFile = null;
        if (dir != null) {
            dbFile = new File(dir, mDbName);
            try {
                dbFile.createNewFile();
            } catch (IOException e) {
                dbFile = null;
            }
        }
        return dbFile;
    }

    /**
     * Thumbnails are checked first; image data is looked up only when no thumbnail remains under
     * the key.
     */
    private void checkImageRecord(String key) throws IOException {
        // The image record is only removed when no thumbnail or image data refers to it.
        NoSqlRecord remaining = mNoSqlFile.getFirst(TYPE_THUMBNAIL_RECORD, key);
        if (remaining == null) {
            remaining = mNoSqlFile.getFirst(TYPE_IMAGE_DATA_RECORD, key);
        }
        if (remaining == null) {
            NoSqlRecord imageRecord = mNoSqlFile.getFirst(TYPE_IMAGE_RECORD, key);
            if (imageRecord != null) {
                mNoSqlFile.delete(imageRecord);
            }
        }
    }

    /**
     * Returns the first match in list order; a null area accepts any area.
     */
    private FileThumbnailRecord find(ThumbnailWriteValue metadata, List<NoSqlRecord> list, String area) {
        for (NoSqlRecord nsr : list) {
            FileThumbnailRecord record = (FileThumbnailRecord) nsr;
            if (metadata.getWidth() == record.getWidth()
                    && metadata.getHeight() == record.getHeight()
                    && metadata.getQuality() == record.getQuality()) {
                if (area == null || record.getArea().equals(area)) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Relies on beginTransaction's open check. The record key is read before deletion so the
     * shared image record can be removed afterwards if nothing else refers to it.
     */
    private void deleteImage(FileImageDataRecord record) throws PicnicException {
        beginTransaction();
        try {
            removeImage(record);
            try {
                String key = record.getRecordKey();
                mNoSqlFile.delete(record);
                checkImageRecord(key);
            } catch (IOException e) {
                throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "Deleting thumbnail.", e));
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * Image records receive no file handle, unlike thumbnail and image-data records.
     */
    private FileImageRecord readImageRecord(String key, ByteBuffer record) {
        return new FileImageRecord(record, key);
    };

    private FileImageDataRecord readImageDataRecord(String key, ByteBuffer record) {
        return new FileImageDataRecord(record, key, mReadingFile);
    };

    private FileThumbnailRecord readThumbnailRecord(String key, ByteBuffer record) {
        return new FileThumbnailRecord(record, key, mReadingFile);
    };

    private void addThumbnail(FileThumbnailRecord record) {
    }

    private void removeThumbnail(ThumbnailRecord record) {
    }

    private void addImage(ImageDataRecord record) {
    }

    private void removeImage(ImageDataRecord record) {
    }

    /**
     * The shared image record is written first, and only when dirty, so the parent is in the file
     * before the child that refers to it.
     */
    private void write(FileImageDataRecord image) throws PicnicException {
        try {
            write(image.getImageRecord());
            mNoSqlFile.write(image);
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "Writing thumbnail.", e));
        }
    }

    private void write(FileThumbnailRecord record) throws PicnicException {
        try {
            write(record.getImageRecord());
            mNoSqlFile.write(record);
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "Writing thumbnail.", e));
        }
    }

    /**
     * The record is written only when clearDirty returns true, so an image shared by several
     * thumbnails is not rewritten unless it changed.
     */
    private void write(FileImageRecord record) throws PicnicException {
        try {
            if (record.clearDirty()) {
                mNoSqlFile.write(record);
            }
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorTypes.IO_ERROR, "Writing thumbnail.", e));
        }
    }


    /**
     * The lock is fair, so waiting threads acquire it in arrival order.
     */
    private void lock() {
        mLock.lock();
    }

    private void unlock() {
        mLock.unlock();
    }

    /**
     * Returns a list that is always empty, since poolList clears lists before storing them; each
     * caller holds its own list until it gives it back.
     */
    private ArrayList<NoSqlRecord> getPooledList() {
        synchronized (mTmpRecords) {
            ArrayList<NoSqlRecord> list;
            if (mTmpRecords.isEmpty()) {
                list = new ArrayList<NoSqlRecord>();
            } else {
                list = mTmpRecords.remove(mTmpRecords.size() - 1);
            }
            return list;
        }
    }

    private void poolList(ArrayList<NoSqlRecord> list) {
        list.clear();
        synchronized (mTmpRecords) {
            mTmpRecords.add(list);
        }
    }

    /**
     * Only the handle is checked, not mOpenCount.
     */
    private void checkIsOpen() throws PicnicException {
        if (mNoSqlFile == null) {
            throw new PicnicException(new ErrorInfo(ErrorTypes.OPERATION_FAILED, "The cache is not open."));
        }

    }

    /**
     * Orders records by ascending last access time and casts each to CachedImage, so it may only
     * sort record kinds that implement it. Explicit comparisons are used because subtracting two
     * millisecond timestamps and narrowing the result to int could overflow and flip the sign.
     */
    private static class LruComparator implements Comparator<NoSqlRecord> {

        @Override
        public int compare(NoSqlRecord lhs, NoSqlRecord rhs) {
            long l = ((CachedImage) lhs).getLastAccessTime();
            long r = ((CachedImage) rhs).getLastAccessTime();
            return l < r ? -1 : (l > r ? 1 : 0);
        }
    }

}
