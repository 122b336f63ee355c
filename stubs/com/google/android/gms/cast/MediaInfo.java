// Stand-in for Google Play services cast (not served by any registry): a media item sent to a receiver.
package com.google.android.gms.cast;

/**
 * A media item sent to a receiver.
 */
public class MediaInfo {
    /** A stream that is fetched whole. */
    public static final int STREAM_TYPE_BUFFERED = 1;
    /** A live stream. */
    public static final int STREAM_TYPE_LIVE = 2;

    private final String mContentId;
    private String mContentType;
    private int mStreamType;
    private MediaMetadata mMetadata;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    /** @return the URL of the content */
    public String getContentId() {
        return mContentId;
    }

    /** @return the mime type */
    public String getContentType() {
        return mContentType;
    }

    /** @return the stream type */
    public int getStreamType() {
        return mStreamType;
    }

    /** @return the metadata, or null */
    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    /**
     * Builds a {@link MediaInfo}.
     */
    public static class Builder {
        private final MediaInfo mInfo;

        /** @param contentId the URL of the content */
        public Builder(String contentId) {
            mInfo = new MediaInfo(contentId);
        }

        /** @return this builder */
        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        /** @return this builder */
        public Builder setStreamType(int streamType) {
            mInfo.mStreamType = streamType;
            return this;
        }

        /** @return this builder */
        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        /** @return the item */
        public MediaInfo build() {
            return mInfo;
        }
    }
}
