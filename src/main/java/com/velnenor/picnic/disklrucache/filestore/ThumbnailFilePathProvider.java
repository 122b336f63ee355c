package com.velnenor.picnic.disklrucache.filestore;

import com.velnenor.picnic.disklrucache.ThumbnailWriteValue;

import java.io.File;
import java.io.IOException;

/**
 * Returns and parses file names for the disk lru cache implementation.
 */
class ThumbnailFilePathProvider {
    private static final String KEY_SEPARATOR = "__";

    /**
     * Creates a new file in the cache directory for the given record.
     * This function only creates the file with a temporary name within the
     * cache directory; no other operation is performed, the content is empty.
     *
     * @param record the thumbnail record for which to create the file.
     * @param directory the cache directory.
     * @return the file instance.
     * @throws IOException if the file could not be created.
     */
    public File createFile(ThumbnailWriteValue record, File directory)
            throws IOException {
        // File.createTempFile puts random digits between the prefix and ".jpg". For example, key
        // "k", 320x240 and quality name Q give "k__320x240-Q" + digits + ".jpg".
        return File.createTempFile(record.getKey() + KEY_SEPARATOR
                + record.getWidth() + "x" + record.getHeight()
                + "-" + record.getQuality().name(), ".jpg", directory);
    }

    /**
     * Returns the key for a given file name, that is the part before the last key separator.
     *
     * @param filename the file name (without parent directories) to parse.
     * @return the key, or null if the key could not be parsed.
     */
    public String getKey(String filename) {
        // The last separator is used so that keys containing "__" still parse. For example,
        // "a__b__320x240-Q123.jpg" gives "a__b".
        int index = filename.lastIndexOf(KEY_SEPARATOR);
        if (index != -1) {
            return filename.substring(0, index);
        }
        return null;
    }
}
