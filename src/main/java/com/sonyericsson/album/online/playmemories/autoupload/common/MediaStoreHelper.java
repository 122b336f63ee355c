package com.sonyericsson.album.online.playmemories.autoupload.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.QueryWrapper;

/**
 * Resolves media store image paths.
 */
public class MediaStoreHelper {
    private static final String[] IMAGE_PATH_PROJECTION = {
            MediaStore.Images.Media.DATA
    };

    /**
    * Gets the image file path from the given content uri on the current
    * thread.
    *
    * @param contentUri The content uri to query.
    * @param context The context to use in this method
    * @return The image file path of the uri or null if the image is not
    *         available in the media store database.
    */
    public String getImagePathFromUri(Uri contentUri, Context context) {
        String imageFilePath = null;
        ContentResolver cr = context.getContentResolver();
        // A null cursor, an empty result or an SQLiteException all lead to a null return. When a
        // cursor was returned, it is always closed.
        Cursor cursor = QueryWrapper.query(cr, contentUri, IMAGE_PATH_PROJECTION);
        if (cursor != null) {
            try {
                // Only the first row is read.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(
                            MediaStore.Images.Media.DATA);
                    imageFilePath = cursor.getString(index);
                }
            } catch (SQLiteException e) {
                Logger.w("getImagePathFromUri() Exception occured while querying media store", e);
            } finally {
                cursor.close();
            }
        }
        return imageFilePath;
    }
}
