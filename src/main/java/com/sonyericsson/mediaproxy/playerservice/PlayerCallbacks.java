/*
 * Holds the string names and int codes for player callback messages: two actions, extra keys for
 * state, errors, buffering, track, position, pause reason, playlist position and player id, and
 * the values some of them carry. Each string is the shared package prefix joined with the
 * constant's own name, so no two keys or state values are equal. The int codes are plain values
 * that callers compare against, and the class only holds static constants.
 */
package com.sonyericsson.mediaproxy.playerservice;

/**
 * Action, extra and value constants for player callbacks.
 */
public class PlayerCallbacks {
    /**
     * Action for playback information.
     */
    public static final String ACTION_PLAYBACK_INFO = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.ACTION_PLAYBACK_INFO";

    /**
     * Action for player state changes.
     */
    public static final String ACTION_PLAYER_STATE = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.ACTION_PLAYER_STATE";

    /**
     * The STATE_* constants below are strings built the same way as the extra keys, so they can be
     * compared with equals() against a received state value.
     */
    public static final String EXTRA_STATE = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_STATE";

    /**
     * These string states are separate from the int codes in PlayerStates, and STATE_BUFFERING has
     * no int counterpart there, so mapping one set onto the other has to handle that case.
     */
    public static final String STATE_IDLE = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.STATE_IDLE";

    public static final String STATE_RELEASED = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.STATE_RELEASED";

    public static final String STATE_OPENED = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.STATE_OPENED";

    public static final String STATE_ERROR = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.STATE_ERROR";

    public static final String STATE_BUFFERING = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.STATE_BUFFERING";

    public static final String STATE_SKIPPED = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.STATE_SKIPPED";

    public static final String STATE_PLAYING = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.STATE_PLAYING";

    public static final String STATE_PAUSED = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.STATE_PAUSED";

    public static final String EXTRA_ERROR_PLAYING = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_ERROR_PLAYING";

    public static final String EXTRA_ERROR_CODE = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_ERROR_CODE";

    public static final String EXTRA_ERROR_MESSAGE = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_ERROR_MESSAGE";

    public static final String EXTRA_ERROR_TITLE = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_ERROR_TITLE";

    public static final String EXTRA_BUFFERING_PROGRESS = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_BUFFERING_PROGRESS";

    public static final String EXTRA_TRACK_URI = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_TRACK_URI";

    public static final String EXTRA_TRACK_COMPLETED = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_TRACK_COMPLETED";

    public static final String EXTRA_PLAYBACK_POSITION_CHANGED = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_PLAYBACK_POSITION_CHANGED";

    public static final String EXTRA_PAUSED_REASON = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_PAUSED_REASON";

    /**
     * PAUSED_REASON_GENERIC and ERROR_UNSUPPORTED are both 0, so an int code only has meaning
     * together with the extra key it was read from.
     */
    public static final int PAUSED_REASON_GENERIC = 0;

    public static final int PAUSED_REASON_PHONE_CALL = 1;

    public static final String EXTRA_PLAYLIST_POSITION = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION";

    public static final String EXTRA_PLAYER_ID = "com.sonyericsson.mediaproxy" +
            ".playerservice.playercallbacks.EXTRA_PLAYER_ID";

    /**
     * ERROR_UNSUPPORTED == "The media cannot be decoded or the associated performance profile is not supported".
     */
    public static final int ERROR_UNSUPPORTED = 0;

    /**
     * ERROR_FATAL == "Player Service cannot continue operation due to fatal failure".
     */
    public static final int ERROR_FATAL = 1;

    /** Buffering of the data stream starts. */
    public static final int BUFFERING_STARTED = -101;

    /** Buffering of the data stream completes. */
    public static final int BUFFERING_STOPPED = -102;

    /**
     * The private constructor keeps the class from being instantiated, since it only groups static
     * constants.
     */
    private PlayerCallbacks() {
    }
}
