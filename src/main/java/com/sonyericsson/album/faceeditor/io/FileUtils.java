package com.sonyericsson.album.faceeditor.io;

import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Utilities used when dealing with files.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Checks whether a file exists at the given file path.
     *
     * @param filePath The absolute file path.
     * @return True if a file exists at the given file path, otherwise false.
     */
    public static boolean checkIfFileExist(String filePath) {
        // A null path yields false rather than an exception.
        boolean exists = false;
        if (filePath != null) {
            File file = new File(filePath);
            exists = file.exists();
        }
        return exists;
    }

    /**
     * Make given directory path.
     *
     * @param directory The directory path.
     * @return True if directory was created or already exists, otherwise false.
     */
    public static boolean makeDirs(String directory) {
        File contentDir = new File(directory);
        if (!contentDir.exists()) {
            // mkdirs also creates missing parent directories.
            if (!contentDir.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes file on filePath.
     *
     * @param filePath The absolute file path.
     * @return True if it did delete.
     */
    public static boolean deleteFile(String filePath) {
        // A null path yields false.
        boolean result = false;
        if (filePath != null) {
            File file = new File(filePath);
            result = file.delete();
        }
        return result;
    }

    /**
     * Reads a file into a byte array.
     *
     * @param file The file to be read.
     * @return The content of the file stored in a byte array.
     */
    public static byte[] readFile(File file) {
        byte[] buffer = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long len = raf.length();
            // A byte array is indexed by int, so lengths above 2147483647 are rejected; 2147483648
            // casts to -2147483648 and fails this check.
            if ((int) len != len) {
                throw new IOException("File size >= 2 GB");
            }
            buffer = new byte[(int) len];
            raf.readFully(buffer);
        } catch (Exception ex) {
            Logger.w("Error when reading file.", ex);
        } finally {
            // Closing runs on every path, and a close failure is only logged, so the buffer read
            // is still returned.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    Logger.w("Error when closing file.", e);
                }
            }
        }
        return buffer;
    }

}
