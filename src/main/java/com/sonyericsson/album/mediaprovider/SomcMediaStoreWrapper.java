/*
 * Detects once per process which of four extended media store columns (hash, link path, type, user
 * rating) the device's provider offers, and answers availability queries from a shared static map.
 * init tries three sources in order: reflection on a provider class whose four constant fields
 * must all hold the expected column names, then booleans cached in default shared preferences, and
 * finally a zero-row query on the extended files URI whose cursor columns are inspected. Only the
 * query path writes its result back to preferences. Every availability getter throws
 * IllegalStateException until init has run, and clear removes the cached keys so that init in a
 * later process detects again.
 */
package com.sonyericsson.album.mediaprovider;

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
import android.util.SparseBooleanArray;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreWrapper.ExtendedColumns.FileHash;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreWrapper.ExtendedColumns.FileLinkPath;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreWrapper.ExtendedColumns.FileType;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreWrapper.ExtendedColumns.UserRating;
import com.velnenor.media.SomcMediaStore;

/**
 * Wrapper for available SOMC media store columns.
 */
public final class SomcMediaStoreWrapper {

    /**
     * Adds the is_drm column name to the platform file columns, so callers get both through one
     * interface.
     */
    public interface Columns extends MediaStore.Files.FileColumns {
        /**
         * Column for is_drm status.
         */
        public static final String IS_DRM = "is_drm";
    }

    /**
     * Each name is compared both with a reflected constant value and with the column names of a
     * query cursor.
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
    }

    /**
     * Binary name with '$' separators for the nested classes, as Class.forName needs; where the
     * class is absent the lookup fails and getExtendedFileColumnsClass returns null.
     */
    private static final String EXTENDED_FILES_COLUMNS_CLS_NAME =
            "com.sonyericsson.provider.SemcMediaStore$ExtendedFiles$ExtendedFileColumns";

    /**
     * Static field names looked up on that class; each field's value must equal the matching
     * ExtendedColumns name.
     */
    private static final String FILE_HASH_FIELD_NAME = "SOMC_FILE_HASH";

    private static final String FILE_LINK_PATH_FIELD_NAME = "FILE_LINK_PATH";

    private static final String TYPE_FIELD_NAME = "SOMC_FILE_TYPE";

    private static final String USER_RATING_FIELD_NAME = "USER_RATING";

    /**
     * The resource ids serve two roles: they resolve to preference keys and they are the keys of
     * sColumnsAvailabilityMap.
     */
    private static final int FILE_HASH_KEY_RES =
            R.string.prefs_semc_media_store_column_file_hash_available;

    private static final int FILE_LINK_PATH_KEY_RES =
            R.string.prefs_semc_media_store_column_file_link_path_available;

    private static final int FILE_TYPE_KEY_RES =
            R.string.prefs_semc_media_store_column_file_type_available;

    private static final int USER_RATING_KEY_RES =
            R.string.prefs_semc_media_store_column_user_rating_available;

    private static final boolean DEFAULT_COLUMN_AVAILABILITY = false;

    /**
     * Iteration order shared by clear, preference loading and saving.
     */
    private static final int[] KEY_RES_ARRAY = {
            FILE_HASH_KEY_RES,
            FILE_LINK_PATH_KEY_RES,
            FILE_TYPE_KEY_RES,
            USER_RATING_KEY_RES
    };

    /**
     * Holds the availability of each column under its key resource id; the static block fills it
     * with false for all four keys.
     */
    private static final SparseBooleanArray sColumnsAvailabilityMap =
            new SparseBooleanArray();

    /**
     * Set as the first step of init, so repeated calls return at once and the getters stop
     * throwing.
     */
    private static boolean sIsInitialized = false;

    static {
        for (int keyRes : KEY_RES_ARRAY) {
            sColumnsAvailabilityMap.append(keyRes, DEFAULT_COLUMN_AVAILABILITY);
        }
    }

    private SomcMediaStoreWrapper() {
        // purely static class
    }

    /**
     * Clear stored preferences for SOMC defined media store columns.
     *
     * @param context Application context.
     */
    public static void clear(@NonNull Context context) {
        // Only the preference entries are removed; the in-memory map and the initialized flag keep
        // their values.
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int keyRes : KEY_RES_ARRAY) {
            String key = context.getString(keyRes);
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Initialize with the current environment.
     *
     * @param context Application context.
     */
    public static void init(@NonNull Context context) {
        if (sIsInitialized) {
            return;
        }
        sIsInitialized = true;

        // Short-circuit order: preferences are read only if reflection fails, and the query plus
        // save run only if both fail. For example, with the class absent and all four keys cached,
        // the map comes from preferences and no query runs. A reflection result is never saved, so
        // it is recomputed in each process.
        if (!loadColumnsAvailabilityFromClass()
                && !loadColumnsAvailabilityFromPreferences(context)) {
            initWithMediaStoreQuery(context);
            saveColumnsAvailabilityToPreferences(context);
        }

        // The log text calls the getters, which pass checkInitialized because the flag was already
        // set above.
        Logger.d(getReadableAvailability());
    }

    @Nullable
    public static Uri getContentUri() {
        // Returns null when none of the four columns is available; like the getters, it throws
        // IllegalStateException before init.
        if (isSomcMediaStoreAvailable()) {
            return SomcMediaStore.ExtendedFiles.getContentUri("external");
        } else {
            return null;
        }
    }

    public static boolean isFileHashAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(FILE_HASH_KEY_RES);
    }

    public static boolean isFileLinkPathAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(FILE_LINK_PATH_KEY_RES);
    }

    public static boolean isFileTypeAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(FILE_TYPE_KEY_RES);
    }

    public static boolean isUserRatingAvailable() {
        checkInitialized();
        return sColumnsAvailabilityMap.get(USER_RATING_KEY_RES);
    }

    /**
     * Indicates whether SOMC media store is available, that is whether any of
     * its extended columns is available.
     *
     * @return True if SOMC media store available, false otherwise.
     */
    public static boolean isSomcMediaStoreAvailable() {
        // Evaluates the getters left to right and stops at the first available column; needs init
        // to have run.
        return isFileHashAvailable()
                || isFileLinkPathAvailable()
                || isFileTypeAvailable()
                || isUserRatingAvailable();
    }

    /**
     * Load column availabilities from preferences and set member variable.
     *
     * @param context Application context.
     * @return True if columns availabilities is loaded, false otherwise.
     */
    private static boolean loadColumnsAvailabilityFromPreferences(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // All-or-nothing: the first missing key makes the method return false, so a partial cache
        // leads init to run a fresh query.
        for (int keyRes : KEY_RES_ARRAY) {
            String key = context.getString(keyRes);
            if (!prefs.contains(key)) {
                return false;
            }

            // The default is never used here, since contains was checked just before.
            sColumnsAvailabilityMap.put(keyRes, prefs.getBoolean(key, DEFAULT_COLUMN_AVAILABILITY));
        }
        return true;
    }

    /**
     * Load column availabilities via searching classpath and set member variable.
     *
     * @return Boolean representing success, true if columns availabilities loaded and set,
     *         false if nothing loaded/set.
     */
    private static boolean loadColumnsAvailabilityFromClass() {
        Class<?> columnsCls = getExtendedFileColumnsClass();
        if (columnsCls == null) {
            return false;
        }

        // All four fields must match; if any one differs, no entry is set and init moves on to
        // preferences or the query.
        if (exists(columnsCls, FILE_HASH_FIELD_NAME, FileHash.name)
                && exists(columnsCls, FILE_LINK_PATH_FIELD_NAME, FileLinkPath.name)
                && exists(columnsCls, TYPE_FIELD_NAME, FileType.name)
                && exists(columnsCls, USER_RATING_FIELD_NAME, UserRating.name)) {
            sColumnsAvailabilityMap.put(FILE_HASH_KEY_RES, true);
            sColumnsAvailabilityMap.put(FILE_LINK_PATH_KEY_RES, true);
            sColumnsAvailabilityMap.put(FILE_TYPE_KEY_RES, true);
            sColumnsAvailabilityMap.put(USER_RATING_KEY_RES, true);
            return true;
        }
        return false;
    }

    private static Class<?> getExtendedFileColumnsClass() {
        try {
            // Class.forName loads and initializes the class with this class's loader.
            return Class.forName(EXTENDED_FILES_COLUMNS_CLS_NAME);
        } catch (ClassNotFoundException e) {
            Logger.d("SOMC extended files class does not exit.", e);
        } catch (IllegalArgumentException e) {
            Logger.d("SOMC extended files class does not exit.", e);
        }
        return null;
    }

    private static boolean exists(Class<?> clss, String fieldName, String expectedValue) {
        String value = "";
        try {
            // get(null) reads a static field; the caught reflection errors are logged rather than
            // thrown, and the comparison below then decides the result.
            value = clss.getDeclaredField(fieldName).get(null).toString();
        } catch (IllegalArgumentException e) {
            Logger.d(fieldName + " does not exit.", e);
        } catch (IllegalAccessException e) {
            Logger.d(fieldName + " does not exit.", e);
        } catch (NoSuchFieldException e) {
            Logger.d(fieldName + " does not exit.", e);
        }
        return expectedValue.equals(value);
    }

    /**
     * Store column availabilities in preferences.
     *
     * @param context Application context.
     * @see #loadColumnsAvailabilityFromPreferences(Context)
     */
    private static void saveColumnsAvailabilityToPreferences(@NonNull Context context) {
        // Writes whatever the map holds, including the false defaults left after a null cursor or
        // SQLException, so later processes read that result until clear is called.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (int keyRes : KEY_RES_ARRAY) {
            String key = context.getString(keyRes);
            boolean available = sColumnsAvailabilityMap.get(keyRes);
            editor.putBoolean(key, available);
        }

        editor.apply();
    }

    /**
     * Set column availabilities. Queries via the media store.
     *
     * @param context Application context.
     */
    private static void initWithMediaStoreQuery(@NonNull Context context) {
        // Queries the "external" volume, the same one getContentUri returns.
        Uri uri = SomcMediaStore.ExtendedFiles.getContentUri("external");
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // A null projection asks for every column, and " LIMIT 0" appended to the sort order
            // ("_id LIMIT 0") keeps the provider from returning rows while the cursor still
            // reports its column names.
            cursor = resolver.query(uri, null, null, null, MediaStore.Files.FileColumns._ID
                    + " LIMIT 0");
            // A null cursor leaves the map unchanged; the finally block still runs and finds
            // nothing to close.
            if (cursor == null) {
                return;
            }

            // getColumnIndex returns -1 for a column the cursor lacks, so each entry is true
            // exactly when that column came back.
            sColumnsAvailabilityMap.put(FILE_HASH_KEY_RES,
                    cursor.getColumnIndex(FileHash.name) != -1);
            sColumnsAvailabilityMap.put(FILE_LINK_PATH_KEY_RES,
                    cursor.getColumnIndex(FileLinkPath.name) != -1);
            sColumnsAvailabilityMap.put(FILE_TYPE_KEY_RES,
                    cursor.getColumnIndex(FileType.name) != -1);
            sColumnsAvailabilityMap.put(USER_RATING_KEY_RES,
                    cursor.getColumnIndex(UserRating.name) != -1);
        } catch (SQLException e) {
            // ignore, availabilities stay unchanged
        } finally {
            // Closed on every path, including after an SQLException.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Guards all four getters, and through them getContentUri and isSomcMediaStoreAvailable.
     */
    private static void checkInitialized() {
        if (!sIsInitialized) {
            throw new IllegalStateException("Not initialized");
        }
    }

    /**
     * Builds one line per column between dashed rules, such as "somchash IS AVAILABLE".
     */
    private static String getReadableAvailability() {
        StringBuilder builder = new StringBuilder();
        builder.append("------------\n");
        builder.append(FileHash.name + (isFileHashAvailable()
                ? " IS AVAILABLE"
                : " IS NOT AVAILABLE") + "\n");
        builder.append(FileLinkPath.name + (isFileLinkPathAvailable()
                ? " IS AVAILABLE"
                : " IS NOT AVAILABLE") + "\n");
        builder.append(FileType.name + (isFileTypeAvailable()
                ? " IS AVAILABLE"
                : " IS NOT AVAILABLE") + "\n");
        builder.append(UserRating.name + (isUserRatingAvailable()
                ? " IS AVAILABLE"
                : " IS NOT AVAILABLE") + "\n");
        builder.append("------------");
        return builder.toString();
    }
}
