package com.sonyericsson.album.video.player.engine.states;

/**
 * State type 21: a content that cannot pause is being opened again and buffers. One instance is shared by all callers of createState().
 */
public class ResetedBufferingState extends BufferingStateBase {

    private static ResetedBufferingState sState;

    private ResetedBufferingState() {
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     *
     * @return the state
     */
    public static ResetedBufferingState createState() {
        if (sState == null) {
            sState = new ResetedBufferingState();
        }
        return sState;
    }

    @Override
    public int getStateType() {
        return State.RESETED_BUFFERING;
    }
}
