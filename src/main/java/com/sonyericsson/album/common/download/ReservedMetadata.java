/*
 * Holds the details of one download request: source address, target file name and directory, an
 * enqueue identifier, and the date, rating and rotation values for the saved item. Instances are
 * made only through Builder, which copies its fields into a new object at build time; there are no
 * setters afterwards. The downloader rejects a request whose uri or file name is null, and it
 * stores the identifier, name, dates, rating and rotation for each enqueue id. The completion
 * handler rebuilds an instance from those columns, so in that instance the uri and directory stay
 * null.
 */
package com.sonyericsson.album.common.download;

import android.net.Uri;

import java.io.File;

/**
 * Information related to save downloaded content.
 */

public class ReservedMetadata {
    /**
     * Caller-chosen key stored with each enqueue id; a cancel finds its downloads by this key.
     */
    private String mEnqueueIdentifier;
    /**
     * Must be non-null for the downloader to enqueue; it is not stored in the reserved table.
     */
    private Uri mUri;
    private String mFileName;
    /**
     * Also not stored in the reserved table, so it is null in instances read back after
     * completion.
     */
    private File mDestinationDirectory;
    private long mDateModified;
    private int mRating;
    private long mDateTaken;
    private int mRotation;

    /**
     * Private so that Builder is the only way to create an instance. Values are copied once, so
     * later changes to the Builder do not affect this object.
     */
    private ReservedMetadata(Builder builder) {
        mUri = builder.mUri;
        mFileName = builder.mFileName;
        mDestinationDirectory = builder.mDestinationDirectory;
        mEnqueueIdentifier = builder.mEnqueueIdentifier;
        mRating = builder.mRating;
        mDateModified = builder.mDateModified;
        mRotation = builder.mRotation;
        mDateTaken = builder.mDateTaken;
    }

    public String getEnqueueIdentifier() {
        return mEnqueueIdentifier;
    }

    /**
     * @return Resource address to download.
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * @return File name of downloaded content.
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * @return Destination directory of downloaded content.
     */
    public File getDestinationDirectory() {
        return mDestinationDirectory;
    }

    /**
     * @return Date modified of downloaded content.
     */
    public long getDateModified() {
        return mDateModified;
    }

    /**
     * @return Rating of downloaded content.
     */
    public int getRating() {
        return mRating;
    }

    /**
     * @return Date related to the downloaded content.
     */
    public long getDateTaken() {
        return mDateTaken;
    }

    /**
     * @return Rotation value related to the downloaded content.
     */
    public int getRotation() {
        return mRotation;
    }

    /**
     * Unset fields keep Java defaults: null for objects and 0 for numbers. Each setter returns the
     * builder for chaining. build can be called more than once, each time giving a new instance
     * with the current values.
     */
    public static class Builder {
        private String mEnqueueIdentifier;
        private Uri mUri;
        private String mFileName;
        private File mDestinationDirectory;
        private long mDateModified;
        private int mRating;
        private long mDateTaken;
        private int mRotation;

        public Builder setUri(Uri uri) {
            mUri = uri;
            return this;
        }

        public Builder setFileName(String fileName) {
            mFileName = fileName;
            return this;
        }

        public Builder setDestinationDirectory(File destinationDirectory) {
            mDestinationDirectory = destinationDirectory;
            return this;
        }

        public Builder setEnqueueIdentifier(String enqueueIdentifier) {
            mEnqueueIdentifier = enqueueIdentifier;
            return this;
        }

        public Builder setDateModified(long dateModified) {
            mDateModified = dateModified;
            return this;
        }

        public Builder setDateTaken(long dateTaken) {
            mDateTaken = dateTaken;
            return this;
        }

        public Builder setRotation(int rotation) {
            mRotation = rotation;
            return this;
        }

        public Builder setRating(int rating) {
            mRating = rating;
            return this;
        }

        public ReservedMetadata build() {
            return new ReservedMetadata(this);
        }
    }
}
