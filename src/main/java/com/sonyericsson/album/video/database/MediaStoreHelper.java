package com.sonyericsson.album.video.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.album.video.common.Logger;

/**
 * Reads from the media store.
 */
public final class MediaStoreHelper {

    private MediaStoreHelper() {
    }

    /**
     * Returns the file path the media store holds for a content URI.
     *
     * @param context the context
     * @param uri a media store content URI
     * @return the path, or null if the store has none
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Logger.w("Exception occurred while querying media store", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
