package com.sonyericsson.album.video.player.engine.states;

import android.content.Context;
import android.net.Uri;

/**
 * Container for data needed to construct a dataSourceState.
 */
public class DataSource {
    /**
     * All fields are final and set only through Builder, so an instance never changes after
     * build().
     */
    private final Uri mUri;
    private final Context mContext;
    /**
     * 0 when setDuration is never called.
     */
    private final long mDuration;
    /**
     * null when setMimeType is never called.
     */
    private final String mMimeType;

    private DataSource(Builder builder) {
        mContext = builder.mContext;
        mUri = builder.mUri;
        mDuration = builder.mDuration;
        mMimeType = builder.mMimeType;
    }

    /**
     * Get the Uri.
     *
     * @return the Uri
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Get the Context.
     *
     * @return the Context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Get the Duration.
     *
     * @return the Duration
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Get the MimeType of the data source.
     * @return the MimeType
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Builder class for DataSource.
     */
    public static class Builder {
        private final Context mContext;
        private final Uri mUri;
        private long mDuration;
        private String mMimeType;

        /**
         * Creates a new DataSource builder with the mandatory parameters.
         *
         * @param context the Context.
         * @param uri     the Uri.
         */
        public Builder(Context context, Uri uri) {
            // Nulls are accepted here and rejected only in build(), so a bad builder fails when it
            // is built.
            mContext = context;
            mUri = uri;
        }

        /**
         * Sets the duration to add to the data source.
         *
         * @param duration The duration to set.
         * @return This Builder instance, for chaining calls.
         */
        public Builder setDuration(long duration) {
            mDuration = duration;
            return this;
        }

        /**
         * Sets the MIME type for the data source.
         *
         * @param mimeType String containing the MIME type in text format.
         * @return This Builder instance, for chaining calls.
         */
        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        /**
         * Builds and returns the DataSource instance with the properties
         * specified to this Builder.
         *
         * @return An instance of DataSource with all the properties specified to this Builder.
         * @throws IllegalArgumentException if the provided uri is null or the context is null
         */
        public DataSource build() {
            // Duration and MIME type are optional; only the context and Uri are required.
            if (mContext == null || mUri == null) {
                throw new IllegalArgumentException(
                        "DataSource can not be created with null values.");
            }
            return new DataSource(this);
        }
    }
}
