/*
 * Creates uniquely named scratch files for animation data inside a named subdirectory of the app
 * cache. It prefers external cache storage and falls back to internal. The first createTempFile
 * call on an instance empties both the internal and the external subdirectory, removing files left
 * by earlier runs; later calls skip that step. Callers then open the returned file for reading and
 * writing through openTempFile.
 */
package com.sonyericsson.album.animatedimage;

import android.content.Context;
import android.os.Environment;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.ThreadSafeFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AnimationFileCache {
    private static final String PREFIX = "animation";
    private static final String SUFFIX = ".tmp";
    private static final String OPEN_MODE = "rw";

    private final Context mContext;
    private final String mName;

    /**
     * Guarded by this, and set once the one-time cleanup in createTempFile has run.
     */
    private boolean mHasCleanedFiles = false;

    public AnimationFileCache(Context context, String cacheName) {
        // Keeping the application context, rather than the context passed in, avoids holding a
        // shorter-lived context such as an Activity.
        mContext = Preconditions.checkNotNull(context.getApplicationContext());
        mName = cacheName;
    }

    public File createTempFile() throws IOException {
        synchronized (this) {
            // Cleanup runs under the lock, so a second caller waits until the directories are
            // cleared. A file it then creates cannot be deleted by another thread's cleanup.
            if (!mHasCleanedFiles) {
                clearCacheDirectories();
                mHasCleanedFiles = true;
            }
        }

        File result = null;
        File cacheSubdir = getCacheSubdirectory(mContext, mName);
        if (cacheSubdir != null) {
            // mkdirs returns false when the directory already exists, so exists() is checked as
            // well. If neither holds, result stays null and the IOException below is thrown.
            boolean result1 = cacheSubdir.mkdirs();
            if (result1 || cacheSubdir.exists()) {
                // createTempFile inserts a unique middle part between "animation" and ".tmp", so
                // concurrent callers get distinct files.
                result = File.createTempFile(PREFIX, SUFFIX, cacheSubdir);
            }
        }

        if (result == null) {
            throw new IOException("Can't access temporary file.");
        }

        return result;
    }

    public RandomAccessFile openTempFile(File tempFile) throws IOException {
        return new RandomAccessFile(tempFile, OPEN_MODE);
    }

    private void clearCacheDirectories() {
        clearDirectory(getInternalCacheSubdirectory(mContext, mName));
        clearDirectory(getExternalCacheSubdirectory(mContext, mName));
    }

    private void clearDirectory(File cacheDir) {
        // Only direct children are deleted. A child that is a non-empty directory fails to delete
        // and is only logged.
        if (cacheDir != null && cacheDir.isDirectory()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.delete()) {
                        Logger.d("Couldn't delete file " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    private static File getCacheSubdirectory(Context context, String subDir) {
        File directory = null;
        // External storage counts as usable when it is mounted or when it is built in (not
        // removable). Otherwise only the internal cache is tried.
        boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable();
        if (externalAvailable) {
            directory = getExternalCacheSubdirectory(context, subDir);
        }
        // combineCacheSubdirectory yields null when the external cache directory is null, which
        // drops through to the internal cache.
        if (directory == null) {
            directory = getInternalCacheSubdirectory(context, subDir);
        }
        return directory;
    }

    private static File getExternalCacheSubdirectory(Context context, String subDir) {
        File cacheDir = ThreadSafeFileUtils.getExternalCacheDir(context);
        return combineCacheSubdirectory(cacheDir, subDir);
    }

    private static File getInternalCacheSubdirectory(Context context, String subDir) {
        File cacheDir = context.getCacheDir();
        return combineCacheSubdirectory(cacheDir, subDir);
    }

    /**
     * A null base gives null, which lets callers fall back or skip instead of building a path on
     * null.
     */
    private static File combineCacheSubdirectory(File cacheDir, String subDir) {
        return cacheDir != null ? new File(cacheDir, subDir) : null;
    }
}
