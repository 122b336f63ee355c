package com.sonyericsson.album.video.player.engine.states;

import com.sonyericsson.album.video.common.MediaCodes;
import com.sonyericsson.album.video.player.engine.TrackSelectionCallback;
import com.sonyericsson.mediaproxy.player.SelectedTrack;

/**
 * State type 22: the player is being prepared asynchronously. One instance is shared by all
 * callers of createState().
 */
public class PreparingState extends State {

    private static PreparingState sState;

    private PreparingState() {
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     *
     * @return the state
     */
    public static PreparingState createState() {
        if (sState == null) {
            sState = new PreparingState();
        }
        return sState;
    }

    @Override
    public int getStateType() {
        return State.PREPARING;
    }

    @Override
    public void onPrepared(IEngineControl engine, SelectedTrack[] tracks,
            TrackSelectionCallback playWhenReady) {
        InitializedState.notifyTrackSelected(engine, tracks, playWhenReady);
        engine.createState(State.PREPARED);
    }

    @Override
    public void stop(IEngineControl engine) {
        try {
            engine.getMediaPlayer().stop();
            engine.createState(State.STOPPED);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }
}
