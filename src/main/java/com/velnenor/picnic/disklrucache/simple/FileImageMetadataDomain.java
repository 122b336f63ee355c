/*
 * Adapts one named image domain onto a FileCacheSpaceProvider. Each data method forwards to the
 * provider and passes mName, so the provider reads or changes only this domain's images. Open,
 * close and the transaction calls go to the provider without a name and so act on the provider as
 * a whole. No state is kept beyond the provider reference and the name.
 */
package com.velnenor.picnic.disklrucache.simple;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.ImageWriteValue;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.disklrucache.metadata.ImageDataRecord;
import com.velnenor.picnic.disklrucache.metadata.ImageMetadataDomain;

import java.util.List;
import java.util.Map;

/**
 * File representation of an Image Metadata Domain.
 */
class FileImageMetadataDomain implements ImageMetadataDomain {

    /** The instance that handles all file operations */
    private final FileCacheSpaceProvider mFileCacheSpaceProvider;
    /** The name of this Domain */
    private final String mName;

    /**
     * Called from a FileCacheSpaceProvider.
     *
     * @param fileCacheSpaceProvider The instance that handles all file operations
     * @param name The name of this Domain
     */
    public FileImageMetadataDomain(final FileCacheSpaceProvider fileCacheSpaceProvider, final String name) {
        // Kept as given and not copied, so close() below closes this same provider object.
        mFileCacheSpaceProvider = fileCacheSpaceProvider;
        // Passed as the first argument to each name-scoped provider call, where it selects which
        // domain's images are affected.
        mName = name;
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
    public void close() {
        mFileCacheSpaceProvider.close();
    }

    @Override
    public void put(final ImageWriteValue writeValue, final String filename,
            final long filesize, final Map<String, String> params)
            throws PicnicException {
        mFileCacheSpaceProvider.putImage(mName, writeValue, filename, filesize, params);
    }

    @Override
    public void remove(final String uniqueKey) throws PicnicException {
        mFileCacheSpaceProvider.deleteImage(mName, uniqueKey);
    }

    @Override
    public ImageDataRecord get(final String uniqueKey) throws PicnicException {
        return mFileCacheSpaceProvider.getImage(mName, uniqueKey);
    }

    @Override
    public List<ImageDataRecord> list() throws PicnicException {
        return mFileCacheSpaceProvider.listImages(mName);
    }

    @Override
    public void purge() throws PicnicException {
        mFileCacheSpaceProvider.purgeImages(mName);
    }

    @Override
    public void flush() {
        // Any PicnicException from flushImages is dropped, so flush never throws and a caller
        // cannot tell whether the flush succeeded.
        try {
            mFileCacheSpaceProvider.flushImages(mName);
        } catch (PicnicException ignored) {}
    }

    @Override
    public long getTotalDiskSize() throws PicnicException {
        return mFileCacheSpaceProvider.getTotalDiskSizeForImages(mName);
    }

    @Override
    public List<CachedImage> getOldestImages(final int numImages) throws PicnicException {
        return mFileCacheSpaceProvider.getOldestImages(mName, numImages);
    }

    @Override
    public void updateLastAccess(final ImageDataRecord r) throws PicnicException {
        // The cast requires a FileImageDataRecord; passing any other ImageDataRecord
        // implementation fails with ClassCastException.
        mFileCacheSpaceProvider.updateLastAccess((FileImageDataRecord)r);
    }

    @Override
    public boolean fileExists(final String key, final String fullPath) throws PicnicException {
        // Not scoped by mName: the key and path reach the provider unchanged.
        return mFileCacheSpaceProvider.fileExists(key, fullPath);
    }
}
