package com.sonyericsson.album.online.playmemories.metadata.syncer;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.albumcommon.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.MediaStoreUtil;
import com.sonyericsson.album.util.exif.ExifManager;

import java.io.File;
import java.util.List;

/**
 * Persister implementation for synchronizing local metadata and android
 * MediaStore.
 */

public class LocalMetaDataPersister extends Persister {

    /**
     * Matches MediaStore rows by the item's hash code when no usable row id is known.
     */
    private static final String HASH_WHERE = "somchash = ?";

    private final List<MediaStoreItem> mItems;

    private final Uri mUri;

    /**
     * Constructor.
     *
     * @param resolver an instance of ContentResolver.
     * @param items List of items to persist.
     * @throws IllegalArgumentException Thrown if no items were provided.
     */
    public LocalMetaDataPersister(final ContentResolver resolver, final List<MediaStoreItem> items)
            throws IllegalArgumentException {
        super(resolver);
        // A null or empty list is rejected here, so update() always has at least one item to
        // process.
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("List cannot be empty!");
        }
        mItems = items;
        mUri = SomcMediaStoreHelper.getContentUri();
    }

    @Override
    public Result insert() {
        // Only updates are supported; callers must use update().
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Result update() {
        // Items that yield no operation are left out, so the batch may hold fewer operations than
        // there are items.
        BatchApplyer ba = new BatchApplyer("media");
        for (MediaStoreItem mediaStoreItem : mItems) {
            ContentProviderOperation updateOperation = getUpdateOperation(mediaStoreItem);
            if (updateOperation != null) {
                ba.add(updateOperation);
            }
        }
        return applyBatch(ba);
    }

    /**
     * Gets the operation ready to be applied.
     *
     * @param mediaStoreItem Meta data
     * @return The operation.
     */
    private ContentProviderOperation getUpdateOperation(final MediaStoreItem mediaStoreItem) {
        // An item known only by hash takes its file path and mime type from the album item with
        // that hash. Without a path the exif write below cannot run, and without a mime type it is
        // skipped.
        if (mediaStoreItem.getData() == null && mediaStoreItem.getHashCode() != null) {
            AlbumItem albumItem = MediaStoreUtil.getAlbumItemFromHash(mResolver,
                    mediaStoreItem.getHashCode());
            if (albumItem != null) {
                mediaStoreItem.setData(albumItem.getFileUri());
                mediaStoreItem.setMimeType(albumItem.getMimeType());
            }
        }
        // The file size is refreshed only when exif was written and every write succeeded, since
        // rewriting the header changes the file length and the stored _size would go stale.
        if (isExifWriteRequired(mediaStoreItem) && writeExifData(mediaStoreItem)) {
            long newFileSize = new File(mediaStoreItem.getData()).length();
            mediaStoreItem.setFileSize(newFileSize);
        }
        ContentProviderOperation operation = null;
        ContentValues values = new MediaStoreItemMapper(mediaStoreItem).toContentValues();
        // An item with nothing to map yields null and is skipped by update().
        if (values.size() > 0) {
            Long id = mediaStoreItem.getId();
            // A positive id targets one row. Otherwise the hash match is used, but only if
            // MediaStore offers the hash column; with neither, null is returned.
            if (id != null && id > 0) {
                operation = ContentProviderOperation
                        .newUpdate(Uri.withAppendedPath(mUri, Long.toString(id)))
                        .withValues(values)
                        .build();
            } else if (SomcMediaStoreWrapper.isFileHashAvailable()) {
                String[] selectionArgs = new String[] { mediaStoreItem.getHashCode() };
                operation = ContentProviderOperation
                        .newUpdate(mUri)
                        .withSelection(HASH_WHERE, selectionArgs)
                        .withValues(values)
                        .build();
            }
        }
        return operation;
    }

    /**
     * Writes necessary data to the exif header of the media store item.
     *
     * @param mediaStoreItem The media store item to write data to.
     * @return true if all data could be written.
     */
    private boolean writeExifData(final MediaStoreItem mediaStoreItem) {
        // Starts true so an item with nothing to write counts as success. The &= keeps false once
        // a write fails, yet the remaining writes are still attempted.
        boolean result = true;

        if (mediaStoreItem.getOrientation() != null) {
            result &= ExifManager.updateOrientation(mediaStoreItem.getData(), mediaStoreItem.getOrientation());
        }

        // Geo data is written only as a pair; a lone coordinate is not written to exif.
        if (mediaStoreItem.getLongitude() != null && mediaStoreItem.getLatitude() != null) {
            result &= ExifManager.updateGeoExif(
                    mediaStoreItem.getData(),
                    mediaStoreItem.getLatitude(),
                    mediaStoreItem.getLongitude(),
                    mediaStoreItem.getDateTaken());
        }
        return result;
    }

    /**
     * Tells if the provided item needs to be written to exif.
     *
     * @param mediaStoreItem The item.
     * @return true if the item needs to be written.
     */
    private boolean isExifWriteRequired(final MediaStoreItem mediaStoreItem) {
        // Only JPEG qualifies, compared without regard to case. A null mime type gives false.
        return (mediaStoreItem.getOrientation() != null
                || mediaStoreItem.getLongitude() != null && mediaStoreItem.getLatitude() != null)
                && "image/jpeg".equalsIgnoreCase(mediaStoreItem.getMimeType());
    }

}
