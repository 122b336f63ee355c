package com.sonyericsson.album.common.io;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.common.logging.Log;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.MediaScannerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File helpers shared by the album's features.
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";

    private static final int BUFFER_SIZE = 8192;

    /**
     * Listener of {@link #deleteAllFilesAndSubDirectories(File, DeleteFileListener)}.
     */
    public interface DeleteFileListener {

        /**
         * Asks if a file or directory may be deleted.
         *
         * @param file the file or directory.
         * @return true to delete it.
         */
        boolean acceptToDelete(File file);

        /**
         * Called after a file or directory was deleted.
         *
         * @param file the deleted file or directory.
         */
        void onDeleted(File file);
    }

    private FileUtils() {
    }

    /**
     * Checks whether a file exists at the given file path.
     *
     * @param filePath the absolute file path, may be null.
     * @return true if a file exists at the path.
     */
    public static boolean checkIfFileExist(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    /**
     * Checks whether a file exists at the given file path.
     *
     * @param filePath the absolute file path, may be null or empty.
     * @return true if a file exists at the path.
     */
    public static boolean fileExists(String filePath) {
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

    /**
     * Makes a directory and its missing parents.
     *
     * @param directory the directory path.
     * @return true if the directory was created or already exists.
     */
    public static boolean makeDirs(String directory) {
        File dir = new File(directory);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes the file at a path.
     *
     * @param filePath the absolute file path, may be null.
     * @return true if the file was deleted.
     */
    public static boolean deleteFile(String filePath) {
        return filePath != null && new File(filePath).delete();
    }

    /**
     * Deletes a directory with everything in it.
     *
     * @param directory the directory.
     * @return true if the directory no longer exists.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory.isDirectory() && !isSymbolicLink(directory)) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory() && !isSymbolicLink(child)) {
                        deleteDirectory(child);
                    } else if (!child.delete()) {
                        Log.w(TAG, "Could not delete " + child.getAbsolutePath());
                    }
                }
            }
        }
        return directory.delete() || !directory.exists();
    }

    /**
     * Deletes all files and sub directories of a directory (depth first), and the directory
     * itself, asking the listener about each entry.
     *
     * @param directory the directory.
     * @param listener asked before and told after each deletion.
     * @throws InterruptedException if the thread is interrupted.
     * @throws IOException if an accepted entry could not be deleted.
     */
    public static void deleteAllFilesAndSubDirectories(@NonNull File directory,
            @NonNull DeleteFileListener listener) throws InterruptedException, IOException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (directory.isDirectory() && !isSymbolicLink(directory)) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteAllFilesAndSubDirectories(child, listener);
                }
            }
        }
        if (listener.acceptToDelete(directory)) {
            if (!directory.delete()) {
                throw new IOException("Could not delete " + directory.getAbsolutePath());
            }
            listener.onDeleted(directory);
        }
    }

    /**
     * Counts the files (and symbolic links) under a directory, in all sub directories.
     *
     * @param directory the directory.
     * @return the number of files.
     */
    public static int getContainedAllFilesCount(@NonNull File directory) {
        int count = 0;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile() || isSymbolicLink(child)) {
                    count++;
                } else if (child.isDirectory()) {
                    count += getContainedAllFilesCount(child);
                }
            }
        }
        return count;
    }

    /**
     * Checks if a file is a symbolic link.
     *
     * @param file the file.
     * @return true if the file is a symbolic link.
     */
    public static boolean isSymbolicLink(@NonNull File file) {
        try {
            File parent = file.getParentFile();
            File canonicalDir = parent == null ? null : parent.getCanonicalFile();
            File fileInCanonicalDir = canonicalDir == null ? file
                    : new File(canonicalDir, file.getName());
            return !fileInCanonicalDir.getCanonicalFile()
                    .equals(fileInCanonicalDir.getAbsoluteFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gets the extension of a file path, as written and without the dot.
     *
     * @param path the file path or name, may be null.
     * @return the extension, or an empty string if there is none.
     */
    public static String getFileExtensionFromPath(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash + 1 || dot == path.length() - 1) {
            return "";
        }
        return path.substring(dot + 1);
    }

    /**
     * Checks if a file path has a JPEG extension.
     *
     * @param filePath the file path.
     * @return true for .jpg and .jpeg, in any case.
     */
    public static boolean isJpegFileExtension(String filePath) {
        String extension = getFileExtensionFromPath(filePath);
        return "jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension);
    }

    /**
     * Inserts a suffix into a file name, before its extension.
     *
     * @param suffix the suffix.
     * @param fileName the file name.
     * @return the new file name, e.g. "a (1).jpg" for suffix " (1)" and name "a.jpg".
     */
    public static String appendSuffix(@NonNull String suffix, @NonNull String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0) {
            return fileName + suffix;
        }
        return fileName.substring(0, dot) + suffix + fileName.substring(dot);
    }

    /**
     * Checks if files can be written in a directory: directly, or through the storage access
     * framework when the directory is on a removable storage the user granted access to.
     *
     * @param context a context.
     * @param directory the directory, may be null.
     * @return true if the directory can be written.
     */
    public static boolean isWritableStorage(Context context, File directory) {
        if (directory == null) {
            return false;
        }
        if (DocumentProviderUtils.needDocumentProcessing(directory)) {
            return DocumentProviderUtils.isPersistableUriPermissionAvailable(context);
        }
        File dir = directory;
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null && dir.canWrite();
    }

    /**
     * Renames a file, through the storage access framework where the file needs it.
     *
     * @param context a context.
     * @param src the file.
     * @param dest the new file, in the same directory.
     * @return true if renamed.
     */
    public static boolean rename(Context context, File src, File dest) {
        if (DocumentProviderUtils.needDocumentProcessing(src)) {
            Uri document = DocumentProviderUtils.convertTreeUri(context, src);
            return document != null
                    && DocumentProviderUtils.renameDocument(context, document, dest.getName());
        }
        return src.renameTo(dest);
    }

    /**
     * Copies a file to a stream, and closes the stream.
     *
     * @param src the file.
     * @param out the stream.
     * @return true if the whole file was copied.
     */
    public static boolean copyFile(File src, OutputStream out) {
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Could not copy " + src.getAbsolutePath(), e);
            return false;
        } finally {
            closeSilently(in);
            closeSilently(out);
        }
    }

    /**
     * Copies a file to another.
     *
     * @param src the file.
     * @param dest the copy, created or overwritten.
     * @return true if the whole file was copied.
     */
    public static boolean copyFile(File src, File dest) {
        try {
            return copyFile(src, new FileOutputStream(dest));
        } catch (IOException e) {
            Log.w(TAG, "Could not open " + dest.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Reads a file into a byte array.
     *
     * @param file the file.
     * @return the content of the file, or null if it could not be read.
     */
    public static byte[] readFile(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long length = raf.length();
            if ((int) length != length) {
                throw new IOException("File size >= 2 GB");
            }
            byte[] buffer = new byte[(int) length];
            raf.readFully(buffer);
            return buffer;
        } catch (IOException e) {
            Log.w(TAG, "Error when reading file.", e);
            return null;
        } finally {
            closeSilently(raf);
        }
    }

    /**
     * Scans a file with the media scanner and waits for the scan to finish.
     *
     * @param context a context.
     * @param path the absolute path of the file.
     * @throws InterruptedException if interrupted while waiting.
     */
    public static void scanFileSync(@NonNull Context context, String path)
            throws InterruptedException {
        MediaScannerUtil.scanFileSyncOrThrow(context, path);
    }

    private static void closeSilently(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }
}
