package com.velnenor.picnic.nativeio;

import com.velnenor.picnic.util.NativeLibraryLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * A unified interface for IO used in Picnic. Streams opened through it are tracked
 * per file path, and a file with open streams is not deleted.
 *
 * The class also has a set of old unified IO methods that are basic wrappers.
 */
public class PicnicIO {
    /**
     * Open stream count per file name. A name is present only while its count is at least 1.
     */
    private static final HashMap<String, Integer> mOpenStreams = new HashMap<String, Integer>();
    private static final PicnicIOStreamPool mStreams = new PicnicIOStreamPool();

    public static InputStream openRead(String fileName) throws IOException {
        return mStreams.openRead(fileName);
    }

    public static OutputStream openWrite(String fileName) throws IOException {
        return mStreams.openWrite(fileName);
    }

    /**
     * Last modified time of file with specified file name and return -1 if native method failed.
     *
     * @param fileName The name of the file
     *
     * @return File modified time, number of milliseconds since epoch.
     */
    public static long lastModified(String fileName) {
        // When the native library cannot be loaded, java.io.File is used instead. It returns 0
        // rather than -1 when the file cannot be read.
        if (NativeLibraryLoader.loadNativeIOLib()) {
            return NativeIO.lastModified(fileName);
        } else {
            return new File(fileName).lastModified();
        }
    }

    /**
     * unlink file with specified file name, will remove dir entry.
     *
     * @param fileName The name of the file
     *
     * @return success flag. True for success, false for fail
     */
    public static boolean deleteFile(String fileName) {
        synchronized (PicnicIO.class) {
            // A file with any open stream is not deleted, and false is returned. Names are
            // compared as exact strings, so a different path to the same file is not seen as open.
            if (mOpenStreams.get(fileName) != null) {
                fileName = null; // Not allowed to unlink if there is an open stream
            }
        }
        if (fileName != null) {
            if (NativeLibraryLoader.loadNativeIOLib()) {
                return NativeIO.unlink(fileName) == 0;
            } else {
                return new File(fileName).delete();
            }
        } else {
            return false;
        }
    }

    /**
     * Called when a stream was garbage collected without being closed.
     *
     * @param fileName The name of the file
     */
    static void onStreamForgotten(String fileName) {
        // A stream collected without being closed releases its count just as close does.
        onCloseFile(fileName);
    }

    /**
     * Called when a stream for the file is closed; decrements its open stream count.
     *
     * @param fileName The name of the file
     */
    static void onCloseFile(String fileName) {
        synchronized (PicnicIO.class) {
            // Closing a name with no count does nothing. e.g. a count of 2 becomes 1, and a count
            // of 1 removes the entry, so no zeros are stored.
            Integer numOpen = mOpenStreams.get(fileName);
            if (numOpen != null) {
                numOpen--;
                if (numOpen == 0) {
                    numOpen = null;
                }
            }
            if (numOpen == null) {
                mOpenStreams.remove(fileName);
            } else {
                mOpenStreams.put(fileName, numOpen);
            }
        }
    }

    /**
     * Called when a stream for the file is opened; increments its open stream count.
     *
     * @param fileName The name of the file
     */
    static void onOpenFile(String fileName) {
        // Counts add up: two opens need two closes before deleteFile will remove the file.
        synchronized (PicnicIO.class) {
            Integer numOpen = mOpenStreams.get(fileName);
            if (numOpen != null) {
                numOpen++;
            } else {
                numOpen = 1;
            }
            mOpenStreams.put(fileName, numOpen);
        }
    }
}
