package com.sonyericsson.album.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.RemoteException;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.util.exif.ExifManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;

import java.util.ArrayList;

/**
 * Utility class for the Timeshift feature.
 */
public final class TimeshiftUtils {
    private TimeshiftUtils() {
    }

    /**
     * Updates the cover image of a timeshifted album item.
     *
     * @param context The context.
     * @param item The item to be covered.
     * @param uri The Uri of the cover image.
     */
    public static final void updateTimeshiftCover(Context context, AlbumItem item, Uri uri) {
        // Capacity 3 covers two type updates and the optional location update.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(3);

        // Update the type of the video item
        ContentValues values = new ContentValues();
        values.put("somctype", 130);
        // The row id is re-based onto the helper's content Uri. For example, ".../media/42" gives
        // "42", which is appended to SomcMediaStoreHelper.getContentUri().
        String mp4RowId = item.getContentUri().getLastPathSegment();
        Uri mp4RowUri =
                Uri.withAppendedPath(SomcMediaStoreHelper.getContentUri(), String.valueOf(mp4RowId));
        operations.add(ContentProviderOperation.newUpdate(mp4RowUri).withValues(values).build());

        // Update the type of the cover image
        values = new ContentValues();
        values.put("somctype", 4);
        // The same id is used later to look up the cover file for the exif update.
        String musicRowId = uri.getLastPathSegment();
        Uri musicRowUri =
                Uri.withAppendedPath(SomcMediaStoreHelper.getContentUri(), String.valueOf(musicRowId));
        operations.add(ContentProviderOperation.newUpdate(musicRowUri).withValues(values).build());

        // Copy the location of the item to the cover image
        double lat = item.getLatitude();
        double lng = item.getLongitude();
        boolean validLocation = Utils.isValidLocation(lat, lng);
        if (validLocation) {
            values = new ContentValues();
            values.put("latitude", lat);
            values.put("longitude", lng);
            // The location update targets the cover Uri as given, not the re-based Uri used for
            // the type updates.
            operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
        }

        // Push all the updates to the DB
        try {
            // All updates go in one applyBatch call. On failure only a warning is logged, nothing
            // is thrown to the caller, and the exif data is left untouched.
            context.getContentResolver().applyBatch("media", operations);

            // Update the exif data of the cover image file if the
            // location is valid
            if (validLocation) {
                // The exif data is written only after the batch has succeeded.
                updateExifData(context, musicRowId, lat, lng);
            }
        } catch (RemoteException | OperationApplicationException e) {
            Logger.w(":updateCoverImage failed to apply batch");
        }
    }

    /**
     * Updates the exif data and triggers a scan of the file.
     * @param context The context.
     * @param musicId The ID of the file.
     * @param latitude The geolocation latitude.
     * @param longitude The geolocation longitude.
     */
    private static void updateExifData(Context context, String musicId, double latitude, double longitude) {
        Cursor cursor = null;
        try {
            cursor = QueryWrapper.query(context.getContentResolver(), SomcMediaStoreHelper.getContentUri(),
                    new String[] {
                            "_data", SomcMediaStoreWrapper.getDateTakenColumnName()
                    }, "_id = ?", new String[] {
                        musicId
                    });
            // If no row matches the id, nothing is written or scanned.
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("datetaken"));
                boolean updated = ExifManager.updateGeoExif(context, path, latitude, longitude, timestamp);
                // Trigger a scan if the update succeeded
                if (updated) {
                    // A scan follows only a successful exif write, so the media database picks up
                    // the new metadata. No MIME types or callback are passed.
                    MediaScannerConnection.scanFile(context, new String[] {
                        path
                    }, null, null);
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if the exif update throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
