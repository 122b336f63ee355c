package com.sonyericsson.album.video.player.engine.states;

/**
 * State type 19: the engine could not get the locks it needs and created no player, so nothing
 * reaches a player. One instance is shared by all callers of createState().
 */
public class InitializationErrorState extends State {

    private static InitializationErrorState sState;

    private InitializationErrorState() {
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     *
     * @return the state
     */
    public static InitializationErrorState createState() {
        if (sState == null) {
            sState = new InitializationErrorState();
        }
        return sState;
    }

    @Override
    public int getStateType() {
        return State.INITIALIZATION_ERROR;
    }

    @Override
    public void release(IEngineControl engine) {
        // The locks were given back when the player could not be created.
        engine.createState(State.RELEASED);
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
