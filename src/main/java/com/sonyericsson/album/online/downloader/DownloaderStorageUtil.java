package com.sonyericsson.album.online.downloader;

import android.content.Context;
import android.os.Environment;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.StoragePaths;

import java.io.File;

/**
 * Storage-related utilities for the downloader.
 */
final class DownloaderStorageUtil {

    private DownloaderStorageUtil() {
    }

    /**
     * Return the name of the folder used for display purposes.
     * Not suited for intent building.
     * @param context A context
     * @return The name of the folder.
     */
    static String getDisplayDirectoryName(final Context context) {
        return context.getString(R.string.drawer_item_title_pmo);
    }

    /**
     * Relative to external storage, e.g. "Download/" plus the localized title, so the folder name
     * follows the device language.
     */
    static String getDownloadDirectoryName(final Context context) {
        return Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.drawer_item_title_pmo);
    }

    static File getInternalDownloadDirectory(final Context context) {
        return new File(Environment.getExternalStorageDirectory(), getDownloadDirectoryName(context));
    }

    static File getSdCardTransferDirectory(final Context context) {
        // The card path is joined to "Download" with no separator, so it must already end with
        // one.
        String destinationPath = StoragePaths.getInstance(context).getExtCardPath() + Environment.DIRECTORY_DOWNLOADS;
        return new File(destinationPath, context.getString(R.string.drawer_item_title_pmo));
    }

    /**
     * Check if SD card transfer is required.
     * This method checks whether the destination folder is the SD card transfer folder.
     * @param context A context
     * @param destinationDirPath A path of destination folder for download
     * @return true if SD card transfer is required, otherwise false
     */
    static boolean isSdCardTransferRequired(final Context context, final String destinationDirPath) {
        File transferDirectory = getSdCardTransferDirectory(context);
        String transferDirPath = transferDirectory.getAbsolutePath();

        // Plain string comparison: the destination must be spelled exactly as this absolute path,
        // with no trailing separator.
        return transferDirPath.equals(destinationDirPath);
    }

    static String computeBucketValues(final String path) {
        // Decimal hash of the lower-cased path, which may be negative; paths differing only in
        // case give the same value.
        return String.valueOf(path.toLowerCase().hashCode());
    }
}
