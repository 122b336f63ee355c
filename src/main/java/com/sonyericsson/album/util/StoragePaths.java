package com.sonyericsson.album.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.sonyericsson.album.common.util.ExternalStorageUtil;

import java.io.File;

/**
 * Singleton class handling all paths to different sdCards and extrenal paths that differs
 * between models.
 */
public final class StoragePaths {

    /**
     * The base path to where the Album application stores its data.
     */
    public static final String APPLICATION_DATA_ROOT = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.sonyericsson.album/";

    /**
     * the path to where the Album application stores image caches.
     */
    public static final String CACHE_BASE_PATH = APPLICATION_DATA_ROOT + "cache";

    /**
     * Path of the internal sdcard.
     */
    private static final String MOUNT_PATH_SDCARD = Environment
            .getExternalStorageDirectory().toString() + "/";

    /**
     * Directory name for album backups.
     */
    public static final String ROOT_DOWNLOAD_DIRECTORY_NAME = "Album backup";

    /**
     * Directory that only holds one original single download file
     */
    public static final String ROOT_SINGLE_DOWNLOAD_DIRECTORY_NAME = "Album download";

    /**
     * Path of the external (removable) sdcard.
     */
    private final String mExtPath;

    /**
     * Bucket name for the external (rem.) sdcard.
     */
    private String mExtBucketName = "";

    /**
     * Bucket name of the internal sdcard.
     */
    private String mSdCardBucketName = "";

    /**
     * Path of the usb disk.
     */
    private final String mUsbPath;

    /**
     * Reads and writes go through the class lock. invalidate drops the instance so the next
     * getInstance reads the paths again.
     */
    private static volatile StoragePaths sInstance = null;

    private StoragePaths(final Context context) {
        // The card and USB paths are read once here. Later mount changes are seen only after
        // invalidate.
        mExtPath = ExternalStorageUtil.getExtCardPath(context);
        mUsbPath = ExternalStorageUtil.getExtUsbPath(context);
    }

    public String printPaths() {
        return "Path of internal sdcard : \n" + MOUNT_PATH_SDCARD
                + "\n" + "Path of external (removable) sdcard : " + mExtPath + "\n"
                + "Path of usbdisk : " + mUsbPath;
    }

    /**
     * @return StoragePaths object as a singleton.
     */
    public static StoragePaths getInstance(final Context context) {
        synchronized (StoragePaths.class) {
            if (sInstance == null) {
                sInstance = new StoragePaths(context);
            }
            return sInstance;
        }
    }

    public static void invalidate() {
        synchronized (StoragePaths.class) {
            sInstance = null;
        }
    }

    /**
     * Gets the path for the external (removable) sdcard.
     *
     * @return The path to the external (removable) sdcard.
     */
    public String getExtCardPath() {
        return mExtPath;
    }

    /**
     * Gets the path for the internal sdcard.
     *
     * @return path for the in built sdcard.
     */
    public String getSdCardPath() {
        return MOUNT_PATH_SDCARD;
    }

    /**
     * Selection of the media rows the gallery lists: those with a date taken.
     */
    public static final String SELECTION_TYPES = "datetaken not null";

    /**
     * Gets the selection of the camera folders (DCIM/1xxANDRO) on the internal sdcard and on the
     * external sdcard, as one parenthesised expression with its values inline.
     *
     * @return the camera selection
     */
    public String getCameraSelection() {
        return "(" + getCameraSelectionFromPath(getSdCardPath()) + " OR "
                + getCameraSelectionFromPath(getExtCardPath()) + ")";
    }

    /**
     * Gets the selection of the camera folders (DCIM/1xxANDRO) below one storage path.
     *
     * @param path the storage path, ending with a separator
     * @return the camera selection for that storage, parenthesised
     */
    public static String getCameraSelectionFromPath(String path) {
        return "(_data GLOB '" + path + "DCIM/[1-9][0-9][0-9]ANDRO/*')";
    }

    /**
     * Returns the path of the external (removable) usbdisk.
     *
     * @return Path to usb disk.
     */
    public String getExtUsbPath() {
        return mUsbPath;
    }

    /**
     * Gets the bucketName for the external (removable) sdcard.
     * @return Bucket name of the external sdcard.
     */
    public String getExtCardBucketName() {
        // An empty string means not yet computed. If the trimmed name is itself empty, it is
        // recomputed on each call.
        if (mExtBucketName.isEmpty()) {
            mExtBucketName = trimBucket(getExtCardPath());
        }
        return mExtBucketName;
    }

    /**
     * Gets the bucketName for the internal sdcard.
     * @return Bucket name of the internal sdcard.
     */
    public String getSdCardBucketName() {
        if (mSdCardBucketName.isEmpty()) {
            mSdCardBucketName = trimBucket(getSdCardPath());
        }
        return mSdCardBucketName;
    }

    /**
     * Checks if the USB disk path is available.
     *
     * @return True if USB path is available, else false.
     */
    public boolean isExtUsbPathValid() {
        return !TextUtils.isEmpty(getExtUsbPath());
    }


    /**
     * Checks if the external sdcard path is available.
     *
     * @return True if externalSdCard path is available, else false.
     */
    public boolean isExtCardPathValid() {
        return !TextUtils.isEmpty(getExtCardPath());
    }

    /**
     * Gets the enum value describing where the given path is found.
     *
     * @param path The path to be checked.
     * @return INTERNAL if found on the internal sdcard,EXTERNAL_CARD if found on the external
     * sdcard, EXTERNAL_USB if found on the USB disk or UNKNOWN if not found on neither one.
     */
    public StorageType getStorageTypeForPath(final String path) {
        if (path != null) {
            // The internal path is tested first, so a path under both prefixes is reported as
            // INTERNAL.
            if (path.startsWith(getSdCardPath())) {
                return StorageType.INTERNAL;
            } else if (isExtCardPathValid() && path.startsWith(getExtCardPath())) {
                return StorageType.EXTERNAL_CARD;
            } else if (isExtUsbPathValid() && path.startsWith(getExtUsbPath())) {
                return StorageType.EXTERNAL_USB;
            }
        }
        return StorageType.UNKNOWN;
    }

    /**
     * Removes the sdcard/ExtCard/usb disk path from a path.
     *
     * @param path The path to be trimmed.
     * @param type The storage type for the path, e.g. EXTERNAL_CARD, INTERNAL or EXTERNAL_USB.
     * @return A new path based on the current path minus the sdcard/ExtCard/usb disk specific path.
     */
    public String removeStoragePath(final String path, final StorageType type) {

        String newPath = path;
        switch (type) {
            case INTERNAL:
                // replaceFirst treats the storage path as a regular expression and removes the
                // first match, not only a leading prefix.
                newPath = path.replaceFirst(getSdCardPath(), "");
                break;
            case EXTERNAL_CARD:
                newPath = path.replaceFirst(getExtCardPath(), "");
                break;
            case EXTERNAL_USB:
                newPath = path.replaceFirst(getExtUsbPath(), "");
                break;
            // UNKNOWN returns the path unchanged.
            default:
                break;
            }
        return newPath;
    }

    /*
     * Trim bucket to parent folder name ("/sdcard/DCIM/" ->bucket= DCIM)
     */
    private String trimBucket(final String bucket) {
        String ret = bucket;

        // Expects a trailing separator: the last character is dropped, then the name after the
        // last separator is kept. For example, "/storage/emulated/0/" gives "0". Empty input is
        // returned as is.
        if (ret.length() > 0) {
            ret = ret.substring(0, ret.length() - 1);
            ret = ret.substring(ret.lastIndexOf(File.separatorChar) + 1, ret.length());
        }
        return ret;
    }

    /**
     * Gets path to the album backup directory
     * @return virtual path string
     */
    public String getAmazonBackupPath() {
        // The internal path already ends with '/', so the directory name is appended directly.
        return MOUNT_PATH_SDCARD + ROOT_DOWNLOAD_DIRECTORY_NAME;
    }

    /**
     * Gets path to the directory that holds downloaded files
     * @return virtual path string
     */
    public String getAmazonDownloadPath() {
        return MOUNT_PATH_SDCARD + ROOT_SINGLE_DOWNLOAD_DIRECTORY_NAME;
    }

    /**
     * The different storage types accessible in the device.
     */
    public enum StorageType {
        UNKNOWN, INTERNAL, EXTERNAL_CARD, EXTERNAL_USB
    }
}
