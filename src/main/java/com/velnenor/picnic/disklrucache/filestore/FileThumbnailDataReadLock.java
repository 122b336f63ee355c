/*
 * Wraps a thumbnail record together with an input stream that the caller has already opened, so a
 * reader gets the bytes and the record's file name, MIME type and metadata through one handle.
 * Each getter reads straight from the record. close() closes only the stream and ignores any
 * IOException.
 */
package com.velnenor.picnic.disklrucache.filestore;

import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.metadata.ThumbnailRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * {@link ThumbnailReadLock} implementation.
 */
public class FileThumbnailDataReadLock implements ThumbnailReadLock {
    /**
     * The record is never changed here, so every getter reflects whatever the record object
     * currently holds.
     */
    private final ThumbnailRecord mRecord;
    private final InputStream mStream;

    /**
     *
     * @param inputFile the thumbnail record of the file to read
     * @param inputStream an open InputStream for the file
     */
    public FileThumbnailDataReadLock(ThumbnailRecord inputFile, InputStream inputStream) {
        mRecord = inputFile;
        mStream = inputStream;
    }

    @Override
    public InputStream getInput() {
        return mStream;
    }

    @Override
    public String getFileName() {
        return mRecord.getFile();
    }

    @Override
    public void close() {
        try {
            // The record is left alone on close; only the stream is released.
            mStream.close();
        } catch (IOException e) {
            // assume closed
        }
    }

    @Override
    public String getMimeType() {
        return mRecord.getImageRecord().getMimeType();
    }

    @Override
    public Map<String, String> getFileMetadata() {
        return mRecord.getMetadata();
    }

    @Override
    public ThumbnailRecord getRecord() {
        return mRecord;
    }
}
