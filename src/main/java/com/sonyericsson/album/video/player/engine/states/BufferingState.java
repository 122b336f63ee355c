package com.sonyericsson.album.video.player.engine.states;

/**
 * State type 9: playing, while the player buffers. One instance is shared by all callers of createState().
 */
public class BufferingState extends BufferingStateBase {

    private static BufferingState sState;

    private BufferingState() {
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     *
     * @return the state
     */
    public static BufferingState createState() {
        if (sState == null) {
            sState = new BufferingState();
        }
        return sState;
    }

    @Override
    public int getStateType() {
        return State.BUFFERING;
    }
}
