/*
 * Forwards IVideoPlayerController calls to an inner controller that can be set, swapped or cleared
 * at any time. When no controller is set, each forwarding method logs a warning and either does
 * nothing or returns a default of false, 0 or null. A RemoteException from the inner controller is
 * logged and mapped to the same default, so these methods never pass it on. The display methods
 * that take an id replace -1 with this wrapper's hash code before forwarding. Params collects the
 * playlist seed, service and video surface holder needed to create a controller, and reports when
 * all three are present.
 */
package com.sonyericsson.album.video.player;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.controller.VideoConfig;
import com.sonyericsson.album.video.player.service.IVideoPlayerController;
import com.sonyericsson.album.video.player.service.IVideoPlayerService;
import com.sonyericsson.album.video.player.service.SurfaceHolderWrapper;
import com.sonyericsson.album.video.player.service.VideoPlayerControllerListener;

/**
 * Wraps IVideoPlayerController to separate the implementation and interface.
 * While no IVideoPlayerController is set, calls are ignored and
 * default values are returned.
 */
public class VideoPlayerControllerWrapper implements IVideoPlayerController {
    /**
     * Null until setVideoPlayerController is called, and it may be set back to null. Every
     * forwarding method checks it on each call rather than caching it.
     */
    private IVideoPlayerController mController;
    /**
     * Values for setVideoScalingMode, equal to MediaPlayer's scale-to-fit and
     * scale-to-fit-with-cropping modes.
     */
    public static final int SCALING_MODE_TO_FIT = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    public static final int SCALING_MODE_TO_FIT_WITH_CROP =
            MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;

    /**
     * Swapping controllers does not move listeners or displays from the old controller to the new
     * one. Passing null returns the wrapper to its log-and-default mode.
     */
    public void setVideoPlayerController(IVideoPlayerController controller) {
        mController = controller;
    }

    @Override
    public boolean isPlayOnAudioFocus() {
        // This is the pattern for the boolean getters: false both when no controller is set and
        // when the remote call fails, so false can also mean unknown.
        if (mController != null) {
            try {
                return mController.isPlayOnAudioFocus();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return false;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return false;
    }

    @Override
    public void play() {
        // Commands follow one pattern. Each is forwarded once with no retry, and a failure is only
        // logged, so the caller cannot tell whether it took effect.
        if (mController != null) {
            try {
                mController.play();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void pause() {
        if (mController != null) {
            try {
                mController.pause();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void nextTrack() {
        if (mController != null) {
            try {
                mController.nextTrack();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void prevTrack() {
        if (mController != null) {
            try {
                mController.prevTrack();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void setPlaylistPosition(int pos, SurfaceHolderWrapper surfaceWrapper) {
        // The position and surface are forwarded unchecked, so any range rule for pos is enforced
        // by the controller, not here.
        if (mController != null) {
            try {
                mController.setPlaylistPosition(pos, surfaceWrapper);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void stopWinding() {
        if (mController != null) {
            try {
                mController.stopWinding();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void togglePlayPause() {
        if (mController != null) {
            try {
                mController.togglePlayPause();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void setProgressRefreshInterval(int milliseconds) {
        if (mController != null) {
            try {
                mController.setProgressRefreshInterval(milliseconds);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public boolean isPlaying() {
        if (mController != null) {
            try {
                return mController.isPlaying();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return false;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return false;
    }

    @Override
    public boolean isBuffering() {
        if (mController != null) {
            try {
                return mController.isBuffering();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return false;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return false;
    }

    @Override
    public void startSeek() {
        if (mController != null) {
            try {
                mController.startSeek();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void stopSeek() {
        if (mController != null) {
            try {
                mController.stopSeek();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void seekTo(int milliseconds) {
        if (mController != null) {
            try {
                mController.seekTo(milliseconds);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void setSubtitleDisplay(SurfaceHolderWrapper holder) {
        if (mController != null) {
            try {
                mController.setSubtitleDisplay(holder);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void setClosedCaptionDisplay(SurfaceHolderWrapper holder) {
        if (mController != null) {
            try {
                mController.setClosedCaptionDisplay(holder);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void selectStreamAndReset(int trackType, int streamIndex) {
        if (mController != null) {
            try {
                mController.selectStreamAndReset(trackType, streamIndex);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void requestStreamMetadata() {
        if (mController != null) {
            try {
                mController.requestStreamMetadata();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void addListener(VideoPlayerControllerListener listener) {
        if (mController != null) {
            try {
                mController.addListener(listener);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void removeListener(VideoPlayerControllerListener listener) {
        if (mController != null) {
            try {
                mController.removeListener(listener);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public VideoMetadata getVideoMetadata() {
        if (mController != null) {
            try {
                return mController.getVideoMetadata();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return null;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return null;
    }

    @Override
    public void removeVideoDisplay(int id) {
        // -1 means no id was given, so this wrapper's own hash code is used
        if (id == -1) {
            // hashCode is fixed for the lifetime of this object, so a display set with -1 is
            // matched by a later removeVideoDisplay(-1) on the same wrapper.
            id = hashCode();
        }
        if (mController != null) {
            try {
                mController.removeVideoDisplay(id);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void setVideoDisplay(int id, SurfaceHolderWrapper surfaceHolder) {
        // -1 means no id was given, so this wrapper's own hash code is used
        if (id == -1) {
            id = hashCode();
        }
        if (mController != null) {
            try {
                mController.setVideoDisplay(id, surfaceHolder);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void enableClosedCaption(boolean enable) {
        if (mController != null) {
            try {
                mController.enableClosedCaption(enable);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public int getDuration() {
        if (mController != null) {
            try {
                return mController.getDuration();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return 0;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return 0;
    }

    @Override
    public boolean hasSubtitle() {
        if (mController != null) {
            try {
                return mController.hasSubtitle();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return false;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return false;
    }

    @Override
    public boolean hasClosedCaption() {
        if (mController != null) {
            try {
                return mController.hasClosedCaption();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return false;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return false;
    }

    @Override
    public int getAudioSessionId() {
        if (mController != null) {
            try {
                return mController.getAudioSessionId();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return 0;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return 0;
    }

    @Override
    public void setMute(boolean mute) {
        if (mController != null) {
            try {
                mController.setMute(mute);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void setVideoScalingMode(int videoScalingMode) {
        if (mController != null) {
            try {
                mController.setVideoScalingMode(videoScalingMode);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public PlaylistSeed getPlaylistSeed() {
        if (mController != null) {
            try {
                return mController.getPlaylistSeed();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return null;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return null;
    }

    @Override
    public float getPlaySpeed() {
        if (mController != null) {
            try {
                return mController.getPlaySpeed();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return 0;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return 0;
    }

    /**
     * Lets callers check first, since the forwarding methods silently fall back to defaults.
     */
    public boolean isVideoPlayerControllerAvailable() {
        return mController != null;
    }

    @Override
    public IBinder asBinder() {
        // not implemented
        return null;
    }

    @Override
    public void requestVideoSize() {
        if (mController != null) {
            try {
                mController.requestVideoSize();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void getCurrentPosition() {
        if (mController != null) {
            try {
                mController.getCurrentPosition();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void flashForward(int milliseconds) {
        if (mController != null) {
            try {
                mController.flashForward(milliseconds);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public void flashRewind(int milliseconds) {
        if (mController != null) {
            try {
                mController.flashRewind(milliseconds);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public VideoConfig getVideoConfig() {
        if (mController != null) {
            try {
                return mController.getVideoConfig();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return null;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return null;
    }

    @Override
    public void setSubtitleVisibility(boolean visible) {
        if (mController != null) {
            try {
                mController.setSubtitleVisibility(visible);
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
            }
        } else {
            Logger.w("Ignore since IVideoPlayerController sets null");
        }
    }

    @Override
    public Intent getNowPlayingIntent() throws RemoteException {
        if (mController != null) {
            try {
                return mController.getNowPlayingIntent();
            } catch (RemoteException e) {
                Logger.w("Caught RemoteException!");
                return null;
            }
        }
        Logger.w("Ignore since IVideoPlayerController sets null");
        return null;
    }

    /**
     * A class that holds parameters for creating mController.
     */
    public static class Params {
        private PlaylistSeed mPlaylistSeed;
        private IVideoPlayerService mPlayerService;
        private SurfaceHolder mSurfaceHolder;

        /**
         * Set a PlaylistSeed.
         *
         * @param playlistSeed the PlaylistSeed to set.
         */
        public void setPlaylistSeed(PlaylistSeed playlistSeed) {
            // Null is accepted, and it makes isReadyToCreate false again.
            mPlaylistSeed = playlistSeed;
        }

        /**
         * Sets a player service interface that is used
         * for creating the VideoPlayerController.
         *
         * @param service the player service interface to set.
         */
        public void setPlayerServiceInterface(IVideoPlayerService service) {
            mPlayerService = service;
        }

        /**
         * Set a SurfaceHolder for output video.
         *
         * @param surfaceHolder A SurfaceHolder object for output video.
         */
        public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        /**
         * Gets playlist seed that is used when creating the VideoPlayerController.
         *
         * @return the playlist seed.
         */
        public PlaylistSeed getPlaylistSeed() {
            return mPlaylistSeed;
        }

        /**
         * Gets player service interface.
         *
         * @return the player service interface.
         */
        public IVideoPlayerService getPlayerServiceInterface() {
            return mPlayerService;
        }

        /**
         * Gets SurfaceHolder for output video.
         *
         * @return SurfaceHolder for output video.
         */
        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }

        /**
         * Check if we have enough information for
         * creating new instance of VideoPlayerController.
         *
         * @return true if we can create a new instance of VideoPlayerController.
         */
        public boolean isReadyToCreate() {
            // Example: with the seed and service set but no surface holder, this returns false;
            // setting the holder makes it true.
            return mPlaylistSeed != null && mPlayerService != null && mSurfaceHolder != null;
        }
    }
}
