// Stand-in for Google Play services cast (not served by any registry): the playback state of a receiver.
package com.google.android.gms.cast;

/**
 * The playback state of a receiver.
 */
public class MediaStatus {
    /** Unknown. */
    public static final int PLAYER_STATE_UNKNOWN = 0;
    /** Idle. */
    public static final int PLAYER_STATE_IDLE = 1;
    /** Playing. */
    public static final int PLAYER_STATE_PLAYING = 2;
    /** Paused. */
    public static final int PLAYER_STATE_PAUSED = 3;
    /** Buffering. */
    public static final int PLAYER_STATE_BUFFERING = 4;
    /** Not idle. */
    public static final int IDLE_REASON_NONE = 0;
    /** Played to the end. */
    public static final int IDLE_REASON_FINISHED = 1;
    /** Canceled. */
    public static final int IDLE_REASON_CANCELED = 2;
    /** Interrupted. */
    public static final int IDLE_REASON_INTERRUPTED = 3;
    /** Failed. */
    public static final int IDLE_REASON_ERROR = 4;

    private final int mPlayerState;
    private final int mIdleReason;

    /** @param playerState the state @param idleReason why the player is idle */
    public MediaStatus(int playerState, int idleReason) {
        mPlayerState = playerState;
        mIdleReason = idleReason;
    }

    /** @return one of the PLAYER_STATE_ values */
    public int getPlayerState() {
        return mPlayerState;
    }

    /** @return one of the IDLE_REASON_ values */
    public int getIdleReason() {
        return mIdleReason;
    }
}
