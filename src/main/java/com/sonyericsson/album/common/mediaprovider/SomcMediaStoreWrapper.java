package com.sonyericsson.album.common.mediaprovider;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.SparseBooleanArray;

import com.sonyericsson.album.common.R;
import com.sonyericsson.album.common.logging.Log;
import com.velnenor.media.SomcMediaStore;

/**
 * Detects once which SOMC extended media store columns exist and keeps the result in memory and in
 * default shared preferences. init() must run before any availability getter, or the getter
 * throws.
 */
public final class SomcMediaStoreWrapper {

    private static final String TAG = SomcMediaStoreWrapper.class.getName();

    /**
     * Prefers the SOMC date-taken value and otherwise uses the platform one. The result is always
     * named like the platform date-taken column, so readers of the cursor need no change.
     */
    private static final String SOMC_DATE_TAKEN_MERGING_STATEMENT = new StringBuilder()
            .append("CASE WHEN ")
            .append(ExtendedColumns.SomcDateTaken.name)
            .append(" IS NOT NULL")
            .append(" THEN ")
            .append(ExtendedColumns.SomcDateTaken.name)
            .append(" ELSE ")
            .append(MediaStore.MediaColumns.DATE_TAKEN)
            .append(" END AS ")
            .append(MediaStore.MediaColumns.DATE_TAKEN)
            .toString();

    /**
     * On Q and later there is one more fallback, to date_modified. It is stored in seconds while
     * date-taken is in milliseconds, so it is scaled: 1600000000 becomes 1600000000000.
     */
    private static final String SOMC_DATE_TAKEN_MERGING_STATEMENT_ADJUST_Q = new StringBuilder()
            .append("CASE WHEN ")
            .append(ExtendedColumns.SomcDateTaken.name)
            .append(" IS NOT NULL")
            .append(" THEN ")
            .append(ExtendedColumns.SomcDateTaken.name)
            .append(" WHEN ")
            .append(MediaStore.MediaColumns.DATE_TAKEN)
            .append(" IS NOT NULL")
            .append(" THEN ")
            .append(MediaStore.MediaColumns.DATE_TAKEN)
            .append(" ELSE ")
            .append(MediaStore.MediaColumns.DATE_MODIFIED)
            .append(" * 1000")
            .append(" END AS ")
            .append(MediaStore.MediaColumns.DATE_TAKEN)
            .toString();

    private static final boolean DEFAULT_COLUMN_AVAILABILITY = false;

    /**
     * Written only at the end of init(), under the class lock.
     */
    private static boolean sIsInitialized;

    public static final String SOMC_MEDIA_STORE_CONTENT_URI = "content://somcmedia/external/extended_file";

    public static final String EXTERNAL_VOLUME = "external";

    /** Contains a map of all columns and their availability */
    private static final SparseBooleanArray sColumnsAvailabilityMap;

    /**
     * Null until initExternalVolume runs. After that it is never replaced.
     */
    private static Uri sExternalVolume;

    private static final int FILE_HASH_KEY_RES = R.string
            .prefs_semc_media_store_column_file_hash_available;
    private static final int FILE_LINK_PATH_KEY_RES = R.string
            .prefs_semc_media_store_column_file_link_path_available;
    private static final int FILE_TYPE_KEY_RES = R.string
            .prefs_semc_media_store_column_file_type_available;
    private static final int USER_RATING_KEY_RES = R.string
            .prefs_semc_media_store_column_user_rating_available;
    private static final int SOMC_DATE_TAKEN_KEY_RES = R.string
            .prefs_semc_media_store_column_somc_date_taken_available;
    private static final int IS_HDR_KEY_RES = R.string.prefs_semc_media_store_column_is_hdr_available;

    /**
     * The list of preferences keys for all the supported columns. This list will be used when
     * reading or writing all columns info in a single take.
     */
    private static final int[] KEY_RES_ARRAY = new int[] {
            FILE_HASH_KEY_RES,
            FILE_LINK_PATH_KEY_RES,
            FILE_TYPE_KEY_RES,
            USER_RATING_KEY_RES,
            SOMC_DATE_TAKEN_KEY_RES,
            IS_HDR_KEY_RES,
    };

    /**
     * Looked up by reflection. Each field below must hold exactly the matching ExtendedColumns
     * name for the class check to pass.
     */
    private static final String EXTENDED_FILES_COLUMNS_CLS_NAME =
            "com.sonyericsson.provider.SemcMediaStore$ExtendedFiles$ExtendedFileColumns";

    private static final String FILE_HASH_FIELD_NAME = "SOMC_FILE_HASH";
    private static final String FILE_LINK_PATH_FIELD_NAME = "FILE_LINK_PATH";
    private static final String TYPE_FIELD_NAME = "SOMC_FILE_TYPE";
    private static final String USER_RATING_FIELD_NAME = "USER_RATING";

    /*
     * Fill the map with all different columns and set them all initially to false
     */
    static {
        // Every key starts as unavailable, so getters return false for anything not detected.
        sColumnsAvailabilityMap = new SparseBooleanArray();
        for (int resKey : KEY_RES_ARRAY) {
            sColumnsAvailabilityMap.append(resKey, DEFAULT_COLUMN_AVAILABILITY);
        }
    }

    /**
     * Class that contains the keys (column names) used by this wrapper.
     */
    public static class ExtendedColumns {

        public static class FileHash {
            public static final String name = "somchash";
        }

        public static class FileLinkPath {
            public static final String name = "filelinkpath";
        }

        public static class FileType {
            public static final String name = "somctype";
        }

        public static class UserRating {
            public static final String name = "userrating";
        }

        public static class SomcDateTaken {
            public static final String name = "somcdatetaken";
        }

        public static class IsHdr {
            public static final String name = "is_hdr";
        }
    }

    /**
     * Minimal interface that contains most media columns for a column availability check.
     */
    public interface Columns extends MediaStore.Files.FileColumns {
        String IS_DRM = "is_drm";
    }

    private SomcMediaStoreWrapper() {
        // Empty
    }

    /**
     * Clears out the saved preferences.
     *
     * @param context
     *            A valid application context.
     */
    public static void clear(@NonNull Context context) {
        // Only the saved preferences are removed. The in-memory map and sIsInitialized keep their
        // values, so a later init() in this process returns early.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();

        for (int key : KEY_RES_ARRAY) {
            editor.remove(context.getString(key));
        }

        editor.apply();
    }

    /**
     * Initializes the SOMC media store availability info. The extended columns class is checked
     * first, then the saved preferences. If neither gives the info, check media store for
     * supported columns and save this info to preferences.
     *
     * @param context
     *            A valid application context.
     */
    @RequiresPermission(READ_EXTERNAL_STORAGE)
    public synchronized static void init(@NonNull Context context) {
        if (sIsInitialized) {
            return;
        }

        // Detection runs in order: the platform class, then saved preferences, then a live query.
        // The class path marks only four columns, so SomcDateTaken and IsHdr stay false on that
        // path, and its result is not saved.
        boolean foundInfo = loadColumnsAvailabilityFromClass();
        if (!foundInfo) {
            foundInfo = loadColumnsAvailabilityFromPreferences(context);
        }
        if (!foundInfo) {
            initWithMediaStoreQuery(context);
            // Saved even when the query produced no cursor or failed, so the stored all-false or
            // partial result is reused from preferences instead of querying again.
            saveColumnsAvailabilityToPreferences(context);
        }
        // Must be set before isSomcMediaStoreAvailable(), which throws while this is still false.
        sIsInitialized = true;
        if (isSomcMediaStoreAvailable()) {
            // This may already have run inside initWithMediaStoreQuery. The null check there makes
            // a second call do nothing.
            initExternalVolume(context);
        }
    }

    /**
     * Gets the content uri for the available SOMC media store.
     *
     * @return the content uri for the available SOMC media store, or null if not available.
     */
    @Nullable
    public static Uri getContentUri() {
        // This also throws before init(). After a successful init with an available store,
        // sExternalVolume is non-null.
        return isSomcMediaStoreAvailable() ? sExternalVolume : null;
    }

    /**
     * Tells if file hash column exists in the media store.
     *
     * @return true if column exists.
     */
    public static boolean isFileHashAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(FILE_HASH_KEY_RES);
    }

    /**
     * Tells if file link path column exists in the media store.
     *
     * @return true if column exists.
     */
    public static boolean isFileLinkPathAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(FILE_LINK_PATH_KEY_RES);
    }

    /**
     * Tells if file type column exists in the media store.
     *
     * @return true if column exists.
     */
    public static boolean isFileTypeAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(FILE_TYPE_KEY_RES);
    }

    /**
     * Tells if user rating column exists in the media store.
     *
     * @return true if column exists.
     */
    public static boolean isUserRatingAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(USER_RATING_KEY_RES);
    }

    /**
     * Tells if date taken column exists in the media store.
     *
     * @return true if column exists.
     */
    public static boolean isSomcDateTakenAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(SOMC_DATE_TAKEN_KEY_RES);
    }

    /**
     * Tells if IsHdr column exists in the media store.
     *
     * @return true if column exists.
     */
    public static boolean isHdrAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(IS_HDR_KEY_RES);
    }

    /**
     * Tells if this (or at least one subset of the) SOMC extensions exist in the media store.
     *
     * @return true if media store exists.
     */
    public static boolean isSomcMediaStoreAvailable() {
        // is_hdr is not counted, so a store that only adds is_hdr is treated as unavailable.
        return isFileHashAvailable() || isFileLinkPathAvailable() || isFileTypeAvailable()
                || isUserRatingAvailable() || isSomcDateTakenAvailable();
    }

    /**
     * This is a projection entry, either the plain date-taken column or a CASE expression aliased
     * to it. The result column has the same name in both cases.
     */
    public static String getDateTakenColumnName() {
        if (isSomcDateTakenAvailable()) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? SOMC_DATE_TAKEN_MERGING_STATEMENT_ADJUST_Q
                    : SOMC_DATE_TAKEN_MERGING_STATEMENT;
        }
        return Columns.DATE_TAKEN;
    }

    /**
     * All or nothing: returns false as soon as any key is missing. Values read before that stay in
     * the map, and the query path overwrites them only if it gets a cursor.
     */
    private static boolean loadColumnsAvailabilityFromPreferences(@NonNull Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        for (int resKey : KEY_RES_ARRAY) {
            String key = context.getString(resKey);
            if (!pref.contains(key)) {
                return false;
            }
            sColumnsAvailabilityMap.put(resKey, pref.getBoolean(key, DEFAULT_COLUMN_AVAILABILITY));
        }

        return true;
    }

    /**
     * All four fields must be present with the expected values. Any mismatch leaves the map
     * unchanged and falls through to the next source.
     */
    private static boolean loadColumnsAvailabilityFromClass() {
        Class<?> clazz = getExtendedFileColumnsClass();
        if (clazz == null) {
            return false;
        }

        if (!exists(clazz, FILE_HASH_FIELD_NAME, ExtendedColumns.FileHash.name)) {
            return false;
        }
        if (!exists(clazz, FILE_LINK_PATH_FIELD_NAME, ExtendedColumns.FileLinkPath.name)) {
            return false;
        }
        if (!exists(clazz, TYPE_FIELD_NAME, ExtendedColumns.FileType.name)) {
            return false;
        }
        if (!exists(clazz, USER_RATING_FIELD_NAME, ExtendedColumns.UserRating.name)) {
            return false;
        }

        sColumnsAvailabilityMap.put(FILE_HASH_KEY_RES, true);
        sColumnsAvailabilityMap.put(FILE_LINK_PATH_KEY_RES, true);
        sColumnsAvailabilityMap.put(FILE_TYPE_KEY_RES, true);
        sColumnsAvailabilityMap.put(USER_RATING_KEY_RES, true);
        return true;
    }

    /**
     * Returns null when the class cannot be found or loaded, after logging.
     */
    private static Class<?> getExtendedFileColumnsClass() {
        try {
            return Class.forName(EXTENDED_FILES_COLUMNS_CLS_NAME);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "SOMC extended files class does not exit.", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "SOMC extended files class does not exit.", e);
        }
        return null;
    }

    /**
     * Reads the static field by reflection. A missing or inaccessible field is logged and the
     * result is false.
     */
    private static boolean exists(Class<?> clazz, String fieldName, String fieldValue) {
        String containedFieldValue = "";
        try {
            containedFieldValue = (clazz.getDeclaredField(fieldName)).get(null).toString();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, fieldName + " does not exit.", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, fieldName + " does not exit.", e);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, fieldName + " does not exit.", e);
        }
        return fieldValue.equals(containedFieldValue);
    }

    private static void saveColumnsAvailabilityToPreferences(@NonNull Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();

        for (int resKey : KEY_RES_ARRAY) {
            editor.putBoolean(context.getString(resKey), sColumnsAvailabilityMap.get(resKey));
        }

        editor.apply();
    }

    @RequiresPermission(READ_EXTERNAL_STORAGE)
    private static void initWithMediaStoreQuery(@NonNull Context context) {
        initExternalVolume(context);

        Cursor cursor = null;
        try {
            // "LIMIT 0" is appended to the sort order, so no rows come back but the cursor still
            // reports every column. sExternalVolume must be set first.
            cursor = context.getContentResolver().query(sExternalVolume, null, null, null,
                    Columns._ID + " LIMIT 0"); //$NON-NLS-1$

            // A null cursor leaves every column marked unavailable. Exceptions are swallowed with
            // the same effect on columns not yet written.
            if (cursor == null) {
                return; // Leave the bits as default, which is set to false.
            }

            // Check if each merged columns exists

            sColumnsAvailabilityMap.put(FILE_HASH_KEY_RES,
                    cursor.getColumnIndex(ExtendedColumns.FileHash.name) != -1);
            sColumnsAvailabilityMap.put(FILE_LINK_PATH_KEY_RES,
                    cursor.getColumnIndex(ExtendedColumns.FileLinkPath.name) != -1);
            sColumnsAvailabilityMap.put(FILE_TYPE_KEY_RES,
                    cursor.getColumnIndex(ExtendedColumns.FileType.name) != -1);
            sColumnsAvailabilityMap.put(USER_RATING_KEY_RES,
                    cursor.getColumnIndex(ExtendedColumns.UserRating.name) != -1);
            sColumnsAvailabilityMap.put(SOMC_DATE_TAKEN_KEY_RES,
                    cursor.getColumnIndex(ExtendedColumns.SomcDateTaken.name) != -1);
            sColumnsAvailabilityMap.put(IS_HDR_KEY_RES,
                    cursor.getColumnIndex(ExtendedColumns.IsHdr.name) != -1);
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void initExternalVolume(Context context) {
        if (sExternalVolume == null) {
            // On Q and later the fixed uri string is used. Earlier versions ask the SomcMediaStore
            // library for the volume uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sExternalVolume = Uri.parse(SOMC_MEDIA_STORE_CONTENT_URI);
            } else {
                sExternalVolume = SomcMediaStore.ExtendedFiles.getContentUri(context,
                        EXTERNAL_VOLUME);
            }
        }
    }

    /**
     * Synchronized on the class like init(), so callers on other threads see the flag that init()
     * wrote.
     */
    private synchronized static void checkInitialized() {
        if (!sIsInitialized) {
            throw new IllegalStateException("Not initialized");
        }
    }
}
