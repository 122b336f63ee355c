package com.sonyericsson.album.recovery.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Provides common utilities for files.
 */
public class FileUtils {

    // Timeout seconds to scan latch counter
    private static final int SCAN_TIMEOUT_SECS = 2;

    private FileUtils() {
    }

    /**
     * Tries to add a file to the platform's mediaDB.
     *
     * @param context the context
     * @param data full path of the file to be scanned
     * @throws InterruptedException occurred exception
     */
    public static void scanFileSync(@NonNull Context context, final String data) throws InterruptedException {
        // A latch of one turns the asynchronous scan callback into a blocking wait; only the
        // completion listener releases it.
        final CountDownLatch latch = new CountDownLatch(1);
        MediaScannerConnection.scanFile(context, new String[]{
                data
        }, null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // A null uri means the scanner did not add the file; this is only logged, and the
                // method still returns normally.
                if (uri == null) {
                    Logger.d("Error : #scanFile is failed. data = " + path);
                }
                latch.countDown();
            }
        });
        // Blocks the calling thread for at most SCAN_TIMEOUT_SECS (2 s). On timeout it only logs
        // and returns, so the file may not be in the media database yet.
        if (!latch.await(SCAN_TIMEOUT_SECS, TimeUnit.SECONDS)) {
            Logger.d("Error : latch.await timeout. data = " + data);
        }
    }

    /**
     * Returns the subdirectories of the specified path.
     * <p>Scanning is done recursively, i.e. all subdirectories will be returned, no matter how
     * deep they are.
     * </p>
     *
     * @param targetDir The path to scan.
     * @param exceptMediaIgnoreDir If true, media ignore directories will be skipped.
     * @return List of absolute paths to the subdirectories.
     */
    public static List<String> getChildPaths(@NonNull File targetDir,
            boolean exceptMediaIgnoreDir) {
        List<String> childPaths = new ArrayList<String>();
        // list() returns null when targetDir is not a readable directory, which yields an empty
        // result.
        String[] list = targetDir.list();
        if (list != null) {
            for (String child : list) {
                File targetChildFile = new File(targetDir.getAbsolutePath(), child);
                // Hidden directories are always skipped here. With exceptMediaIgnoreDir, a
                // directory holding .nomedia is skipped together with its whole subtree.
                if (targetChildFile.isDirectory() && !targetChildFile.isHidden()
                        && (!exceptMediaIgnoreDir || !existsMediaIgnoreFile(
                                targetChildFile))) {
                    // exceptMedia is to not get paths that contains .nomedia file.
                    childPaths.add(targetChildFile.getAbsolutePath());
                    // Depth-first: each directory is followed by all of its descendants before its
                    // next sibling.
                    childPaths.addAll(getChildPaths(targetChildFile,
                            exceptMediaIgnoreDir));
                }
            }
        }
        return childPaths;
    }

    /**
     * Get all subdirectories recursively.
     *
     * @param parent Root directory.
     * @param ignoreHiddenDir Exclude hidden directory.
     * @return List of found subdirectories.
     */
    public static List<String> getSubdirectories(File parent, boolean ignoreHiddenDir) {
        List<String> paths = new ArrayList<String>();
        if (parent.isDirectory()) {
            File[] subDirectories = parent.listFiles();
            // listFiles() returns null if the directory cannot be read; both null and empty give
            // an empty list.
            if (subDirectories == null || subDirectories.length == 0) {
                return paths;
            }

            for (File subDir : subDirectories) {
                // Unlike getChildPaths, skipping hidden directories is optional here and .nomedia
                // is not checked.
                if (!subDir.isDirectory()
                        || (ignoreHiddenDir && subDir.isHidden())) {
                    continue;
                }

                paths.add(subDir.getAbsolutePath());
                paths.addAll(getSubdirectories(subDir, ignoreHiddenDir));
            }
        }

        return paths;
    }

    /**
     * Get count of contained files in given directory. Directories are not counted.
     *
     * @param parent The directory.
     * @return The number of contained files.
     */
    public static int getContainedFilesCount(File parent) {
        if (parent.isDirectory()) {
            // Counts only regular files directly in parent; files inside subdirectories are not
            // included.
            File[] files = parent.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
            return files == null ? 0 : files.length;
        }
        return 0;
    }

    /**
     * Returns the files of the specified path.
     * <p>Only files directly in the given directory are returned; subdirectories are not scanned.
     * </p>
     *
     * @param targetDir The path to scan.
     * @return Names of the files in the directory.
     */
    public static String[] getChildFiles(@NonNull File targetDir) {
        // Returns null, not an empty array, when targetDir is not a readable directory, so callers
        // must check.
        String[] files = targetDir.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String fileName) {
                File targetChildFile = new File(dir.getAbsolutePath(), fileName);
                return targetChildFile.isFile();
            }
        });
        return files;
    }

    /**
     * Check if the directory contains .nomedia (MediaIgnore file).
     *
     * @param targetDir directory name.
     * @return true if .nomedia file exists, else false.
     */
    public static boolean existsMediaIgnoreFile(@NonNull File targetDir) {
        // exists() is true for a file or a directory named .nomedia.
        File mediaIgnoreFile = new File(targetDir, ".nomedia");
        return mediaIgnoreFile.exists();
    }
}
