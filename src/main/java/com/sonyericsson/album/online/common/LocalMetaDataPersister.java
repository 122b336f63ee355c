/*
 * Writes changed metadata for a non-empty list of media store items back to the media store in one
 * batch. For each JPEG item with an orientation or a full GPS position, the values are first
 * written into the file's EXIF data, and if every write succeeds the item's file size is read
 * again from disk. Then two update operations are queued for the item's URI: one sets is_pending
 * to 1, and one writes the mapped values with is_pending 0. Only update is supported; insert
 * throws.
 */
package com.sonyericsson.album.online.common;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.album.common.util.exif.ExifManager;
import com.sonyericsson.album.provider.BatchApplyer;
import com.sonyericsson.album.provider.Persister;
import com.sonyericsson.album.provider.Result;

import java.io.File;
import java.util.List;

/**
 * Persister class that persists metadata such as GPS data and orientation to the media store
 * on update.
 *
 */
public class LocalMetaDataPersister extends Persister {

    private final List<MediaStoreItem> mItems;

    private Context mContext;

    /**
     * Instantiates a new local meta data persister.
     *
     * @param context The context.
     * @param resolver The {@link ContentResolver}.
     * @param items List of items.
     * @throws IllegalArgumentException If empty list.
     */
    public LocalMetaDataPersister(Context context, ContentResolver resolver, List<MediaStoreItem> items)
            throws IllegalArgumentException {
        super(resolver);
        // A null or empty list is refused here, so update always has items to walk.
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("List cannot be empty!");
        }
        mItems = items;
        mContext = context;
    }

    @Override
    public Result insert() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Result update() {
        BatchApplyer applyer = new BatchApplyer(MediaStore.AUTHORITY);

        // All operations go into one batch against the media store authority and are applied
        // together by applyBatch.
        for (MediaStoreItem item : mItems) {
            addUpdateOperation(item, applyer);
        }
        return applyBatch(applyer);
    }

    private void addUpdateOperation(MediaStoreItem item, BatchApplyer applyer) {
        // The size is refreshed only after the EXIF writes succeed, so the stored size matches the
        // file as rewritten.
        if (isExifWriteRequired(item)
                && writeExifData(mContext, item)) {
            item.setFileSize(new File(item.getData()).length());

        }
        // Mark the item as pending first, then write the values and clear the pending flag
        ContentValues pendValues = new ContentValues();
        pendValues.put("is_pending", 1);
        ContentValues values = new MediaStoreItemMapper(item).toContentValues();
        values.put("is_pending", 0);
        if (values.size() > 0) {
            Uri uri = item.getUri();
            // Items without a URI get no operations, even when their EXIF data was already
            // written.
            if (uri != null) {
                // The pending update is queued before the values update, so the row is flagged
                // pending while its values change and is cleared by the second operation.
                applyer.add(ContentProviderOperation.newUpdate(uri).withValues(pendValues).build());
                applyer.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
            }
        }
    }

    private boolean writeExifData(Context context, MediaStoreItem item) {
        // Starts true so an absent field is not a failure; because &= still evaluates the call,
        // both writes are tried and any single failure makes the result false.
        boolean success = true;
        if (item.getOrientation() != null) {
            success &= ExifManager.updateOrientation(context, item.getData(), item.getOrientation());
        }
        // GPS data is written only when both coordinates are present; a lone latitude or longitude
        // is ignored.
        if (item.getLongitude() != null && item.getLatitude() != null) {
            success &= ExifManager.updateGeoExif(context, item.getData(), item.getLatitude(),
                    item.getLongitude(), item.getDateTaken());
        }
        return success;
    }

    private boolean isExifWriteRequired(MediaStoreItem item) {
        // The mime type is compared ignoring case, so IMAGE/JPEG also qualifies, and a null mime
        // type yields false.
        return (item.getOrientation() != null
                || (item.getLongitude() != null && item.getLatitude() != null))
                && "image/jpeg".equalsIgnoreCase(item.getMimeType());
    }

}
