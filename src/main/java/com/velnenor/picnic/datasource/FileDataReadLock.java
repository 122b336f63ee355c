package com.velnenor.picnic.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A read lock performed against a file.
 */
public class FileDataReadLock implements DataReadLock {

    /**
     * The stream doubles as the lock: closing it is what lets the underlying file be disposed of,
     * so the stream is held for the lock's whole lifetime.
     */
    private final String mFilename;
    private final String mMimeType;
    private final Map<String, String> mMetadata;
    private final InputStream mStream;

    /**
     * Create a file data read lock.
     *
     * @param filename The file name of the file being read.
     * @param fileLock The file lock, aka the input stream.
     * @param mimeType The mime type of the opened file.
     * @param metadata The file metadata.
     */
    public FileDataReadLock(String filename, InputStream fileLock, String mimeType,
            Map<String, String> metadata) {

        mFilename = filename;
        mMimeType = mimeType;
        mMetadata = metadata;
        mStream = fileLock;
    }

    @Override
    public InputStream getInput() {
        return mStream;
    }

    @Override
    public String getFileName() {
        return mFilename;
    }

    @Override
    public void close() {
        // A failing close is swallowed, so close() never reports an IOException to the caller.
        try {
            mStream.close();
        } catch (IOException ie) {
        }
    }

    @Override
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public Map<String, String> getFileMetadata() {
        return mMetadata;
    }
}
