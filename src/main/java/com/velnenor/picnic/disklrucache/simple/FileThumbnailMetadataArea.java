/*
 * Adapts one named thumbnail area onto a FileCacheSpaceProvider. Lookups, writes, name-based
 * removal, counts, sizes, purging, flushing and eviction candidates are forwarded with mName, so
 * they act only on this area's thumbnails. Open, close, the transaction calls, fileExists and the
 * record-based calls go to the provider without a name. The batch updateLastAccess is built here
 * by calling the single-record version for each element.
 */
package com.velnenor.picnic.disklrucache.simple;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailMetadataArea;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * File representation of a Thumbnail Metadata Area.
 */
class FileThumbnailMetadataArea implements ThumbnailMetadataArea {

    /** The instance that handles all file operations */
    private final FileCacheSpaceProvider mFileCacheSpaceProvider;
    /** The name of this area */
    private final String mName;

    /**
     * Called from {@link FileCacheSpaceProvider}.
     *
     * @param fileCacheSpaceProvider The instance that handles all file operations
     * @param name The name of this area
     */
    public FileThumbnailMetadataArea(final FileCacheSpaceProvider fileCacheSpaceProvider, final String name) {
        mFileCacheSpaceProvider = fileCacheSpaceProvider;
        // Passed as the first argument to each name-scoped provider call, where it selects which
        // area's thumbnails are affected.
        mName = name;
    }

    @Override
    public boolean fileExists(final String parentKey, final String fullPath) throws PicnicException {
        // Not scoped by mName: parentKey and fullPath reach the provider unchanged.
        return mFileCacheSpaceProvider.fileExists(parentKey, fullPath);
    }

    @Override
    public ThumbnailRecord find(final ThumbnailSearchValue searchValue) throws PicnicException {
        return mFileCacheSpaceProvider.findThumbnail(mName, searchValue);
    }

    @Override
    public long getNumThumbnails() throws PicnicException {
        return mFileCacheSpaceProvider.getNumThumbnails(mName);
    }

    @Override
    public long getTotalDiskSize() throws PicnicException {
        return mFileCacheSpaceProvider.getTotalDiskSizeForThumbnails(mName);
    }

    @Override
    public List<ThumbnailRecord> list(final String parentKey) throws PicnicException {
        return new ArrayList<ThumbnailRecord>();
    }

    @Override
    public synchronized List<ThumbnailRecord> list() throws PicnicException {
        // The synchronized lock is on this area object, so it only serialises concurrent list()
        // calls through the same instance; no other method here takes that lock.
        return mFileCacheSpaceProvider.listThumbnails(mName);
    }

    @Override
    public void close() {
        // Closes the provider object itself, because the reference is held as given rather than
        // copied.
        mFileCacheSpaceProvider.close();
    }

    @Override
    public void open() throws PicnicException {
        mFileCacheSpaceProvider.open();
    }

    @Override
    public void beginTransaction() throws PicnicException {
        mFileCacheSpaceProvider.beginTransaction();
    }

    /**
     * Empty, so a transaction here ends through endTransaction alone, and success is never
     * reported to the provider.
     */
    @Override
    public void setTransactionSuccessful() {
        // Not needed
    }

    @Override
    public void endTransaction() throws PicnicException {
        mFileCacheSpaceProvider.endTransaction();
    }

    @Override
    public ThumbnailRecord put(final ThumbnailWriteValue metadata, final String fileName,
            final long fileSize, final Map<String, String> resizeValues) throws PicnicException {
        return mFileCacheSpaceProvider.putThumbnail(mName, metadata, fileName, fileSize, resizeValues);
    }

    /**
     * Declared with the narrower FileThumbnailRecord return type, so callers holding this concrete
     * class need no cast.
     */
    @Override
    public FileThumbnailRecord get(final ThumbnailWriteValue thumbnailWriteValue)
            throws PicnicException {
        return mFileCacheSpaceProvider.getThumbnail(mName, thumbnailWriteValue);
    }

    @Override
    public void updateLastAccess(final ThumbnailRecord r) throws PicnicException {
        // The cast requires a FileThumbnailRecord; passing any other ThumbnailRecord
        // implementation fails with ClassCastException.
        mFileCacheSpaceProvider.updateLastAccess((FileThumbnailRecord)r);
    }

    @Override
    public void remove(final String uniqueKey) throws PicnicException {
        // Forwards to deleteThumbnails, scoped by mName and selected by uniqueKey. The overload
        // below instead deletes one given record through deleteThumbnail, without a name.
        mFileCacheSpaceProvider.deleteThumbnails(mName, uniqueKey);
    }

    @Override
    public void remove(final ThumbnailRecord thumbnailMetadata) throws PicnicException {
        // This path casts the record, so it also requires a FileThumbnailRecord.
        mFileCacheSpaceProvider.deleteThumbnail((FileThumbnailRecord) thumbnailMetadata);
    }

    @Override
    public void purge() throws PicnicException {
        mFileCacheSpaceProvider.purgeThumbnails(mName);
    }

    @Override
    public void flush() {
        try {
            // Any PicnicException from flushThumbnails is dropped, so flush never throws and a
            // caller cannot tell whether it succeeded.
            mFileCacheSpaceProvider.flushThumbnails(mName);
        } catch (PicnicException ignored) {}
    }

    @Override
    public List<CachedImage> getOldestImages(final int numImages) throws PicnicException {
        return mFileCacheSpaceProvider.getOldestThumbnails(mName, numImages);
    }

    @Override
    public void updateLastAccess(final List<ThumbnailRecord> thumbnails) throws PicnicException {
        // Each element goes through the single-record overload, so each must be a
        // FileThumbnailRecord. An empty list does nothing. An exception partway through leaves
        // earlier records updated and later ones untouched.
        for (ThumbnailRecord r : thumbnails) {
            updateLastAccess(r);
        }
    }
}
