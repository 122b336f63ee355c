package com.velnenor.picnic.util;

import android.net.Uri;

import java.io.File;

/**
 * Path helpers used when storage is mounted or unmounted.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /**
     * Tells whether the given directory lies on the storage mounted at the path of the given
     * mount point URI, that is whether the directory is the mount point itself or a directory
     * below it.
     *
     * @param directory the directory to test, may be null.
     * @param mountPoint the URI of the mount point (for example file:///storage/sdcard1), may be
     *            null.
     * @return true if the directory is on the mount point, false otherwise.
     */
    public static boolean isMountPoint(File directory, Uri mountPoint) {
        if (directory == null || mountPoint == null) {
            return false;
        }
        String mountPath = mountPoint.getPath();
        if (mountPath == null || mountPath.isEmpty()) {
            return false;
        }
        while (mountPath.length() > 1 && mountPath.endsWith(File.separator)) {
            mountPath = mountPath.substring(0, mountPath.length() - 1);
        }
        String path = directory.getAbsolutePath();
        return path.equals(mountPath) || path.startsWith(mountPath + File.separator);
    }
}
