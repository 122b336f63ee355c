/*
 * Static storage helpers for downloads. They locate and empty a temporary directory under the
 * app's external files area, and check that external storage has room for a download plus a fixed
 * safety margin. The class cannot be instantiated.
 */
package com.sonyericsson.album.amazon.download;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.WorkerThread;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.util.FilesystemUtils;

import java.io.File;
import java.io.IOException;

/**
 * A useful storage helper.
 *
 */
public final class DownloadStorageHelper {

    public static final String ROOT_DOWNLOAD_DIRECTORY_NAME = "Album backup";

    public static final String ROOT_SINGLE_DOWNLOAD_DIRECTORY_NAME = "Album download";

    /**
     * 64 MiB (67,108,864 bytes) kept free on top of every requested size.
     */
    private static final long FREE_SPACE_BYTE_MARGIN = 64 * 1024 * 1024;

    private DownloadStorageHelper() {
    }

    @WorkerThread
    public static void cleanUpTemporaryFiles(Context context) {
        File tempDirectory = getTemporaryDirectory(context);

        if (!tempDirectory.exists()) {
            return;
        }
        try {
            FileUtils.deleteAllFilesAndSubDirectories(tempDirectory,
                    new FileUtils.DeleteFileListener() {
                        @Override
                        public boolean acceptToDelete(File file) {
                            // Only entries that still exist are accepted, so ones already gone are
                            // skipped.
                            return file.exists();
                        }

                        @Override
                        public void onDeleted(File file) {
                            // pass
                        }
                    });
        } catch (InterruptedException | IOException e) {
            Logger.w("Could not delete temporary files :" + tempDirectory);
        }
    }

    public static File getTemporaryDirectory(Context context) {
        // The path is rebuilt on every call from getExternalFilesDir(null) plus the backup
        // directory name, so clean-up and callers resolve the same place.
        File tempDirectory = new File(context.getExternalFilesDir(null) + File.separator +
                ROOT_DOWNLOAD_DIRECTORY_NAME);
        return tempDirectory;
    }

    public static boolean hasFreeSpace(long requiredSize) {
        boolean hasFreeSpace;
        try {
            // The margin is added to requiredSize, so a 10 MiB request needs 74 MiB free. Any
            // IOException counts as no space.
            hasFreeSpace = FilesystemUtils.hasSpace(Environment.getExternalStorageDirectory(), requiredSize
                    + FREE_SPACE_BYTE_MARGIN);
        } catch (IOException e) {
            hasFreeSpace = false;
        }
        return hasFreeSpace;
    }
}
