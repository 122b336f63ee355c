package com.velnenor.picnic.disklrucache.filestore;

import com.velnenor.picnic.disklrucache.ImageWriteValue;

import java.io.File;
import java.io.IOException;

/**
 * Provides file names for the image backing store in {@link ImageFileDataDomain}.
 */
class ImageFilePathProvider {
    private static final String KEY_SEPARATOR = "__";

    /**
     * Creates a file object for the image and directory.
     * @param record the image to create a file for
     * @param directory the directory for the image
     * @return the created file
     * @throws IOException if there was an error creating the file.
     */
    public File createFile(ImageWriteValue record,
                           File directory) throws IOException {
        // createTempFile puts random characters between the prefix and ".jpg". For key "abc" the
        // result is "abc__", then the expiry, then random text, then ".jpg". The prefix is always
        // at least three characters because of the separator.
        return File.createTempFile(record.getKey() + KEY_SEPARATOR + record.getExpiresAt(),
                                   ".jpg",
                                   directory);
    }

    /**
     * Gets the image's key from the provided file name.
     * @param fileName the name of the file
     * @return the image key of the file, or null if the name has no key separator.
     */
    public String getKey(String fileName) {
        // lastIndexOf keeps a key that itself holds "__" whole, as long as no separator follows it
        // in the name.
        int pos = fileName.lastIndexOf(KEY_SEPARATOR);
        if (pos != -1) {
            return fileName.substring(0, pos);
        }
        return null;
    }
}
