package com.sonyericsson.album.video.player.engine.states;

/**
 * State type 8: the player is released and the engine holds none, so nothing reaches a player
 * any more. One instance is shared by all callers of createState().
 */
public class ReleasedState extends State {

    private static ReleasedState sState;

    private ReleasedState() {
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     *
     * @return the state
     */
    public static ReleasedState createState() {
        if (sState == null) {
            sState = new ReleasedState();
        }
        return sState;
    }

    @Override
    public int getStateType() {
        return State.RELEASED;
    }

    @Override
    public void release(IEngineControl engine) {
        // Already released.
    }

    @Override
    public void reset(IEngineControl engine) {
        // No player to reset.
    }

    @Override
    public int getAudioSessionId(IEngineControl engine) {
        return 0;
    }

    @Override
    public void setScreenOnWhilePlaying(IEngineControl engine, boolean screenOn) {
        // No player to keep the screen on.
    }
}
