package com.velnenor.picnic.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Simple InputStream wrapper.
 */
public class InputStreamDataReadLock implements DataReadLock {
    private InputStream mStream;
    private final String mMimeType;
    private final Map<String, String> mMetadata;

    /**
     * Initialize the wrapper. The input stream is not duplicated,
     * so this class will close the stream.
     *
     * @param stream An input stream with data. Will be closed.
     * @param mimeType Mime type informed from the source.
     * @param metadata Metadata gathered from the source.
     */
    public InputStreamDataReadLock(InputStream stream, String mimeType,
            Map<String, String> metadata) {

        // The stream is kept as given, not copied; this lock owns it and is the one to close it.
        mStream = stream;
        mMimeType = mimeType;
        mMetadata = metadata;
    }

    public InputStream getInput() {
        return mStream;
    }

    @Override
    public void close() {
        // The field is nulled after closing, so repeated close() calls close the stream only once,
        // and getInput() returns null afterwards.
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException exc) {

            }
            mStream = null;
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

    @Override
    public String getFileName() {
        // No file backs this lock, so no name exists; callers must accept null.
        return null;
    }
}
