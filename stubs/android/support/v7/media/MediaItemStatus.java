// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the playback status of one media item, kept in a Bundle.
package android.support.v7.media;

import android.os.Bundle;
import android.os.SystemClock;

/**
 * The playback status of one media item.
 */
public final class MediaItemStatus {
    /** Waiting to play. */
    public static final int PLAYBACK_STATE_PENDING = 0;
    /** Playing. */
    public static final int PLAYBACK_STATE_PLAYING = 1;
    /** Paused. */
    public static final int PLAYBACK_STATE_PAUSED = 2;
    /** Buffering. */
    public static final int PLAYBACK_STATE_BUFFERING = 3;
    /** Played to the end. */
    public static final int PLAYBACK_STATE_FINISHED = 4;
    /** Canceled. */
    public static final int PLAYBACK_STATE_CANCELED = 5;
    /** No longer valid. */
    public static final int PLAYBACK_STATE_INVALIDATED = 6;
    /** Failed. */
    public static final int PLAYBACK_STATE_ERROR = 7;

    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_PLAYBACK_STATE = "playbackState";
    private static final String KEY_CONTENT_POSITION = "contentPosition";
    private static final String KEY_CONTENT_DURATION = "contentDuration";
    private static final String KEY_EXTRAS = "extras";

    private final Bundle mBundle;

    private MediaItemStatus(Bundle bundle) {
        mBundle = bundle;
    }

    /** @return when the status was made, in elapsed realtime milliseconds */
    public long getTimestamp() {
        return mBundle.getLong(KEY_TIMESTAMP);
    }

    /** @return one of the PLAYBACK_STATE_ values */
    public int getPlaybackState() {
        return mBundle.getInt(KEY_PLAYBACK_STATE, PLAYBACK_STATE_ERROR);
    }

    /** @return the position in milliseconds, -1 if unknown */
    public long getContentPosition() {
        return mBundle.getLong(KEY_CONTENT_POSITION, -1);
    }

    /** @return the duration in milliseconds, -1 if unknown */
    public long getContentDuration() {
        return mBundle.getLong(KEY_CONTENT_DURATION, -1);
    }

    /** @return the extras, or null */
    public Bundle getExtras() {
        return mBundle.getBundle(KEY_EXTRAS);
    }

    /** @return the status as a bundle */
    public Bundle asBundle() {
        return mBundle;
    }

    /**
     * @param bundle a bundle made by asBundle(), or null
     * @return the status, or null for null
     */
    public static MediaItemStatus fromBundle(Bundle bundle) {
        return bundle != null ? new MediaItemStatus(bundle) : null;
    }

    @Override
    public String toString() {
        return "MediaItemStatus{state=" + getPlaybackState() + ", position=" + getContentPosition()
                + ", duration=" + getContentDuration() + "}";
    }

    /**
     * Builds a {@link MediaItemStatus}.
     */
    public static final class Builder {
        private final Bundle mBundle;

        /** @param playbackState one of the PLAYBACK_STATE_ values */
        public Builder(int playbackState) {
            mBundle = new Bundle();
            setTimestamp(SystemClock.elapsedRealtime());
            setPlaybackState(playbackState);
        }

        /** @param status the status to copy */
        public Builder(MediaItemStatus status) {
            mBundle = new Bundle(status.mBundle);
        }

        /** @return this builder */
        public Builder setTimestamp(long elapsedRealtimeTimestamp) {
            mBundle.putLong(KEY_TIMESTAMP, elapsedRealtimeTimestamp);
            return this;
        }

        /** @return this builder */
        public Builder setPlaybackState(int playbackState) {
            mBundle.putInt(KEY_PLAYBACK_STATE, playbackState);
            return this;
        }

        /** @return this builder */
        public Builder setContentPosition(long positionMilliseconds) {
            mBundle.putLong(KEY_CONTENT_POSITION, positionMilliseconds);
            return this;
        }

        /** @return this builder */
        public Builder setContentDuration(long durationMilliseconds) {
            mBundle.putLong(KEY_CONTENT_DURATION, durationMilliseconds);
            return this;
        }

        /** @return this builder */
        public Builder setExtras(Bundle extras) {
            mBundle.putBundle(KEY_EXTRAS, extras);
            return this;
        }

        /** @return the status */
        public MediaItemStatus build() {
            return new MediaItemStatus(mBundle);
        }
    }
}
