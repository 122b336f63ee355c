package com.sonyericsson.mediaproxy.playerservice;

/**
 * Defines possible player states.
 */
public class PlayerStates {

    /**
     * Player is released.
     */
    public static final int RELEASED = 0x2;

    /**
     * Player is idling.
     */
    public static final int IDLE = 0x1;

    /**
     * Player has stream open.
     */
    public static final int OPENED = 0x4;

    /**
     * Player is in error state.
     */
    public static final int ERROR = 0x3;

    /**
     * Player is playing.
     */
    public static final int PLAYING = 0x6;

    /**
     * Player is skipped.
     */
    public static final int SKIPPED = 0x5;

    /**
     * Player is paused.
     */
    public static final int PAUSED = 0x7;

    /**
     * The private constructor blocks instantiation. The values do not follow a lifecycle order
     * (IDLE 1, RELEASED 2, ERROR 3), so never compare states with < or >.
     */
    private PlayerStates() {
    }
}
