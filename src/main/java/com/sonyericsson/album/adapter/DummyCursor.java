package com.sonyericsson.album.adapter;

import android.database.AbstractCursor;

import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.mediaprovider.MediaStoreFilesWrapper;

/**
 * Dummy single-row cursor that implements only a minimum of functionality,
 * exposing a file path, mime type and a few related media columns.
 */
public class DummyCursor extends AbstractCursor {

    /**
     * Exactly one row. Only _data, mime_type, media_type, is_drm, _id and date_modified carry
     * values; every other column reads as 0 or null.
     */
    private String mFilePath;
    private String mMimeType;
    private final long mDateModified;
    private long mId;
    private int mMediaType;

    /**
     * Create a cursor.
     *
     * @param filePath the file path
     * @param mimeType the mime type
     */
    public DummyCursor(String filePath, String mimeType) {
        mFilePath = filePath;
        mMimeType = mimeType;
        // mimeType must not be null. Anything other than "video/..." is treated as an image.
        if (mMimeType.startsWith("video/")) {
            mMediaType = 3;
        } else {
            mMediaType = 1;
        }
        // In seconds, to match the date_modified column of MediaStore.
        mDateModified = System.currentTimeMillis() / 1000L;
    }

    /**
     * Create a cursor.
     *
     * @param id the media id
     * @param filePath the file path
     * @param mimeType the mime type
     */
    public DummyCursor(long id, String filePath, String mimeType) {
        this(filePath, mimeType);
        // With the two-argument constructor, _id reads as 0.
        mId = id;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public String[] getColumnNames() {
        // Cloned so callers get their own array.
        return MediaStoreFilesWrapper.getProjection().clone();
    }

    @Override
    public double getDouble(int column) {
        // Mock cursor
        return 0;
    }

    @Override
    public float getFloat(int column) {
        // Mock cursor
        return 0;
    }

    @Override
    public int getInt(int column) {
        String[] cols = MediaStoreFilesWrapper.getProjection();
        int ret = 0;
        // Column indexes refer to MediaStoreFilesWrapper's projection.
        if (cols[column].equals("media_type")) {
            ret = mMediaType;
        } else if (cols[column].equals("is_drm") && DrmManager.isDrm(mFilePath)) {
            ret = 1;
        }
        return ret;
    }

    @Override
    public long getLong(int column) {
        String[] cols = MediaStoreFilesWrapper.getProjection();
        long ret = 0;
        if (cols[column].equals("_id")) {
            ret = mId;
        } else if (cols[column].equals("date_modified")) {
            ret = mDateModified;
        }
        return ret;
    }

    @Override
    public short getShort(int column) {
        // Mock cursor
        return 0;
    }

    @Override
    public String getString(int column) {
        String[] cols = MediaStoreFilesWrapper.getProjection();
        String ret = null;
        if (cols[column].equals("_data")) {
            return mFilePath;
        } else if (cols[column].equals("mime_type")) {
            ret = mMimeType;
        }
        return ret;
    }

    /**
     * Always false, even for columns that getString returns as null.
     */
    @Override
    public boolean isNull(int column) {
        // Mock cursor
        return false;
    }
}
