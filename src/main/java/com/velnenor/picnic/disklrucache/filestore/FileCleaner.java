/*
 * Deletes files in one directory on a background thread. The target first agrees to begin with
 * beginClean(), and then decides file by file with canClean(); files that MediaFileUtil identifies
 * as no-media markers are never deleted. endClean() runs in a finally block, but only after
 * beginClean() has returned true.
 */
package com.velnenor.picnic.disklrucache.filestore;

import com.velnenor.picnic.nativeio.PicnicIO;
import com.velnenor.picnic.util.MediaFileUtil;
import com.velnenor.picnic.util.ThreadUtil;

import java.io.File;

class FileCleaner implements Runnable {

    public interface CleanTarget {
        public boolean beginClean();
        public void endClean();
        public boolean canClean(final File file);
    }

    private final CleanTarget mCleanTarget;
    private final File mDirectory;

    public FileCleaner(final CleanTarget target, final File directory) {
        mCleanTarget = target;
        mDirectory = directory;
    }

    @Override
    public void run() {
        ThreadUtil.setAsBackgroundThread();
        // listFiles() returns null when the path is not a readable directory; then the target is
        // not asked to begin at all.
        final File[] files = mDirectory.listFiles();
        if (files != null) {
            if (mCleanTarget.beginClean()) {
                try {
                    clean(files);
                } finally {
                    mCleanTarget.endClean();
                }
            }
        }
        // Undoes the background setting made at the start of the run.
        ThreadUtil.setAsForegroundThread();
    }

    private void clean(final File[] files) {
        for (final File file : files) {
            if (!MediaFileUtil.isNoMediaFile(file) && mCleanTarget.canClean(file)) {
                PicnicIO.deleteFile(file.getAbsolutePath());
            }
        }
    }

}
