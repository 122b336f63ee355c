package com.sonyericsson.album.video.player.engine.states;

import com.sonyericsson.album.video.common.MediaCodes;
import com.sonyericsson.mediaproxy.player.IPlayer;

/**
 * State type 10: fast forwarding, while the player buffers. One instance is shared by all callers of createState().
 */
public class FastForwardBufferingState extends BufferingStateBase {

    private static FastForwardBufferingState sState;

    private FastForwardBufferingState() {
    }

    /**
     * Returns the shared instance, creating it on the first call only.
     *
     * @return the state
     */
    public static FastForwardBufferingState createState() {
        if (sState == null) {
            sState = new FastForwardBufferingState();
        }
        return sState;
    }

    @Override
    public int getStateType() {
        return State.FASTFORWARD_BUFFERING;
    }

    @Override
    public void stopBuffering(IEngineControl engine) {
        engine.createState(State.FASTFORWARDING);
    }

    @Override
    public void stopwinding(IEngineControl engine) {
        try {
            // Winding set mute and speed from its own arguments; the user's settings come back.
            engine.getMediaPlayer().setPlaySpeed(IPlayer.NORMAL_PLAY_SPEED);
            engine.getMediaPlayer().setMute(engine.isMute());
            // The player still buffers, so playing at normal speed goes on buffering.
            engine.createState(State.BUFFERING);
        } catch (IllegalStateException e) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }
}
