package com.sonyericsson.album.video.player.engine;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.view.SurfaceHolder;

import com.sonyericsson.album.playon.PlayOnControllerInterface;
import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.mediaproxy.player.ErrorDetail;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.common.Method;
import com.sonyericsson.mediaproxy.player.common.PlayerNotifier;

import java.io.IOException;

/**
 * Binds {@link IPlayer} to PlayOn backed playback.
 *
 */
public class CastPlayer implements IPlayer {

    private static final boolean DEBUG = false;
    private static final long START_TIMEOUT = 30000L;
    private final Context mContext;
    private final PlayerNotifier mPlayerNotifier;
    private final PlayOnManagerInterface mPlayOnManager;
    private final PlayOnControllerInterface mPlayOnController;
    /**
     * Waits up to 30 s for state 2 after the content is opened.
     */
    private final StateSynchronizer mPlayingStateSynchronizer =
            new StateSynchronizer(PlayOnControllerInterface.STATE_PLAYING, START_TIMEOUT);
    /**
     * A timeout of 0 selects StateSynchronizer.DEFAULT_TIMEOUT, 10 s.
     */
    private final StateSynchronizer mPauseStateSynchronizer =
            new StateSynchronizer(PlayOnControllerInterface.STATE_PAUSED, 0L);
    /**
     * Last state reported by the controller. It starts at 1, so the first report of any other
     * state is handled.
     */
    private int mState = PlayOnControllerInterface.STATE_IDLE;
    private boolean mOpened;
    private Uri mContentUri;
    private int mPlaybackPosition;
    private int mCurrentPosition;
    private SurfaceHolder mSurfaceHolder;
    private boolean mScreenOnWhilePlaying;
    private boolean mKeepScreenOnEnabled;
    private ErrorDetail mErrorDetail;

    /**
     * Creates a cast player instance.
     *
     * @param context The current context.
     */
    public CastPlayer(Context context) {
        mOpened = false;
        mPlaybackPosition = 0;
        mCurrentPosition = 0;
        mContext = context;
        // The application context must implement PlayOnManagerFactoryInterface, or this cast
        // throws ClassCastException.
        mPlayOnManager = ((PlayOnManagerFactoryInterface) context.getApplicationContext())
                .getPlayOnManager();
        mPlayOnController = mPlayOnManager.getController();
        // With no controller, every playback call below does nothing and isPlaying returns false.
        if (mPlayOnController != null) {
            // The listener field is already set here, because instance field initializers run
            // before the constructor body.
            mPlayOnController.registerListener(mPlayOnControllerListener);
        }
        mPlayerNotifier = new PlayerNotifier(this);
    }

    /**
     * Starts or resumes playback. If the content has not been opened yet, it is opened at the
     * stored playback position and this call waits until playback has started.
     *
     */
    @Override
    @WorkerThread
    public void start() {
        // Takes effect only when setScreenOnWhilePlaying(true) was called and a display holder is
        // set.
        setKeepScreenOnEnabled(true);
        // The first start after setDataSource or a stop opens the content at the position stored
        // by seekTo or prepareAndSeek. The position is then cleared, so a later open begins at 0.
        if (!mOpened) {
            // set data source and start
            if (mPlayOnController != null) {
                mPlayingStateSynchronizer.arm();
                mPlayOnController.open(mContentUri, null /* metadata */, mPlaybackPosition, true);
                // Marked opened before waiting, so a seekTo or pause issued during the wait goes
                // to the controller.
                mOpened = true;
                mPlaybackPosition = 0;
                // Blocks the caller for up to 30 s. False means either a timeout or a controller
                // error.
                if (!mPlayingStateSynchronizer.waitForArmed()
                        && !mPlayingStateSynchronizer.mFailed
                        && !Thread.currentThread().isInterrupted()) {
                    mPlayerNotifier.notifyError(IPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE);
                }
            }
        } else {
            if (mPlayOnController != null) {
                mPlayOnController.start();
            }
        }
    }

    /**
     * Seeks to specified time position. If the content is not opened yet, the position is
     * stored and used when playback starts.
     *
     * @param msec the offset in milliseconds from the start to seek to
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (!mOpened) {
            // Not opened yet, so the position is only stored for the next open, and seek
            // completion is reported at once.
            mPlaybackPosition = msec;
            mPlayerNotifier.notifySeekComplete();
        } else {
            if (mPlayOnController != null) {
                mPlayOnController.seekTo(msec);
            }
        }
    }

    /**
     * Pauses playback. Call start() to resume.
     */
    @Override
    public void pause() throws IllegalStateException {
        if (mOpened) {
            if (mPlayOnController != null) {
                mPauseStateSynchronizer.arm();
                mPlayOnController.pause();
                // Waits up to 10 s for the paused state. The result is ignored, so pause returns
                // even if the controller never confirms.
                mPauseStateSynchronizer.waitForArmed();
            }
        }
    }

    /**
     * Makes sure that any resources allocated by this object have been released.
     * It is safe to call this method multiple times.
     *
     */
    @Override
    public void release() {
        // Only the listener is removed and the controller reference is kept, so later calls still
        // reach it but no state changes come back.
        if (mPlayOnController != null) {
            mPlayOnController.unregisterListener(mPlayOnControllerListener);
        }
        setKeepScreenOnEnabled(false);
        mOpened = false;
        mContentUri = null;
        mPlaybackPosition = 0;
        mErrorDetail = null;
        mCurrentPosition = 0;
    }

    // Player default implementations

    /**
     * Default implementation.
     *
     * @see IPlayer#prepare(SelectedTrack, SelectedTrack)
     */
    @Override
    public SelectedTrack[] prepare(SelectedTrack preferredAudioTrack,
            SelectedTrack preferredSubtitleTrack) throws IOException, IllegalStateException {
        return new SelectedTrack[0];
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#prepareAsync(SelectedTrack, SelectedTrack)
     */
    @Override
    public void prepareAsync(SelectedTrack preferredAudioTrack,
            SelectedTrack preferredSubtitleTrack) throws IOException, IllegalStateException {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#stop()
     */
    @Override
    public void stop() throws IllegalStateException {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#reset()
     */
    @Override
    public void reset() {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#prepare()
     */
    @Override
    public void prepare() throws IOException, IllegalStateException {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#prepareAsync()
     */
    @Override
    public void prepareAsync() throws IOException, IllegalStateException {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#setVideoScalingMode(int)
     */
    @Override
    public void setVideoScalingMode(int mode) throws IllegalStateException,
            IllegalArgumentException {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#setAudioStreamType(int)
     */
    @Override
    public void setAudioStreamType(int streamType) {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#setPlaySpeed(float)
     */
    @Override
    public void setPlaySpeed(float playSpeed) throws IllegalStateException {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#selectTrack(int)
     */
    @Override
    public void selectTrack(int index) throws IllegalStateException {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#getVideoWidth()
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#getVideoHeight()
     */
    @Override
    public int getVideoHeight() {
        return 0;
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#getMetadata(boolean, boolean)
     */
    @Override
    public Object getMetadata(boolean update_only, boolean apply_filter) {
        return null;
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#setSubtitleSurfaceHolder(SurfaceHolder)
     */
    @Override
    public void setSubtitleSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#getTrackInfo()
     */
    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        return new TrackInfo[0];
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#deselectTrack(int)
     */
    @Override
    public void deselectTrack(int index) throws IllegalStateException {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#setMute(boolean)
     */
    @Override
    public void setMute(boolean mute) {
    }

    /**
     * Default implementation.
     *
     * @see IPlayer#getAudioSessionId()
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Sets the content to play and resets the playback state.
     *
     * @see IPlayer#setDataSource(Context, Uri)
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        // A new source always needs reopening, so any stored position and earlier error are
        // dropped.
        mOpened = false;
        mContentUri = uri;
        mPlaybackPosition = 0;
        mErrorDetail = null;
    }

    /**
     * Returns the duration of the file.
     *
     * @return the duration in milliseconds.
     */
    @Override
    public int getDuration() {
        int duration = 0;
        if (mOpened) {
            if (mPlayOnController != null) {
                try {
                    // Returns 0 when not opened, when there is no controller, or when the
                    // controller throws.
                    duration = mPlayOnController.getDuration();
                } catch (IllegalStateException e) {
                    Logger.w("getDuration failed: " + e.getMessage());
                }
            }
        }
        return duration;
    }

    /**
     * Gets the current playback position.
     *
     * @return current position in milliseconds.
     */
    @Override
    public int getCurrentPosition() {
        if (mOpened) {
            if (mPlayOnController != null) {
                try {
                    // On failure or when not opened, the last fetched position is returned;
                    // release resets it to 0.
                    mCurrentPosition = mPlayOnController.getCurrentPosition();
                } catch (IllegalStateException e) {
                    Logger.w("getCurrentPosition failed: " + e.getMessage());
                }
            }
        }
        return mCurrentPosition;
    }


    /**
     * Checks whether the Player is currently playing.
     *
     * @return true if currently playing, false otherwise.
     */
    @Override
    public boolean isPlaying() {
        if (mPlayOnController != null) {
            return mPlayOnController.isPlaying();
        }
        return false;
    }

    /**
     * Specifies if the screen should stay on during playback.
     *
     * @param screenOn Supply true to keep the screen on, false to allow it to turn off.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mScreenOnWhilePlaying = screenOn;
        updateSurfaceScreenOn();
    }

    /**
     * @see IPlayer#setDisplay(SurfaceHolder)
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        // Clears the flag on the old holder so it no longer keeps the screen on once replaced.
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(false);
        }
        mSurfaceHolder = sh;
        updateSurfaceScreenOn();
    }

    /**
     * If the error event was triggered, this method will return more detailed information
     * regarding the cause of the error.
     *
     * @return the detailed information about the error
     */
    @Override
    public ErrorDetail getErrorDetail() {
        return mErrorDetail;
    }

    /**
     * Check if Player method is supported.
     *
     * @param method  The {@link Method} to check.
     * @return true if supported, false if not.
     */
    @Override
    public boolean isMethodSupported(Method method) {
        switch (method) {
            case Start:
            case SeekTo:
            case Pause:
            case Release:
            case Reset:
            case Prepare:
            case SetDataSource:
            case GetDuration:
            case GetCurrentPosition:
            case IsPlaying:
            case GetMetadata:
            case GetErrorDetail:
                return true;
            default:
                return false;
        }
    }

    /**
     * Sets listener for when playback is completed.
     *
     * @param listener The listener interface for completion.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mPlayerNotifier.setOnCompletionListener(listener);
    }

    /**
     * Sets listener for buffering updates.
     *
     * @param listener The listener interface for buffering updates.
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mPlayerNotifier.setOnBufferingUpdateListener(listener);
    }

    /**
     * Sets listener for info events.
     *
     * @param listener The listener interface for info events.
     */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mPlayerNotifier.setOnInfoListener(listener);
    }

    /**
     * Sets listener for when seek operations have been completed.
     *
     * @param listener The listener interface for seek complete actions.
     */
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mPlayerNotifier.setOnSeekCompleteListener(listener);
    }

    /**
     * Sets listener for changed video sizes.
     *
     * @param listener The listener interface for changed video sizes.
     */
    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mPlayerNotifier.setOnVideoSizeChangedListener(listener);
    }

    /**
     * Sets listener for playback errors.
     *
     * @param listener The listener interface for playback errors.
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mPlayerNotifier.setOnErrorListener(listener);
    }

    /**
     * Sets listener for when preparation has been completed.
     *
     * @param listener The listener interface for when preparation has been completed.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mPlayerNotifier.setOnPreparedListener(listener);
    }

    /**
     * Sets listener for playback automatically started.
     *
     * @param listener The listener interface for playback automatically started.
     */
    @Override
    public void setOnAutoStartedListener(OnAutoStartedListener listener) {
        mPlayerNotifier.setOnAutoStartedListener(listener);
    }

    /**
     * Sets listener for playback automatically paused.
     *
     * @param listener The listener interface for playback automatically paused.
     */
    @Override
    public void setOnAutoPausedListener(OnAutoPausedListener listener) {
        mPlayerNotifier.setOnAutoPausedListener(listener);
    }

    /**
     * Sets listener for when the duration is changed.
     *
     * @param listener The listener interface for a duration change.
     */
    @Override
    public void setOnDurationChangedListener(OnDurationChangedListener listener) {
        mPlayerNotifier.setOnDurationChangedListener(listener);
    }

    /**
     * Stores the position to start playback from when the content is opened.
     *
     * @see IPlayer#prepare(SelectedTrack, SelectedTrack)
     */
    @Override
    public SelectedTrack[] prepareAndSeek(SelectedTrack preferredAudioTrack,
                                       SelectedTrack preferredSubtitleTrack,
                                       int             position)
            throws IOException, IllegalStateException {
        mPlaybackPosition = position;
        // Only stores the position; start opens the content there.
        return new SelectedTrack[0];
    }

    private void setErrorDetail(final ErrorDetail errorDetail) {
        mErrorDetail = errorDetail;
    }

    private void setKeepScreenOnEnabled(boolean enable) {
        mKeepScreenOnEnabled = enable;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            // The screen stays on only when the caller asked for it and start has enabled it;
            // release turns it off.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mKeepScreenOnEnabled);
        }
    }

    /**
     * Lets a caller wait until the controller reports a given state or an error.
     */
    private class StateSynchronizer {
        private static final long DEFAULT_TIMEOUT = 10000L;
        private final int mState;
        private final long mTimeout;
        private boolean mSuccess;
        private boolean mWaiting;
        private boolean mFailed;

        private StateSynchronizer(final int state, final long timeout) {
            mState = state;
            // Non-positive timeouts select the 10 s default, so 0 does not mean "wait forever" as
            // it would for Object.wait(0).
            mTimeout = timeout > 0L ? timeout : DEFAULT_TIMEOUT;
        }

        /**
         * Starts accepting notifications, so one that arrives before waitForArmed counts.
         */
        private synchronized void arm() {
            mSuccess = false;
            mFailed = false;
            mWaiting = true;
        }

        /**
         * Waits for a notification accepted since arm, returning at once if one already came. A
         * single wait with no loop means any early wakeup also returns false.
         */
        private synchronized boolean waitForArmed() {
            if (mWaiting) {
                try {
                    wait(mTimeout);
                } catch (InterruptedException ie) {
                    Logger.w("interrupted: " + ie.getMessage());
                    Thread.currentThread().interrupt();
                }
            }
            mWaiting = false;
            return mSuccess;
        }

        /**
         * Overloads Object.notify. The plain notify() inside wakes the waiter, which is legal
         * because this method holds the monitor.
         */
        private synchronized void notify(final int state) {
            if (mWaiting && mState == state) {
                mSuccess = true;
                notify();
                mWaiting = false;
            }
        }

        /**
         * Wakes the waiter with false, so an error ends the wait before its timeout.
         */
        private synchronized void error() {
            if (mWaiting) {
                mSuccess = false;
                mFailed = true;
                notify();
                mWaiting = false;
            }
        }
    }

    private PlayOnControllerInterface.Listener mPlayOnControllerListener =
            new PlayOnControllerInterface.Listener() {

        @Override
        public void onStateChange(final int newState, final Bundle bundle) {
            // Repeated reports of the same state are ignored, so waiters and listeners see each
            // transition once.
            if (mState == newState) {
                return;
            }

            // Waiters are released before the notifier callbacks run.
            mPlayingStateSynchronizer.notify(newState);
            mPauseStateSynchronizer.notify(newState);

            if (newState == PlayOnControllerInterface.STATE_PLAYING) {
                mPlayerNotifier.notifyStarted();
            } else if (newState == PlayOnControllerInterface.STATE_PAUSED) {
                mPlayerNotifier.notifyPaused();
            } else if (newState == PlayOnControllerInterface.STATE_FINISHED) {
                // A stop ends the session. With mOpened false, seekTo(0) only resets the stored
                // position, so the next start reopens from the beginning.
                mOpened = false;
                seekTo(0);
                if (bundle != null) {
                    Bundle info = new Bundle();
                    // Forwards repeat_playable, treating it as true when the bundle lacks it.
                    info.putBoolean("repeat_playable", bundle.getBoolean(
                            "repeat_playable", true));
                    mPlayerNotifier.notifyCompletion(info);
                } else {
                    mPlayerNotifier.notifyCompletion();
                }
            }
            mState = newState;
        }

        @Override
        public void onSeekComplete() {
            mPlayerNotifier.notifySeekComplete();
        }

        @Override
        public void onError(int what, String exStr, String message) {
            // Code 100 is reported as a pause, not an error, and does not end a pending wait.
            if (what == 100) {
                mPlayerNotifier.notifyPaused();
            } else {
                mPlayerNotifier.notifyError(IPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE);
                mPauseStateSynchronizer.error();
                mPlayingStateSynchronizer.error();
                setErrorDetail(new ErrorDetail(exStr, message));
            }
        }

        @Override
        public void onDurationChanged(int duration) {
            mPlayerNotifier.notifyDurationChanged(duration);
        }

        @Override
        public void onHandleOpened(Uri uri) {
            // The controller opened some other URI, so this content is reported as paused.
            if (mContentUri != null && !mContentUri.equals(uri)) {
                mPlayerNotifier.notifyPaused();
            }
        }
    };
}
