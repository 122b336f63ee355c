package com.sonyericsson.album.albumcommon.mediaprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.sonyericsson.album.albumcommon.R;
import com.velnenor.media.SomcMediaStore;

/**
 * A helper class to check whether SOMC MediaStore and/or particular columns in media store
 * is available.
 * This class should be initialized using {@link #init} method before any method of
 * this class is called.
 * This class uses PreferenceManager for information storage. To reset this information there
 * is an API {@link #clear}.
 */
public final class SomcMediaStoreWrapper {
    private static final String TAG = SomcMediaStoreWrapper.class.getSimpleName();
    private static final boolean DEFAULT_COLUMN_AVAILABILITY = false;
    private static boolean sIsInitialized = false;

    /**
     * Columns available in other media store project.
     */
    public interface Columns extends MediaStore.Files.FileColumns {
        /** Identify if the file is a DRM file or not. */
        String IS_DRM = "is_drm";
    }

    /**
     * Extended columns available in SomcMediaStore.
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
    }

    private static final String FILE_HASH_FIELD_NAME = "SOMC_FILE_HASH";
    private static final String FILE_LINK_PATH_FIELD_NAME = "FILE_LINK_PATH";
    private static final String TYPE_FIELD_NAME = "SOMC_FILE_TYPE";
    private static final String USER_RATING_FIELD_NAME = "USER_RATING";
    private static final String EXTERNAL_VOLUME = "external";

    private static final String EXTENDED_FILES_COLUMNS_CLS_NAME =
            "com.sonyericsson.provider.SemcMediaStore$ExtendedFiles$ExtendedFileColumns";

    /**
     * Ends with "AS " so the caller appends the alias. The expression prefers somcdatetaken and
     * falls back to datetaken when it is NULL.
     */
    public static final String SOMC_DATE_TAKEN_MERGING_STATEMENT =
            "CASE WHEN somcdatetaken IS NOT NULL THEN somcdatetaken ELSE datetaken END AS ";

    private static final int FILE_HASH_KEY_RES =
            R.string.prefs_semc_media_store_column_file_hash_available;
    private static final int FILE_LINK_PATH_KEY_RES =
            R.string.prefs_semc_media_store_column_file_link_path_available;
    private static final int FILE_TYPE_KEY_RES =
            R.string.prefs_semc_media_store_column_file_type_available;
    private static final int USER_RATING_KEY_RES =
            R.string.prefs_semc_media_store_column_user_rating_available;
    private static final int SOMC_DATE_TAKEN_KEY_RES =
            R.string.prefs_semc_media_store_column_somc_date_taken_available;

    /**
     * Every availability key is listed here. clear, load and save iterate this array, so a new
     * column needs an entry here and a probe in initWithMediaStoreQuery.
     */
    private static final int[] KEY_RES_ARRAY = new int[]{
        FILE_HASH_KEY_RES, FILE_LINK_PATH_KEY_RES,
        FILE_TYPE_KEY_RES, USER_RATING_KEY_RES, SOMC_DATE_TAKEN_KEY_RES
    };

    private static final SparseBooleanArray sColumnsAvailabilityMap = new SparseBooleanArray();

    static {
        // Every column starts unavailable, so the getters answer false until a probe says
        // otherwise.
        for (int keyId : KEY_RES_ARRAY) {
            sColumnsAvailabilityMap.append(keyId, DEFAULT_COLUMN_AVAILABILITY);
        }
    }

    private SomcMediaStoreWrapper() {
        // Should not initialize this class.
    }

    /**
     * Clears the saved media store columns availability status, so that the availability
     * is checked again on the next initialization.
     * @param context The context to get the status.
     */
    public static void clear(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // sIsInitialized is left as is, so the fresh check happens only in a process where init
        // has not run yet.
        for (int keyId : KEY_RES_ARRAY) {
            String key = context.getString(keyId);
            editor.remove(key);
        }

        editor.apply();
    }

    /**
     * Initializes the wrapper.
     * Calling this method can be time consuming as it checks the columns availability either
     * using preferences or actual media store query. It is advised to call this method once and
     * in the background to avoid UI blocks.
     * @param context The context to initialize info.
     */
    public static synchronized void init(@NonNull Context context) {
        if (!sIsInitialized) {
            // The flag is set before probing, so probing runs at most once per process; a failed
            // query leaves every column false and that result is still saved.
            sIsInitialized = true;
            // Order is the extended columns class, then saved preferences, then a live query, and
            // only a query result is written back. When the class check succeeds, date taken keeps
            // its default false and nothing is saved.
            if (!loadColumnsAvailabilityFromClass()
                && !loadColumnsAvailabilityFromPreferences(context)) {
                initWithMediaStoreQuery(context);
                saveColumnsAvailabilityToPreferences(context);
            }
        }
    }

    /**
     * Gets the content Uri for extended columns.
     * This method does not validate whether the content uri actually supports accessing extended
     * columns.
     * @return The SomcMediaStore content Uri if {@link #isSomcMediaStoreAvailable()} returns true.
     * Otherwise return null.
     */
    @Nullable
    public static Uri getContentUri() {
        // Throws IllegalStateException before init, through the availability checks.
        return isSomcMediaStoreAvailable() ? SomcMediaStore.ExtendedFiles.getContentUri(EXTERNAL_VOLUME) : null;
    }

    /**
     * @return True if the file hash column is available.
     */
    public static boolean isFileHashAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(FILE_HASH_KEY_RES);
    }

    /**
     * @return True if the file link path column is available.
     */
    public static boolean isFileLinkPathAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(FILE_LINK_PATH_KEY_RES);
    }

    /**
     * @return True if the file type column is available.
     */
    public static boolean isFileTypeAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(FILE_TYPE_KEY_RES);
    }

    /**
     * @return True if the user rating column is available.
     */
    public static boolean isUserRatingAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(USER_RATING_KEY_RES);
    }

    /**
     * @return True if the SOMC date taken column is available.
     */
    public static boolean isSomcDateTakenAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(SOMC_DATE_TAKEN_KEY_RES);
    }

    /**
     * This method asks for particular columns in media store and return true if at least one of
     * the columns are available.
     * @return true if {@link SomcMediaStoreWrapper} is likely to work.
     */
    public static boolean isSomcMediaStoreAvailable() {
        // Any single available column is enough. Like each getter, this throws
        // IllegalStateException if init has not run.
        return isFileHashAvailable()
                || isFileLinkPathAvailable()
                || isFileTypeAvailable()
                || isUserRatingAvailable()
                || isSomcDateTakenAvailable();
    }

    /**
     * This method returns the date taken column name, merged with the SOMC date taken
     * if that column is available.
     * @return the column name of date taken
     */
    public static String getDateTakenColumnName() {
        // When the column is available, the CASE expression is aliased as DATE_TAKEN, so cursors
        // still expose the usual column name.
        return isSomcDateTakenAvailable() ? SOMC_DATE_TAKEN_MERGING_STATEMENT
                + Columns.DATE_TAKEN : Columns.DATE_TAKEN;
    }

    /**
     * This method returns the date taken column name with alias, merged with the SOMC date
     * taken if that column is available.
     * @param columnName the alias name of the date taken column
     * @return the column name of date taken with set alias
     */
    public static String getDateTakenColumnNameAs(String columnName) {
        // Example with alias "t": available gives "CASE ... END AS t", otherwise "datetaken AS t".
        return isSomcDateTakenAvailable() ? SOMC_DATE_TAKEN_MERGING_STATEMENT
                + columnName : Columns.DATE_TAKEN + " AS " + columnName;
    }

    /**
     * Loads columns availability status from PreferenceManager and updates associated
     * KEY_, REF_IDs.
     * @param context The context to get the SharedPreferences.
     * @return True if all info loaded.
     */
    private static boolean loadColumnsAvailabilityFromPreferences(@NonNull Context context) {
        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int keyId : KEY_RES_ARRAY) {
            String key = context.getString(keyId);

            // A missing key means the set was never fully saved. Keys already copied stay in the
            // map until the query overwrites all five.
            if (!prefs.contains(key)) {
                return result;
            }

            sColumnsAvailabilityMap.put(keyId, prefs.getBoolean(key, DEFAULT_COLUMN_AVAILABILITY));
        }
        result = true;
        return result;
    }

    /**
     * Loads columns availability status by checking SOMC extended columns class.
     * Note that this method can not solve every case as e.g. the columns can be missing from SOMC
     * extended columns class but actually exist in MediaStore.
     * @return True if all checked columns exist in SOMC extended columns class.
     */
    private static boolean loadColumnsAvailabilityFromClass() {
        boolean result = false;
        Class<?> cls = getExtendedFileColumnsClass();
        // All four fields must exist with matching values; date taken is not checked here.
        if (cls != null
                && exists(cls, FILE_HASH_FIELD_NAME, ExtendedColumns.FileHash.name)
                && exists(cls, FILE_LINK_PATH_FIELD_NAME, ExtendedColumns.FileLinkPath.name)
                && exists(cls, TYPE_FIELD_NAME, ExtendedColumns.FileType.name)
                && exists(cls, USER_RATING_FIELD_NAME, ExtendedColumns.UserRating.name)) {
            // putting all as true not to query MediaStore later.
            sColumnsAvailabilityMap.put(FILE_HASH_KEY_RES, true);
            sColumnsAvailabilityMap.put(FILE_LINK_PATH_KEY_RES, true);
            sColumnsAvailabilityMap.put(FILE_TYPE_KEY_RES, true);
            sColumnsAvailabilityMap.put(USER_RATING_KEY_RES, true);
            result = true;
        }
        return result;
    }

    /**
     * Gets the SOMC extended files columns class.
     * @return The SOMC class if available or null if not.
     */
    private static Class<?> getExtendedFileColumnsClass() {
        try {
            // When the class cannot be loaded, null is returned and init moves on to preferences.
            return Class.forName(EXTENDED_FILES_COLUMNS_CLS_NAME);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "SOMC extended files class does not exit.", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "SOMC extended files class does not exit.", e);
        }
        return null;
    }

    /**
     * Checks if a field exists in a class.
     * @param cls The class to check the field.
     * @param fieldName The field name.
     * @param expectedValue The expected value of the field.
     * @return True if field exists and has the expected value;
     * otherwise false
     */
    private static boolean exists(Class<?> cls, String fieldName, String expectedValue) {
        String value = "";
        try {
            // get(null) reads a static field. Failures are logged and fall through, so a missing
            // or inaccessible field counts as absent.
            value = cls.getDeclaredField(fieldName).get(null).toString();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, fieldName + " does not exit.", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, fieldName + " does not exit.", e);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, fieldName + " does not exit.", e);
        }
        return expectedValue.equals(value);
    }

    /**
     * Saves columns availability status to PreferenceManager.
     * @param context The context to get the SharedPreferences.
     */
    private static void saveColumnsAvailabilityToPreferences(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        for (int keyId : KEY_RES_ARRAY) {
            String key = context.getString(keyId);
            editor.putBoolean(key, sColumnsAvailabilityMap.get(keyId));
        }

        editor.apply();
    }

    /**
     * Check for a particular columns in the media store
     * @param context The context used to contact media store.
     */
    private static void initWithMediaStoreQuery(@NonNull Context context) {
        Uri uri = SomcMediaStore.ExtendedFiles.getContentUri(EXTERNAL_VOLUME);
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
           // A null projection returns every column, and appending LIMIT 0 to the sort order
           // returns no rows, so only the column set is read.
           cursor = contentResolver.query(uri,
                    null, null, null, Columns._ID + " LIMIT 0");
           // A null cursor leaves every column false; getColumnIndex gives -1 for a column the
           // cursor lacks.
           if (cursor != null) {
               // put related column availability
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
           }
        } catch (SQLException e) {
            // A failing query leaves every column false; the finally block still closes the
            // cursor.
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks if {@link #init(Context)} has been called.
     */
    private static synchronized void checkInitialized() {
        // Every availability getter calls this, so any use before init throws
        // IllegalStateException.
        if (!sIsInitialized) {
            throw new IllegalStateException("Not initialized");
        }
    }
}
