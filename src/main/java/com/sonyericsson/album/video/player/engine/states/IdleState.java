/*
 * Handles engine calls before any data source is set: setDataSource checks DRM rights for the Uri,
 * hands the source to the player and moves to INITIALIZED, while a DRM rejection or a player
 * exception moves to ERROR with a matching code. The size, position, mute, stream-type and display
 * calls forward straight to the IPlayer from engineControl, and reset moves to RESETED without
 * touching the player. createState returns one shared instance, which keeps no per-playback
 * fields, so everything it acts on comes through engineControl.
 */
package com.sonyericsson.album.video.player.engine.states;

import android.drm.DrmStore;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.DrmChecker;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.MediaCodes;

import java.io.IOException;

public class IdleState extends State {

    protected IdleState() {
    }

    private static IdleState mState;

    /**
     * Generate the State object.
     *
     * @return the State object.
     */
    public static IdleState createState() {
        // Lazily creates the instance on the first call; every later call returns that same
        // object.
        if (mState == null) {
            mState = new IdleState();
        }
        return mState;
    }

    @Override
    public int getStateType() {
        return State.IDLE;
    }

    @Override
    public void setDataSource(
            IEngineControl engineControl, DataSource dataSource) {
        // A null source is ignored: no player call and no state change.
        if (dataSource == null) {
            return;
        }

        try {
            Uri uri = dataSource.getUri();
            // The DRM check runs inside the try, so any of the caught exceptions it throws is
            // mapped to ERROR just like a player failure.
            int drmResult = DrmChecker.hasDrmRights(dataSource.getContext(), uri);
            switch (drmResult) {
                // Valid rights and rights not yet acquired both let loading continue; expired
                // rights give LICENSE_EXPIRED and every other result gives LICENSE_INVALID, each
                // with DRM as the second argument and no player call.
                case DrmStore.RightsStatus.RIGHTS_VALID:
                case DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED:
                    break;
                case DrmStore.RightsStatus.RIGHTS_EXPIRED:
                    engineControl.createState(State.ERROR, MediaCodes.GeneralErrors.DRM,
                            MediaCodes.GeneralErrors.LICENSE_EXPIRED);
                    return;
                default:
                    engineControl.createState(State.ERROR, MediaCodes.GeneralErrors.DRM,
                            MediaCodes.GeneralErrors.LICENSE_INVALID);
                    return;
            }

            engineControl.getMediaPlayer().setDataSource(
                    dataSource.getContext(), dataSource.getUri());
            // INITIALIZED is requested only after setDataSource returns without throwing.
            engineControl.createState(State.INITIALIZED);
        } catch (IllegalArgumentException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_ARGUMENT);
        } catch (IllegalStateException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        } catch (IOException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.StageFrightErrors.IO);
        } catch (SecurityException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.SECURITY);
        } catch (UnsupportedOperationException ex) {
            // No dedicated error code is used for this case; Integer.MIN_VALUE is passed as the
            // code.
            engineControl.createState(State.ERROR, 1, Integer.MIN_VALUE);
        }
    }

    @Override
    public int getCurrentPosition(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getCurrentPosition();
    }

    @Override
    public int getVideoHeight(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getVideoHeight();
    }

    @Override
    public int getVideoWidth(IEngineControl engineControl) {
        return engineControl.getMediaPlayer().getVideoWidth();
    }

    @Override
    public void setMute(IEngineControl engineControl, boolean mute) {
        engineControl.getMediaPlayer().setMute(mute);
    }

    @Override
    public void setAudioStreamType(IEngineControl engineControl, int streamType) {
        engineControl.getMediaPlayer().setAudioStreamType(streamType);
    }

    @Override
    public void setDisplay(IEngineControl engineControl, SurfaceHolder sh) {
        try {
            engineControl.getMediaPlayer().setDisplay(sh);
        } catch (IllegalArgumentException ex) {
            Logger.e("The surface has been released");
        }
    }

    @Override
    public void setSubtitleDisplay(IEngineControl engineControl, SurfaceHolder surfaceHolder) {
        try {
            engineControl.getMediaPlayer().setSubtitleSurfaceHolder(surfaceHolder);
        } catch (IllegalStateException ex) {
            engineControl.createState(State.ERROR, 1, MediaCodes.GeneralErrors.ILLEGAL_STATE);
        }
    }

    @Override
    public void reset(IEngineControl engineControl) {
        // Only the state changes; the player's own reset is not called here.
        engineControl.createState(State.RESETED);
    }

}
