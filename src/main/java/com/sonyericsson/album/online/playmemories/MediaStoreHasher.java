/*
 * Computes a content hash for every MediaStore image or video row that has none yet and stores it
 * in that row's somchash column. One query selects the unhashed rows with their id, file path and
 * size. For each row the file at _data is opened, hashed together with its _size, and the result
 * is written back to that row alone. Because the query skips rows with a hash, a later run only
 * handles rows that are new or failed before.
 */
package com.sonyericsson.album.online.playmemories;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.sqhash.SonyQuickHashException;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.util.HashGenerator;
import com.sonyericsson.album.util.IOUtils;
import com.sonyericsson.album.util.QueryWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A helper class to hash images and videos in the MediaStore.
 */
public final class MediaStoreHasher {

    private static final String[] PROJECTION_HASH_INPUT_DATA = {
            "_id",
            "_data",
            "_size"
    };

    /**
     * media_type 1 and 3 are images and videos. The is_drm IS NULL branch keeps rows with no DRM
     * value, since is_drm != 1 alone is not true for NULL.
     */
    private static final String SELECTION_ALL_ITEMS_TO_HASH = "((media_type = 1 OR media_type = 3)"
            + " AND (somctype != 130 AND somctype != 129 AND (is_drm IS NULL OR is_drm != 1)))";
    /**
     * Restricting to rows without somchash means rows hashed by an earlier run are not read or
     * hashed again.
     */
    private static final String SELECTION_NO_HASH_VALUES = "somchash IS NULL AND "
            + SELECTION_ALL_ITEMS_TO_HASH;

    private MediaStoreHasher() {
    }

    /**
     * Hashes all non-DRM images and videos in the MediaStore that have no hash yet.
     *
     * @param resolver The content resolver.
     */
    public static void hashAllImagesAndVideos(ContentResolver resolver) {
        Uri table = SomcMediaStoreHelper.getContentUri();
        Cursor cursor =
                QueryWrapper.query(resolver, table, PROJECTION_HASH_INPUT_DATA,
                        SELECTION_NO_HASH_VALUES, null);
        if (cursor != null) {
            try {
                // Column indices are looked up once, before the row loop.
                int columnId = cursor.getColumnIndex("_id");
                int columnData = cursor.getColumnIndex("_data");
                int columnSize = cursor.getColumnIndex("_size");
                while (cursor.moveToNext()) {
                    // Declared outside the try so both catch blocks can include the path in their
                    // log message.
                    String path = "";
                    InputStream inputStream = null;
                    try {
                        path = cursor.getString(columnData);
                        inputStream = new FileInputStream(path);
                        String hashCode = HashGenerator.createHash(inputStream,
                                cursor.getLong(columnSize));
                        ContentValues values = new ContentValues();
                        values.put("somchash", hashCode);
                        long id = cursor.getLong(columnId);
                        // The row id appended to the table URI targets exactly this row, so no
                        // selection is passed.
                        resolver.update(ContentUris.withAppendedId(table, id), values, null, null);
                    } catch (FileNotFoundException e) {
                        Logger.d(LogCat.HASHING, "Failed to genereate hash: " + e.toString()
                                + " for: " + path);
                    } catch (SonyQuickHashException e) {
                        Logger.d(LogCat.HASHING, "Failed to genereate hash: " + e.toString()
                                + " for: " + path);
                    } finally {
                        // Runs for every row, failed ones included. inputStream is still null when
                        // opening the file failed.
                        IOUtils.closeSilently(inputStream);
                    }
                }
            } finally {
                // The cursor is closed even if an exception escapes the loop.
                cursor.close();
            }
        }
    }

}
