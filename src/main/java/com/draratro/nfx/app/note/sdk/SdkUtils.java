package com.draratro.nfx.app.note.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers of the note SDK.
 */
public final class SdkUtils {

    private static final String TAG = "NoteSdk";

    private SdkUtils() {
    }

    /**
     * Creates a directory and its parents when it does not exist yet.
     *
     * @param path the directory
     * @return true when the directory exists afterwards
     */
    public static boolean createDirIfNotExist(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Writes bytes to a file, replacing what it held.
     *
     * @param path the file
     * @param data the bytes
     * @return the file's path, or null when it could not be written
     */
    public static String writeBytes(String path, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return path;
        } catch (IOException e) {
            Log.w(TAG, "Could not write " + path + ": " + e.getMessage());
            return null;
        }
    }
}
