package com.sonyericsson.album.video.player.engine.states;

/**
 * State type 6: the player is stopped and has to be prepared again before it can play. One
 * instance is shared by all callers of createState().
 */
public class StoppedState extends InitializedState {

    private static StoppedState sState;

    private StoppedState() {
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     *
     * @return the state
     */
    public static StoppedState createState() {
        if (sState == null) {
            sState = new StoppedState();
        }
        return sState;
    }

    @Override
    public int getStateType() {
        return State.STOPPED;
    }
}
