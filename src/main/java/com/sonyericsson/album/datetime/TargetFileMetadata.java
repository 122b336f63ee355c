/*
 * Holds fixed descriptive values for one file handed to the date time writer: its path, bucket id,
 * date taken and a type that separates predictive-capture, burst and plain image files.
 */
package com.sonyericsson.album.datetime;

import android.net.Uri;

public class TargetFileMetadata {

    private final String mFilePath;
    private final String mBucketId;
    private final long mDateTaken;
    private final Type mType;
    private Uri mUri;

    /**
     * Indicates the type of the file.
     */
    public enum Type {
        PREDICTIVE_CAPTURE,
        BURST,
        IMAGE,
    }

    /**
     * Leaves the URI unset, so getUri returns null for objects built here; use the other
     * constructor when a content URI is known.
     */
    public TargetFileMetadata(String filePath, String bucketId, long dateTaken, Type type) {
        mFilePath = filePath;
        mBucketId = bucketId;
        mDateTaken = dateTaken;
        mType = type;
    }

    public TargetFileMetadata(Uri uri, String filePath, String bucketId, long dateTaken, Type type) {
        mUri = uri;
        mFilePath = filePath;
        mBucketId = bucketId;
        mDateTaken = dateTaken;
        mType = type;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getBucketId() {
        return mBucketId;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    public Type getType() {
        return mType;
    }
}
