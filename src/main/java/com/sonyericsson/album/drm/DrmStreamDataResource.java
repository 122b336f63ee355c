package com.sonyericsson.album.drm;

import com.prirevik.album.StreamDataResource;
import com.sonyericsson.drm.drmstream.DrmStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * StreamDataResource for DRMprotected files
 */
public class DrmStreamDataResource implements StreamDataResource {

    private InputStream mStream;

    private boolean mLocked = false;

    private String mPath;

    /**
     * Create a new Stream data source from a drm protected file
     *
     * @param path The path to the file
     */
    public DrmStreamDataResource(String path) {
        mPath = path;
    }

    @Override
    public synchronized InputStream lock() {
        InputStream res = null;
        // Only one stream at a time. Returns null if already locked or if the file is not found.
        if (!mLocked) {
            try {
                mStream = new DrmStream(mPath);
                mLocked = true;
                res = mStream;
            } catch (FileNotFoundException e) {
                mStream = null;
                mLocked = false;
            }
        }
        return res;
    }

    @Override
    public synchronized void unlock() {
        // Also callable when not locked. Resetting the state lets the next lock() open a new
        // stream.
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException e) {
               // If close does not work, just discard, we cant do anything about it
            }
        }
        mStream = null;
        mLocked = false;
    }

}
