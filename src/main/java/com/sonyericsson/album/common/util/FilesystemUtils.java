package com.sonyericsson.album.common.util;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;

/**
 * Utility class for handling files.
 */
public class FilesystemUtils {

    private FilesystemUtils() { /* static only */ }

    /**
     * Check whether a path has sufficient free space.
     * @param f the path to test
     * @param minSizeBytes the minimum number of bytes required
     * @return True if f has at least minSizeBytes free space, false if not
     * @throws IOException failed to access the file system.
     */
    public static boolean hasSpace(File f, long minSizeBytes) throws IOException {
        // Canonicalizing resolves symbolic links, so StatFs measures the file system the path
        // really lives on.
        String path = f.getCanonicalPath();
        return hasSpace(path, minSizeBytes);
    }

    /**
     * Check whether a path has sufficient free space.
     * @param path the path to test
     * @param minSizeBytes the minimum number of bytes required
     * @return True if path has at least minSizeBytes free space, false if not
     */
    public static boolean hasSpace(String path, long minSizeBytes) {
        StatFs stat = new StatFs(path);
        // Counts only blocks available to apps. For example, 4096-byte blocks with 1000 available
        // give 4,096,000 bytes.
        long spaceLeft = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        return spaceLeft >= minSizeBytes;
    }
}
