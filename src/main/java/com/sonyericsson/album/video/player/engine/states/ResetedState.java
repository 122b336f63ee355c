package com.sonyericsson.album.video.player.engine.states;

/**
 * State type 18: the player was reset and waits, as in the idle state, for a data source. One
 * instance is shared by all callers of createState().
 */
public class ResetedState extends IdleState {

    private static ResetedState sState;

    private ResetedState() {
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     *
     * @return the state
     */
    public static ResetedState createState() {
        if (sState == null) {
            sState = new ResetedState();
        }
        return sState;
    }

    @Override
    public int getStateType() {
        return State.RESETED;
    }

    @Override
    public void reset(IEngineControl engine) {
        // Already reset.
    }
}
