/*
 * Moves favorite star ratings from a media content provider's extended file table into
 * per-directory Cinema project databases. One query fetches video and image rows under the cinema
 * directory whose rating is set. The loop batches consecutive rows that share a directory. Each
 * batch's rated rows are inserted as flagged entries into that directory's "files" table, and then
 * the rating of every row in the batch is cleared in the provider. The result is false if the
 * query can't run, the thread is interrupted, or any batch fails to insert or clear.
 */
package com.velnenor.album.cinema.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContentResolverCompat;
import android.text.TextUtils;

import com.velnenor.album.cinema.common.database.SqlOps;

import java.util.ArrayList;

public class MigrateFavoriteInfo {

    private static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            "userrating"};
    /**
     * A row must have a rating, a path that matches the cinema directory GLOB pattern from
     * SELECTION_ARGS, and a media type of video or image.
     */
    private static final String SELECTION = "userrating" + " NOT NULL " +
            " AND "
            + MediaStore.MediaColumns.DATA + " GLOB ? " +
            " AND "
            + SqlOps.concat(
            MediaStore.Files.FileColumns.MEDIA_TYPE + "=?",
            " OR ",
            MediaStore.Files.FileColumns.MEDIA_TYPE + "=?");
    private static final String[] SELECTION_ARGS = {
            Constants.CINEMA_DIR + "/*",
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
    };
    /**
     * Sorting by path keeps rows with a common prefix close, but batching only joins consecutive
     * rows, so a directory whose rows are split up in this order is flushed once for each run of
     * rows.
     */
    private static final String SORT_ORDER =
            MediaStore.MediaColumns.DATA + " DESC ";

    private Context mContext;

    public MigrateFavoriteInfo(Context context) {
        this.mContext = context;
    }

    /**
     * Migrates the favorite information into the Cinema project databases.
     *
     * @return true on success, false otherwise.
     */
    public boolean registerNewFavoriteInfoTable() {
        return migrateCinemaContents();
    }

    /**
     * Migrates the favorite information from media provider to each Cinema media databases.
     * @return True if all operations are successful, otherwise false.
     */
    private boolean migrateCinemaContents() {
        boolean success = true;
        // The cursor is null when storage permission is missing or the query returns nothing;
        // try-with-resources closes it on every return path.
        try (Cursor cursor = getAllCinemaDirContents()) {
            if (cursor == null) {
                return false;
            }

            int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int userRatingIndex = cursor.getColumnIndex("userrating");

            String lastDirPath = null;
            ArrayList<ContentValues> favoriteRows = new ArrayList<>();
            ArrayList<String> ratingMediaIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Batches already flushed stay migrated, while the current batch keeps its ratings
                // in the provider.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                int mediaId = cursor.getInt(idIndex);
                int starRating = cursor.getInt(userRatingIndex);
                String[] paths = CinemaContentFileHelper.splitContentPath(
                        cursor.getString(dataIndex));
                // A row whose path can't be split is skipped, so its rating is neither copied nor
                // cleared.
                if (paths == null) {
                    continue;
                }

                String dirPath = paths[0];
                String fileName = paths[1];

                // Seeding lastDirPath with the first directory stops the check below from flushing
                // an empty batch.
                if (lastDirPath == null) {
                    lastDirPath = dirPath;
                }
                // For rows in directories A, A, B, the two A rows are flushed when B arrives, and
                // then the B row starts a new batch.
                if (!dirPath.equals(lastDirPath)) {
                    success &= insertAndDeleteContents(lastDirPath, favoriteRows,
                            ratingMediaIds);
                    // Clear local arrays and list
                    favoriteRows.clear();
                    ratingMediaIds.clear();
                    lastDirPath = dirPath;
                }

                // Only a non-zero rating becomes a favorite row, but a zero rating is still
                // cleared through ratingMediaIds.
                if (starRating != 0) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns._ID, mediaId);
                    values.put(MediaStore.MediaColumns.DATA, fileName);
                    values.put("flagged", 1);
                    favoriteRows.add(values);
                }

                ratingMediaIds.add(String.valueOf(mediaId));
            }

            // A null here means no usable rows were seen, and success stays true.
            if (lastDirPath != null) {
                success &= insertAndDeleteContents(lastDirPath, favoriteRows,
                        ratingMediaIds);
            }
        }

        return success;
    }

    private Cursor getAllCinemaDirContents() {
        if (!PermissionUtils.hasStoragePermission(mContext)) {
            return null;
        }

        return ContentResolverCompat.query(
                mContext.getContentResolver(),
                Uri.parse("content://somcmedia/external/extended_file"),
                PROJECTION,
                SELECTION,
                SELECTION_ARGS,
                SORT_ORDER,
                null);
    }

    private boolean insertAndDeleteContents(String lastDirPath,
            ArrayList<ContentValues> favoriteRows,
            ArrayList<String> ratingMediaIds) {
        boolean success = false;
        try (CinemaProjectDatabaseHelper helper =
                     CinemaProjectDatabaseHelper.open(lastDirPath, true)) {
            if (helper == null) {
                return false;
            }
            helper.bulkInsertOrIgnore("files", favoriteRows);
            success = true;
        } catch (SQLiteException ignore) {
            // Returning before the clear step leaves this batch's ratings in the provider.
            return false;
        }

        // Erase all star ratings information of current migrated files
        success &= deleteSomcMediaRating(ratingMediaIds.toArray(
                new String[ratingMediaIds.size()]));
        return success;
    }

    private boolean deleteSomcMediaRating(String[] mediaIds) {
        ContentValues values = new ContentValues();
        values.putNull("userrating");

        // The ids are joined into an IN list, which is never empty here because each flushed batch
        // holds at least one row. If 3 ids match only 2 updated rows, the result is false.
        int updatedCount = mContext.getContentResolver().update(
                Uri.parse("content://somcmedia/external/extended_file"), values,
                MediaStore.MediaColumns._ID + " IN ("
                        + TextUtils.join(",", mediaIds) + ")",
                null);
        // Check the updated rows are expected or not
        return mediaIds.length == updatedCount;
    }
}
