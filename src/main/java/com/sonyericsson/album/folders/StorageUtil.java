package com.sonyericsson.album.folders;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.sonyericsson.album.util.StoragePaths;

import java.io.File;

/**
 * Utility for checking storage state and storage type.
 */
public class StorageUtil {

    /**
     * Storage state type.
     */
    public enum StorageState {
        /**
         * Internal mounted and external unmounted.
         */
        EXTERNAL_UNMOUNTED,
        /**
         * Internal storage mounted, no external.
         */
        INTERNAL_MOUNTED,
        /**
         * Internal and external storage mounted.
         */
        MIXED_MOUNTED,
        /**
         * No storage mounted.
         */
        NO_STORAGE
    }

    private StorageUtil() {
    }

    /**
     * Checks current storage state.
     *
     * @param context The application context.
     * @return the current storage state.
     */
    public static StorageState getStorageState(Context context) {
        // The external card is only checked when the internal path is mounted, so an unmounted
        // internal path gives NO_STORAGE whatever the card state.
        StoragePaths paths = StoragePaths.getInstance(context);
        String externalPath = paths.getExtCardPath();
        String internalPath = paths.getSdCardPath();
        StorageState storageState = StorageState.NO_STORAGE;

        if (isMounted(internalPath)) {
            storageState = StorageState.INTERNAL_MOUNTED;
            // An empty external path means the device has no card slot, so the state stays
            // INTERNAL_MOUNTED rather than EXTERNAL_UNMOUNTED.
            if (!TextUtils.isEmpty(externalPath)) {
                storageState = StorageState.EXTERNAL_UNMOUNTED;
                if (isMounted(externalPath)) {
                    storageState = StorageState.MIXED_MOUNTED;
                }
            }
        }
        return storageState;
    }

    /**
     * Return the mount point of the base path, or the base path if no mount point is found.
     *
     * @param context The application context.
     * @param basePath The base path to find its mount point.
     * @return The mount point of the base path, or the base path if no mount path is found.
     */
    public static String getMountPointFromPath(Context context, String basePath) {
        StoragePaths paths = StoragePaths.getInstance(context);
        // Checks run in this order and the first matching root wins; a path under none of them is
        // returned unchanged.
        if (startWithPath(basePath, paths.getSdCardPath())) {
            basePath = paths.getSdCardPath();
        } else if (!TextUtils.isEmpty(paths.getExtCardPath())
                && startWithPath(basePath, paths.getExtCardPath())) {
            basePath = paths.getExtCardPath();
        } else if (!TextUtils.isEmpty(paths.getExtUsbPath())
                && startWithPath(basePath, paths.getExtUsbPath())) {
            basePath = paths.getExtUsbPath();
        }

        return basePath;
    }

    /**
     * Both sides are made absolute before the plain string prefix test, so relative and absolute
     * forms of one path compare equal.
     */
    private static boolean startWithPath(String path, String basePath) {
        File target = new File(path);
        File base = new File(basePath);

        return target.getAbsolutePath().startsWith(base.getAbsolutePath());
    }

    /**
     * Checks if the external storage is mounted.
     *
     * @return The value of the check.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Checks if the storage at the given path is mounted.
     *
     * @param path The path to check.
     * @return mounted or not.
     */
    public static boolean isMounted(String path) {
        File directory = new File(path);
        String state;
        // From API 21 the per-path state comes from getExternalStorageState(File); older levels
        // use getStorageState(File).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            state = Environment.getExternalStorageState(directory);
        } else {
            state = Environment.getStorageState(directory);
        }
        return state.equals(Environment.MEDIA_MOUNTED);
    }
}
