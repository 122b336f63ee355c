package com.velnenor.picnic.datasource;

import java.io.InputStream;
import java.util.Map;

/**
 * Representation of a read lock against data, accessed through streams.
 * <p>
 * The DataReadLock combines an input stream that allows reading cached or
 * source data with a lock ensuring the underlying data isn't removed while
 * it is read.
 * </p>
 */
public interface DataReadLock {

    /**
     * Get the data read through an InputStream. The data passed here should be
     * either the source data or matching cached data.
     *
     * @return The data in an InputStream.
     */
    InputStream getInput();

    /**
     * Get an identifier for the file. This should only be used for
     * informative purposes. The intended use is as filename. If null is
     * returned that should be handled gracefully.
     *
     * @return The identifier of the file belonging to the InputStream.
     */
    String getFileName();

    /**
     * The other part of the lock. Closes the lock, permitting the
     * underlying data to be potentially disposed of.
     */
    void close();

    /**
     * Get the mime-type of the data. Might be null or guessed.
     *
     * @return The mime-type of the stream or the file location.
     */
    String getMimeType();

    /**
     * Get the file metadata. The contents are not defined. It can be
     * anything from EXIF to HTTP headers. Keep in mind this map might be
     * immutable.
     *
     * @return The file metadata.
     */
    Map<String, String> getFileMetadata();
}
