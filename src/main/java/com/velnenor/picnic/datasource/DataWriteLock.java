package com.velnenor.picnic.datasource;

import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;

import java.io.OutputStream;
import java.util.Map;

/**
 * A write lock. Used as a part of a write.
 */
public interface DataWriteLock {

    /**
     * Get the output stream for the write lock. This stream should be
     * closed before getOutputFile is used.
     *
     * @return The output stream, in which the data goes.
     */
    OutputStream getOutput();

    /**
     * Commit the output. This should only be performed after the stream from
     * getOutput() has been closed.
     *
     * @param metadata The metadata to save.
     * @return The cache metadata object (representing the file).
     * @throws com.velnenor.picnic.PicnicException
     *   If the object can't be committed.
     */
    CachedImage commit(Map<String, String> metadata) throws PicnicException;

    /**
     * Get the output file name for this write. This string is only
     * guaranteed valid after the stream from getOutput() has been closed.
     *
     * @return The output's file name.
     */
    String getOutputFile();

    /**
     * Abort the written results.
     */
    void abort();
}
