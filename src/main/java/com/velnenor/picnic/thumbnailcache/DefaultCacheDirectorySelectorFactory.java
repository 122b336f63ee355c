/*
 * Builds selectors that hand out a writable cache directory. A selector first tries a directory
 * below the configured cache directory, then one below the context's cache directory. The factory
 * only stores its arguments in the new selector. Each get() call repeats the checks and may create
 * directories, so a directory removed between calls is made again.
 */
package com.velnenor.picnic.thumbnailcache;

import android.content.Context;

import com.velnenor.picnic.CacheDirectorySelector;
import com.velnenor.picnic.CacheDirectorySelectorFactory;

import java.io.File;
import java.io.IOException;

/**
 * Creates directory selectors that place a managed directory inside the configured cache
 * directory and, when that cannot be used, inside the secondary directory of the application's
 * own cache directory.
 */
class DefaultCacheDirectorySelectorFactory implements CacheDirectorySelectorFactory {

    @Override
    public CacheDirectorySelector createDirectorySelector(Context context, File cacheDir,
            String secondaryDir, String managedDir) {
        return new DefaultCacheDirectorySelector(context, cacheDir, secondaryDir, managedDir);
    }

    /**
     * Selects the managed directory each time {@link #get()} is called, creating it when needed.
     */
    private static class DefaultCacheDirectorySelector implements CacheDirectorySelector {

        private final Context mContext;

        private final File mCacheDir;

        private final String mSecondaryDir;

        private final String mManagedDir;

        DefaultCacheDirectorySelector(Context context, File cacheDir, String secondaryDir,
                String managedDir) {
            mContext = context;
            mCacheDir = cacheDir;
            mSecondaryDir = secondaryDir;
            mManagedDir = managedDir;
        }

        /**
         * Order matters: the configured directory wins whenever it can be created and written. The
         * context path is tried only when mCacheDir is null or fails; for example, cacheDir x with
         * managedDir thumbs gives x/thumbs.
         */
        @Override
        public File get() throws IOException {
            if (mCacheDir != null) {
                File dir = managed(mCacheDir);
                if (ensureDirectory(dir)) {
                    return dir;
                }
            }
            if (mContext != null && mContext.getCacheDir() != null) {
                File base = mContext.getCacheDir();
                // A null secondary directory puts the managed directory straight in the context
                // cache directory.
                if (mSecondaryDir != null) {
                    base = new File(base, mSecondaryDir);
                }
                File dir = managed(base);
                if (ensureDirectory(dir)) {
                    return dir;
                }
            }
            // Reached when neither candidate is available or both fail the check, so callers get
            // an exception rather than null.
            throw new IOException("No usable cache directory for " + mManagedDir);
        }

        private File managed(File base) {
            return mManagedDir != null ? new File(base, mManagedDir) : base;
        }

        /**
         * mkdirs runs only when the path is not already a directory, and it fails if a plain file
         * sits there. A directory that exists but cannot be written still counts as unusable.
         */
        private static boolean ensureDirectory(File dir) {
            return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
        }
    }
}
