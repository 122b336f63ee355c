package com.velnenor.album.cinema.util;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

/**
 * Static convenience methods for file operations.
 */
public class FileUtils {
    private static final String EXTENSION_SEPARATOR = ".";
    private static final String NAME_DUPLICATION_SUFFIX = "(%d)";

    /**
     * Concatenates the path of a parent folder with a file or directory name.
     *
     * @param parentFolderPath The parent folder path.
     * @param fileOrDirectoryName The name of the file or directory to be included.
     * @return The concatenated path.
     */
    public static String concat(String parentFolderPath, String fileOrDirectoryName) {
        // Relative parents resolve against the process working directory, and an absolute child
        // name is still appended under the parent.
        return new File(parentFolderPath, fileOrDirectoryName).getAbsolutePath();
    }

    /**
     * Returns 0 when the path does not exist or is a directory, as File.length() does.
     */
    public static long getSize(String path) {
        return new File(path).length();
    }

    /**
     * Returns the space in bytes that are available on the external storage containing a path.
     *
     * @param path Path to a folder or a file on the file system to query.
     * @return the number of bytes available. Will be 0 if the path is not on the external
     * storage.
     */
    public static long getUsableSpaceBytes(String path) {
        File sdCardRoot = Environment.getExternalStorageDirectory();
        // Only a plain string prefix test is used, so a sibling such as the root path plus "2"
        // also passes.
        if (path == null || !path.startsWith(sdCardRoot.getAbsolutePath())) {
            return 0;
        }

        // The free space reported is always that of the external storage root, not of the volume
        // holding the path.
        return sdCardRoot.getUsableSpace();
    }

    /**
     * Reads the contents into a string.
     *
     * @param file the file to be read.
     * @return the contents as a string.
     */
    public static String readFile(File file) {
        // A missing file gives null, and so does any read error, so callers cannot tell the two
        // apart.
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized from available() and filled by a single read; the string is
            // decoded with the platform default charset.
            byte[] bytes = new byte[fis.available()];
            return new String(bytes, 0, fis.read(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Delete if already existing and create a new file.
     *
     * @param file the new file to be created.
     * @return the file created, or null when failed to create the new file.
     */
    public static File createFile(File file) {
        // Any existing file is removed first because createNewFile() refuses to overwrite; if that
        // delete fails, no file is created.
        if (!deleteFile(file)) {
            return null;
        }
        try {
            // Returns null when createNewFile() reports the file already exists, for example when
            // another process created it in the meantime.
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Rename file to the newFile. If the newFile is already used as a file name,
     * consider duplicated name when considerDuplicatedName is true.
     *
     * @param file the file to be renamed.
     * @param newFile the target file.
     * @param considerDuplicatedName If true, consider the file name duplication.
     * @return The actually used new file, or null if failed to rename.
     */
    public static File renameFile(File file, File newFile, boolean considerDuplicatedName) {
        if (considerDuplicatedName) {
            // The base and extension come from the original target, so suffixes replace each other
            // rather than pile up: "clip.mp4" is tried as "clip(2).mp4", then "clip(3).mp4".
            String[] filenameParts = splitExtension(newFile);
            int count = 2;
            // The existence check and the rename are separate steps, so another writer can still
            // take the chosen name before the rename.
            while (newFile.exists()) {
                String suffix = String.format(Locale.US, NAME_DUPLICATION_SUFFIX, count++);
                newFile = new File(newFile.getParent(),
                        filenameParts[0] + suffix + filenameParts[1]);
            }
        }
        return file.renameTo(newFile) ? newFile : null;
    }

    /**
     * Delete a file
     *
     * @param file the file to be deleted.
     * @return true when the file is successfully deleted or does not exist.
     */
    public static boolean deleteFile(File file) {
        // A file that is already absent counts as deleted.
        return !file.exists() || file.delete();
    }

    /**
     * Splits the name at the last dot and keeps the dot in the second part: "a.b.mp4" gives "a.b"
     * and ".mp4". Names with no dot, or only a leading dot such as ".nomedia", give the whole name
     * and "".
     */
    public static String[] splitExtension(File file) {
        String fileName = file.getName();
        int index = fileName.lastIndexOf(EXTENSION_SEPARATOR);
        if (index > 0) {
            return new String[] {
                    fileName.substring(0, index),
                    fileName.substring(index)
            };
        }
        return new String[] { fileName, "" };
    }

    public enum FileType {
        FILE,
        DIRECTORY,
        SYMBOLIC_LINK,
    }

    public static FileType getFileType(@NonNull File file) {
        try {
            // If the absolute and canonical paths differ, a link lies somewhere on the path.
            // Canonicalizing the parent first settles whether the last element is itself the link,
            // or only one of its ancestors is.
            if (!TextUtils.equals(file.getAbsolutePath(), file.getCanonicalPath())
                    && file.getParentFile() != null) {
                File file2 = new File(file.getParentFile().getCanonicalFile(), file.getName());
                if (!TextUtils.equals(file2.getAbsolutePath(), file2.getCanonicalPath())) {
                    return FileType.SYMBOLIC_LINK;
                }
            }
            return file.isDirectory() ? FileType.DIRECTORY : FileType.FILE;
        } catch (IOException e) {
            // When the canonical path cannot be resolved, the entry is treated as a plain file, so
            // it is reported but never descended into.
            return FileType.FILE;
        }
    }

    /**
     * Both filters accept everything by default. Override them to prune paths; a rejected path is
     * skipped with its whole subtree, and traversal carries on.
     */
    public abstract static class SeekFileTreeCallback implements FileFilter, FilenameFilter {
        @Override
        public boolean accept(File path) {
            return true;
        }

        @Override
        public boolean accept(File dir, String name) {
            return true;
        }

        /**
         * Called for each file found.
         *
         * @param path The path to the file.
         * @param fileType The type of the file.
         * @param order Reflects the file tree traversal order.
         * -1 == coming into a folder; 0 == a file or an empty folder; 1 == leaving a folder.
         * @return false when traversing should stop, otherwise true.
         */
        public abstract boolean onFileFound(File path, FileType fileType, int order);
    }

    /**
     * Seek for file objects in file tree from a base path.
     *
     * @param basePath The base path of the search
     * @param pathDepth Controls when non-empty folders are reported: a value of 0 or less
     * reports them when coming in, a value of 0 or more reports them when leaving.
     * @param callback Callback that is invoked for each file found.
     * @return False if there was an error or the callback by some reason asked to stop.
     */
    public static boolean seekFileTree(@NonNull File basePath, int pathDepth,
            @NonNull SeekFileTreeCallback callback) {
        // Returns false so that an interrupted walk stops at every level of recursion.
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        if (!callback.accept(basePath) || !callback.accept(basePath.getParentFile(),
                basePath.getName())) {
            // A rejected path counts as success so that its siblings are still visited.
            return true;
        }
        if (!basePath.exists()) {
            return true;
        }
        FileType fileType = getFileType(basePath);
        // Only real directories are listed, so symbolic links to directories are reported once and
        // never followed.
        File[] files = fileType == FileType.DIRECTORY ? basePath.listFiles() : null;
        // Empty folders, files and unreadable directories (null listing) are all reported once
        // with order 0.
        if (files == null || files.length <= 0) {
            return callback.onFileFound(basePath, fileType, 0);
        }
        // A negative pathDepth reports folders only when entering, a positive one only when
        // leaving, and 0 reports both.
        if (pathDepth <= 0 && !callback.onFileFound(basePath, fileType, -1)) {
            return false;
        }
        for (File file : files) {
            if (!seekFileTree(file, pathDepth, callback)) {
                return false;
            }
        }
        // A folder deleted by the callback during its own traversal is not reported on leaving.
        return pathDepth < 0 || !basePath.exists()
                || callback.onFileFound(basePath, fileType, 1);
    }

    /**
     * Get the total file object count in a file tree.
     *
     * @param basePath The path to the base. All sub paths will be traversed.
     * @return The total file object count found, or -1 if failed to list files due to
     * some error.
     */
    public static int getTotalFileCountInTree(@NonNull File basePath) {
        // A one-element array lets the anonymous callback change the count; a captured local must
        // stay effectively final.
        final int[] fileCountHolder = new int[1];
        // pathDepth -1 counts each folder once, on entering. A folder holding two files gives 3.
        return seekFileTree(basePath, -1, new FileUtils.SeekFileTreeCallback() {
            @Override
            public boolean onFileFound(File path, FileType fileType, int order) {
                fileCountHolder[0] += 1;
                return true;
            }
        }) ? fileCountHolder[0] : -1;
    }
}
