/*
 * Detects once, at class load, which extended media-store columns the platform provides, and
 * exposes the results as boolean queries. The static initializer loads the extended columns class
 * by name, but only when the SOMC_MEDIASTORE dependency is available. It then reads each expected
 * constant by reflection and marks a column available when its value equals the name the app uses.
 * The results are logged and cached, and each public query also rechecks the dependency at call
 * time.
 */
package com.sonyericsson.album.mediaprovider;

import android.provider.MediaStore;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

/**
 * Defines the Somc extension of MediaStore in Android.
 */
public final class SomcMediaStore {

    /**
     * This class is used to just avoid problem with applying
     * multiple check/try/catch for un-supported build versions.
     */
    public static class ExtendedColumns {

        /**
         * Each nested class pairs the column name the app queries with the platform constant
         * expected to hold that same name.
         */
        public static class FileType {
            public static final String name = "somctype";
            private static final String constName = "SOMC_FILE_TYPE";
        }

        public static class FileHash {
            public static final String name = "somchash";
            private static final String constName = "SOMC_FILE_HASH";
        }

        public static class FileLinkPath {
            public static final String name = "filelinkpath";
            private static final String constName = "FILE_LINK_PATH";
        }

        public static class UserRating {
            public static final String name = "userrating";
            private static final String constName = "USER_RATING";
        }
    }

    /**
     * Interface with Somc specific extensions.
     */
    public interface Columns extends MediaStore.Files.FileColumns {

        /**
         * DRM indicator column. Non-zero means DRM yes,
         * it might still be possible to forward it,
         */
        public static final String IS_DRM = "is_drm";

    }

    private static final String EXTENDED_FILES_COLUMNS_CLS_NAME
            = "com.sonyericsson.provider.SemcMediaStore$ExtendedFiles$ExtendedFileColumns";

    /**
     * These flags are set once in the static initializer and cannot change afterwards.
     */
    private static final boolean sIsExtensionAvailable;
    private static final boolean sIsFileTypeAvailable;
    private static final boolean sIsFileLinkPathAvailable;
    private static final boolean sIsFileHashAvailable;
    private static final boolean sIsUserRatingAvailable;

    static {
        // Without the dependency no class lookup is tried, which makes every flag below false.
        Class<?> cls = DependencyManager.isAvailable(Dependency.SOMC_MEDIASTORE) ?
                getExtFileCls() : null;

        sIsExtensionAvailable = (cls != null);

        // The && short-circuit keeps exists from being called with a null class.
        sIsFileTypeAvailable = sIsExtensionAvailable && exists(cls, "SOMC_FILE_TYPE",
                ExtendedColumns.FileType.name);

        sIsFileLinkPathAvailable = sIsExtensionAvailable && exists(cls, "FILE_LINK_PATH",
                ExtendedColumns.FileLinkPath.name);

        sIsFileHashAvailable = sIsExtensionAvailable && exists(cls, "SOMC_FILE_HASH",
                ExtendedColumns.FileHash.name);

        // Example: if the platform's USER_RATING constant holds userrating, this flag is true; a
        // different value leaves it false.
        sIsUserRatingAvailable = sIsExtensionAvailable && exists(cls, ExtendedColumns.UserRating.constName,
                ExtendedColumns.UserRating.name);

        Logger.d(getReadableAvailability());
    }

    private SomcMediaStore() {
        // Hide constructor.
    }

    public static boolean isFileHashAvailable() {
        // Both conditions must hold: the dependency check at call time and the flag computed at
        // class load.
        return DependencyManager.isAvailable(Dependency.SOMC_MEDIASTORE) && sIsFileHashAvailable;
    }

    public static boolean isFileLinkPathAvailable() {
        return DependencyManager.isAvailable(Dependency.SOMC_MEDIASTORE) && sIsFileLinkPathAvailable;
    }

    public static boolean isFileTypeAvailable() {
        return DependencyManager.isAvailable(Dependency.SOMC_MEDIASTORE) && sIsFileTypeAvailable;
    }

    public static boolean isUserRatingAvailable() {
        return DependencyManager.isAvailable(Dependency.SOMC_MEDIASTORE) && sIsUserRatingAvailable;
    }

    /**
     * Returns the files class.
     *
     * @return The files class.
     */
    private static Class<?> getExtFileCls() {
        Class<?> cls = null;

        try {
            // Either exception is logged and leaves the result null, which the initializer treats
            // as no extension.
            cls = Class.forName(EXTENDED_FILES_COLUMNS_CLS_NAME);
        } catch (ClassNotFoundException e) {
            Logger.d("SOMC extended files class does not exit.", e);
        } catch (IllegalArgumentException e) {
            Logger.d("SOMC extended files class does not exit.", e);
        }

        return cls;
    }

    private static boolean exists(Class<?> externalClass, String constFieldName,
            String constFieldDefaultReturnValue) {
        String value = "";
        try {
            // Reads a static field, hence the null receiver, and takes its string form for
            // comparison with the expected name.
            value = externalClass.getDeclaredField(constFieldName).get(null).toString();
        } catch (IllegalArgumentException e) {
            Logger.d(constFieldName + " does not exit.", e);
        } catch (IllegalAccessException e) {
            Logger.d(constFieldName + " does not exit.", e);
        } catch (NoSuchFieldException e) {
            Logger.d(constFieldName + " does not exit.", e);
        }
        // Lookup failures are only logged, not rethrown, so class loading continues.
        return constFieldDefaultReturnValue.equals(value);
    }

    private static String getReadableAvailability() {
        // Builds one multi-line log message listing the file type, hash and user rating flags.
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("------------");
        sBuilder.append("\n");
        sBuilder.append(ExtendedColumns.FileType.name
                + (sIsFileTypeAvailable ? " IS AVAILABLE" : " IS NOT AVAILABLE"));
        sBuilder.append("\n");
        sBuilder.append(ExtendedColumns.FileHash.name
                + (sIsFileHashAvailable ? " IS AVAILABLE" : " IS NOT AVAILABLE"));
        sBuilder.append("\n");
        sBuilder.append(ExtendedColumns.UserRating.name
                + (sIsUserRatingAvailable ? " IS AVAILABLE" : " IS NOT AVAILABLE"));
        sBuilder.append("\n");
        sBuilder.append("------------");

        return sBuilder.toString();
    }
}
