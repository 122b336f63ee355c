package com.velnenor.picnic.util;

import java.io.File;
import java.io.IOException;

/**
 * Utility methods for media files
 */
public class MediaFileUtil {
    private static final String NOMEDIA_FILE = ".nomedia";

    /** @hide */
    private MediaFileUtil() {
    }

    /**
     * Creates a nomedia file in the given folder.
     * @param mediaDir The directory where the file is to be created.
     */
    public static void createNoMediaFile(File mediaDir) {
        try {
            // If the file already exists, createNewFile returns false. That is ignored too, so
            // repeated calls are harmless.
            new File(mediaDir, NOMEDIA_FILE).createNewFile();
        } catch (IOException e) {
            // Failures are ignored.
        }
    }

    /**
     * Utility method to check if the given file is a nomedia file.
     * @param file The file to be checked
     * @return True if the file is a nomedia file; false otherwise.
     */
    public static boolean isNoMediaFile(File file) {
        // Only the name is compared, case-sensitively. The folder and whether the file exists
        // don't matter.
        return file.getName().equals(NOMEDIA_FILE);
    }
}
