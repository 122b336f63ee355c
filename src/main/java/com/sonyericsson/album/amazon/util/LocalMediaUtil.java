/*
 * Builds MediaStore selection strings and argument arrays that limit queries to images and videos
 * under the DCIM folder of primary external storage and, when a card path is found, of the
 * external card, and counts the matching files. createAllMediaSelection and
 * getCurrentContentsCount use the same path filter. createNewMediaSelection adds a clause for rows
 * newer than the highest id, date added and date modified stored in the app's local media table.
 * Both selection builders add a non-DRM clause only when getIsDrmColumnName returns a column name,
 * so each argument array is appended in the same order as its '?' placeholders.
 */
package com.sonyericsson.album.amazon.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;
import android.util.Pair;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.common.util.ExternalStorageUtil;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.media.AlbumMediaStore;

public class LocalMediaUtil {

    /**
     * Parenthesized so the OR between image and video stays grouped when this is joined to other
     * clauses with AND.
     */
    private static final String MEDIA_TYPE_SELECTION =
            "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";


    /**
     * Passed as one projection entry so a single row returns all three maxima;
     * createNewMediaSelection reads them by index 0, 1 and 2, so this order must stay fixed.
     */
    private static final String MAX_MEDIA_ID_LOCAL_PROJECTION =
            " MAX (local_id)"
                    + ", MAX (local_date_added)"
                    + ", MAX (media_date_modified)";

    /**
     * Its three placeholders take date modified, date added and id, in that order; a row qualifies
     * if any one of them is above the stored maximum.
     */
    private static final String NEW_MEDIA_QUERY_SELECTION =
            "(" + MediaStore.Files.FileColumns.DATE_MODIFIED + ">?"
                    + " OR " + MediaStore.Files.FileColumns.DATE_ADDED + ">?"
                    + " OR " + MediaStore.Files.FileColumns._ID + ">?)";

    private LocalMediaUtil() {

    }

    public static Pair<String, String[]> createAllMediaSelection(Context context) {
        String selection;
        String[] selectionArgs;
        // The trailing % makes the LIKE pattern match any path under the DCIM folder of primary
        // storage, including files in subfolders.
        String dcimRoot = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/%";

        //Check sd card
        String sdcardRoot = ExternalStorageUtil.getExtCardPath(context);
        // With no card path there is one LIKE placeholder and so exactly one argument.
        if (TextUtils.isEmpty(sdcardRoot)) {
            selection = DatabaseUtils.concatenateWhere(
                    MEDIA_TYPE_SELECTION,
                    MediaStore.Files.FileColumns.DATA + " LIKE ? ");
            selectionArgs = new String[]{dcimRoot};
        } else {
            // concatenateWhere wraps each part in parentheses, so the OR between the two LIKE
            // tests stays inside the path clause and does not bypass the media type test.
            selection = DatabaseUtils.concatenateWhere(
                    MEDIA_TYPE_SELECTION,
                    MediaStore.Files.FileColumns.DATA + " LIKE ? "
                            + " OR " + MediaStore.Files.FileColumns.DATA + " LIKE ? ");
            selectionArgs = new String[]{
                    dcimRoot,
                    sdcardRoot + Environment.DIRECTORY_DCIM + "/%"
            };
        }

        //check is_drm
        String isDrmColumnName = getIsDrmColumnName(context);
        // Keeps rows whose DRM flag is 0 or NULL; the "0" argument goes last because this clause
        // is appended after all the others.
        if (!TextUtils.isEmpty(isDrmColumnName)) {
            selection = DatabaseUtils.concatenateWhere(selection,
                    isDrmColumnName + "=? "
                            + "OR " + isDrmColumnName + " IS NULL ");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{"0"});
        }

        return new Pair<>(selection, selectionArgs);
    }

    @RequiresPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public static Pair<String, String[]> createNewMediaSelection(Context context) {
        String[] defaultSelectionArgs;
        // These zero defaults stay if the cursor is null or has no first row, and then any row
        // with a positive id or timestamp counts as new.
        long localMaxId = 0;
        long localMaxDateAdded = 0;
        long localMaxDateModified = 0;
        Cursor localCursor = context.getContentResolver().query(
                AlbumMediaStore.LocalMedias.getContentUri(context),
                new String[]{MAX_MEDIA_ID_LOCAL_PROJECTION},
                null,
                null,
                null);

        if (localCursor != null) {
            try {
                if (localCursor.moveToFirst()) {
                    // Reads by position, in the same order as MAX_MEDIA_ID_LOCAL_PROJECTION.
                    localMaxId = localCursor.getInt(0);
                    localMaxDateAdded = localCursor.getInt(1);
                    localMaxDateModified = localCursor.getInt(2);
                }
            } finally {
                localCursor.close();
            }
        }

        // Must follow the placeholder order of NEW_MEDIA_QUERY_SELECTION; stored maxima of id 120,
        // added 1500 and modified 1600 give {"1600", "1500", "120"}.
        defaultSelectionArgs =
                new String[]{String.valueOf(localMaxDateModified), String.valueOf(localMaxDateAdded), String.valueOf(localMaxId)};

        // new media query selection
        String selection;
        String[] selectionArgs;
        String dcimRoot =
                Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/%";

        // Check sd card
        String sdcardRoot = ExternalStorageUtil.getExtCardPath(context);
        if (TextUtils.isEmpty(sdcardRoot)) {
            selection = DatabaseUtils.concatenateWhere(
                    MEDIA_TYPE_SELECTION + " AND " + NEW_MEDIA_QUERY_SELECTION,
                    MediaStore.Files.FileColumns.DATA + " LIKE ? ");
            // The path argument goes after the three new-media arguments because the new-media
            // clause comes before the LIKE clause in the selection.
            selectionArgs = DatabaseUtils.appendSelectionArgs(
                    defaultSelectionArgs, new String[]{dcimRoot});
        } else {
            selection = DatabaseUtils.concatenateWhere(
                    MEDIA_TYPE_SELECTION + " AND " + NEW_MEDIA_QUERY_SELECTION,
                    MediaStore.Files.FileColumns.DATA + " LIKE ? "
                            + " OR " + MediaStore.Files.FileColumns.DATA + " LIKE ? ");
            // Arguments end up as the three maxima, then the primary DCIM pattern, then the card
            // DCIM pattern.
            selectionArgs = DatabaseUtils.appendSelectionArgs(
                    defaultSelectionArgs, new String[]{
                            dcimRoot,
                            sdcardRoot + Environment.DIRECTORY_DCIM + "/%"
                    });
        }

        // check is_drm
        String isDrmColumnName = getIsDrmColumnName(context);
        if (!TextUtils.isEmpty(isDrmColumnName)) {
            // Added last, so its "0" follows every path argument.
            selection = DatabaseUtils.concatenateWhere(selection,
                    isDrmColumnName + "=? "
                            + "OR " + isDrmColumnName + " IS NULL ");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{"0"});
        }

        return new Pair<>(selection, selectionArgs);
    }

    /**
     * Counts image and video files under the DCIM folders of the external volume with a COUNT(*)
     * projection. It returns 0 for a null or empty cursor and for a disk I/O error.
     */
    public static int getCurrentContentsCount(@NonNull Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String concatenatedWhere;
        String[] selectionArgs;
        String dcimRoot = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/%";

        // Check SD card
        String sdcardRoot = ExternalStorageUtil.getExtCardPath(context);
        if (TextUtils.isEmpty(sdcardRoot)) {
            concatenatedWhere = DatabaseUtils.concatenateWhere(
                    MEDIA_TYPE_SELECTION,
                    MediaStore.Files.FileColumns.DATA + " LIKE ? ");
            selectionArgs = new String[]{dcimRoot};
        } else {
            concatenatedWhere = DatabaseUtils.concatenateWhere(
                    MEDIA_TYPE_SELECTION,
                    MediaStore.Files.FileColumns.DATA + " LIKE ? "
                            + " OR " + MediaStore.Files.FileColumns.DATA + " LIKE ? ");
            selectionArgs = new String[]{
                    dcimRoot,
                    sdcardRoot + Environment.DIRECTORY_DCIM + "/%"
            };
        }

        // Query
        Uri volumesUri = MediaStore.Files.getContentUri("external");
        Cursor c = null;
        try {
            c = contentResolver.query(volumesUri,
                    new String[]{" COUNT(*)"},
                    concatenatedWhere,
                    selectionArgs,
                    null);
            // A null cursor or a missing result row is reported as zero files.
            if (c == null || !c.moveToFirst()) {
                return 0;
            }
            return c.getInt(0);
        } catch (SQLiteDiskIOException e) {
            // Only this exception is caught and logged, then control reaches the final return 0;
            // other exceptions propagate after the cursor is closed.
            Logger.w("Failed to read database", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    @NonNull
    public static String getIsDrmColumnName(@NonNull Context context) {
        // An empty string means the column is missing; the selection builders test it with
        // TextUtils.isEmpty and then leave out the DRM clause.
        return DependencyManager.isAvailable(context, CommonDependency.MEDIA_STORE_IS_DRM_COLUMN)
                ? "is_drm"
                : "";
    }
}
