/*
 * Handles a paused engine whose player has been reset: play rebuilds playback from the engine's
 * last data source, while stop and pause make no player calls. Play checks DRM rights first, then
 * sets the source, prepares synchronously and starts, updating the engine state around the
 * blocking prepare. Each failure becomes an ERROR state with a code matching the exception or the
 * DRM result.
 */
package com.sonyericsson.album.video.player.engine.states;

import android.drm.DrmStore;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.DrmChecker;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.MediaCodes;
import com.sonyericsson.mediaproxy.player.IPlayer;

import java.io.IOException;

/**
 * Represents a RESETED_PAUSED state.
 */
public class ResetedPausedState extends State {

    /**
     * Created on the first createState call and then shared, since the state keeps nothing per
     * engine.
     */
    private static ResetedPausedState mState;

    private ResetedPausedState() {
    }

    public static final ResetedPausedState createState() {
        if (mState == null) {
            mState = new ResetedPausedState();
        }
        return mState;
    }

    @Override
    public void play(IEngineControl engine) {
        DataSource source = engine.getLastDataSource();
        // Without a remembered source there is nothing to reload, so the engine goes straight to
        // ERROR with ILLEGAL_STATE.
        if (source == null) {
            engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        } else {
            try {
                Uri uri = source.getUri();
                int drmErrorCode = DrmChecker.hasDrmRights(source.getContext(), uri);
                // Valid rights and rights not yet acquired both continue to playback. Expired
                // rights give LICENSE_EXPIRED and every other status gives LICENSE_INVALID, each
                // returning before the player is touched.
                switch (drmErrorCode) {
                    case DrmStore.RightsStatus.RIGHTS_VALID:
                    case DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED:
                        break;
                    case DrmStore.RightsStatus.RIGHTS_EXPIRED:
                        engine.createState(State.ERROR, MediaCodes.GeneralErrors.DRM,
                                MediaCodes.GeneralErrors.LICENSE_EXPIRED);
                        return;
                    default:
                        engine.createState(State.ERROR, MediaCodes.GeneralErrors.DRM,
                                MediaCodes.GeneralErrors.LICENSE_INVALID);
                        return;
                }
                engine.getMediaPlayer().setDataSource(source.getContext(), source.getUri());
                // RESETED_BUFFERING covers the blocking prepare() call, and BUFFERING is set only
                // once prepare() returns; play speed is set back to normal before start.
                engine.createState(State.RESETED_BUFFERING);
                engine.getMediaPlayer().prepare();
                engine.createState(State.BUFFERING);
                engine.getMediaPlayer().setPlaySpeed(IPlayer.NORMAL_PLAY_SPEED);
                engine.getMediaPlayer().start();
            } catch (IllegalArgumentException e) {
                engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_ARGUMENT);
            } catch (IllegalStateException e) {
                engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
            } catch (IOException e) {
                engine.createState(State.ERROR, 1, MediaCodes.StageFrightErrors.IO);
            } catch (SecurityException e) {
                engine.createState(State.ERROR, 1, MediaCodes.GeneralErrors.SECURITY);
            }
        }
    }

    @Override
    public void stop(IEngineControl engine) {
        // Only the engine state changes to RESETED; the player itself receives no call.
        engine.createState(State.RESETED);
    }

    @Override
    public void pause(IEngineControl engine) {
        // Intentionally empty.
    }

    @Override
    public int getStateType() {
        return State.RESETED_PAUSED;
    }

    @Override
    public void setDisplay(IEngineControl engine, SurfaceHolder surfaceholder) {
        try {
            engine.getMediaPlayer().setDisplay(surfaceholder);
        } catch (IllegalArgumentException e) {
            // The surface may already have been released; this is only logged.
            Logger.e("The surface has been released");
        }
    }

}
