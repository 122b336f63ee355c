// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the status of a media session, kept in a Bundle.
package android.support.v7.media;

import android.os.Bundle;
import android.os.SystemClock;

/**
 * The status of a media session.
 */
public final class MediaSessionStatus {
    /** Active. */
    public static final int SESSION_STATE_ACTIVE = 0;
    /** Ended. */
    public static final int SESSION_STATE_ENDED = 1;
    /** No longer valid. */
    public static final int SESSION_STATE_INVALIDATED = 2;

    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_SESSION_STATE = "sessionState";
    private static final String KEY_QUEUE_PAUSED = "queuePaused";
    private static final String KEY_EXTRAS = "extras";

    private final Bundle mBundle;

    private MediaSessionStatus(Bundle bundle) {
        mBundle = bundle;
    }

    /** @return one of the SESSION_STATE_ values */
    public int getSessionState() {
        return mBundle.getInt(KEY_SESSION_STATE, SESSION_STATE_INVALIDATED);
    }

    /** @return true if the queue is paused */
    public boolean isQueuePaused() {
        return mBundle.getBoolean(KEY_QUEUE_PAUSED);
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
    public static MediaSessionStatus fromBundle(Bundle bundle) {
        return bundle != null ? new MediaSessionStatus(bundle) : null;
    }

    /**
     * Builds a {@link MediaSessionStatus}.
     */
    public static final class Builder {
        private final Bundle mBundle = new Bundle();

        /** @param sessionState one of the SESSION_STATE_ values */
        public Builder(int sessionState) {
            mBundle.putLong(KEY_TIMESTAMP, SystemClock.elapsedRealtime());
            mBundle.putInt(KEY_SESSION_STATE, sessionState);
        }

        /** @return this builder */
        public Builder setQueuePaused(boolean queuePaused) {
            mBundle.putBoolean(KEY_QUEUE_PAUSED, queuePaused);
            return this;
        }

        /** @return this builder */
        public Builder setExtras(Bundle extras) {
            mBundle.putBundle(KEY_EXTRAS, extras);
            return this;
        }

        /** @return the status */
        public MediaSessionStatus build() {
            return new MediaSessionStatus(mBundle);
        }
    }
}
