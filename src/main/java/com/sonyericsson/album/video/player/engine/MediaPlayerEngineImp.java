/*
 * Drives a video player through a state machine: each public control call, such as prepare, play,
 * seekTo or fastforward, is handed to the current State object, which acts on the IPlayer from
 * getMediaPlayer and moves the engine on through createState or setState. The engine also listens
 * to the player's callbacks. It turns completion, error, info and auto start or pause events into
 * state changes and passes them to the registered listeners. The constructor takes a lock from a
 * static monitor, and optionally the bitmap decoder lock, before any player is built;
 * releaseMediaPlayer gives both back. A Handler polls the current position while playing or
 * winding, and seek bookkeeping makes position queries report the target of a seek that has not
 * finished.
 */
package com.sonyericsson.album.video.player.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.sonyericsson.album.util.logging.PerformanceInstance;
import com.sonyericsson.album.util.logging.PerformanceLog;
import com.sonyericsson.album.video.bitmapmanager.BitmapManager;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.VideoPerformanceReporter;
import com.sonyericsson.album.video.player.controller.VideoConfig;
import com.sonyericsson.album.video.player.engine.states.BufferingState;
import com.sonyericsson.album.video.player.engine.states.DataSource;
import com.sonyericsson.album.video.player.engine.states.ErrorState;
import com.sonyericsson.album.video.player.engine.states.FastForwardBufferingState;
import com.sonyericsson.album.video.player.engine.states.FastForwardingState;
import com.sonyericsson.album.video.player.engine.states.IEngineControl;
import com.sonyericsson.album.video.player.engine.states.IdleState;
import com.sonyericsson.album.video.player.engine.states.InitializationErrorState;
import com.sonyericsson.album.video.player.engine.states.InitializedState;
import com.sonyericsson.album.video.player.engine.states.PausedFastForwardingState;
import com.sonyericsson.album.video.player.engine.states.PausedRewindingState;
import com.sonyericsson.album.video.player.engine.states.PausedSeekingState;
import com.sonyericsson.album.video.player.engine.states.PausedState;
import com.sonyericsson.album.video.player.engine.states.PlaybackCompletedState;
import com.sonyericsson.album.video.player.engine.states.PlayingSeekingState;
import com.sonyericsson.album.video.player.engine.states.PlayingState;
import com.sonyericsson.album.video.player.engine.states.PreparedState;
import com.sonyericsson.album.video.player.engine.states.PreparingState;
import com.sonyericsson.album.video.player.engine.states.ReleasedState;
import com.sonyericsson.album.video.player.engine.states.ResetedBufferingState;
import com.sonyericsson.album.video.player.engine.states.ResetedPausedState;
import com.sonyericsson.album.video.player.engine.states.ResetedState;
import com.sonyericsson.album.video.player.engine.states.RewindBufferingState;
import com.sonyericsson.album.video.player.engine.states.RewindingState;
import com.sonyericsson.album.video.player.engine.states.SemcMetaData;
import com.sonyericsson.album.video.player.engine.states.State;
import com.sonyericsson.album.video.player.engine.states.StoppedState;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.common.Method;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a video player engine. This class
 * controls the state of the video player media player.
 */
public class MediaPlayerEngineImp implements IMediaPlayerEngine, IEngineControl,
        IPlayer.OnErrorListener, IPlayer.OnCompletionListener, IPlayer.OnVideoSizeChangedListener,
        IPlayer.OnSeekCompleteListener, IPlayer.OnInfoListener, IPlayer.OnAutoStartedListener,
        IPlayer.OnAutoPausedListener, IPlayer.OnBufferingUpdateListener,
        IPlayer.OnDurationChangedListener {
    // Message definitions
    private static final int MSG_NOTIFY_POSITION_REPEAT = 0;

    /**
     * Delay between repeated position notifications while playing or winding; at 16 ms this gives
     * about 62 updates per second.
     */
    private static final int DEFAULT_PROGRESS_REFRESH_INTERVAL = 16;

    /**
     * Built by the factory in the constructor; it stays null when the locks could not be taken,
     * and releaseMediaPlayer sets it back to null.
     */
    private IPlayer mMediaPlayer;
    private final VideoConfig mVideoConfig;
    private final PerformanceLog mPerformanceLog;
    /**
     * Stored only so state objects can read it through isPauseBeforeSeek.
     */
    private final boolean mIsPauseBeforeSeek;
    private final Uri mVideoUri;
    private final boolean mIsRemotePlayback;
    /**
     * Static, so every engine instance takes and releases the same monitor's lock.
     */
    private static final MediaPlayerMonitor sMediaPlayerMonitor = new MediaPlayerMonitor();
    /**
     * Id handed out by the monitor; it is replaced when acquireLock fails and the lock is
     * invalidated and taken again, and releaseMediaPlayer uses it to release.
     */
    private long mLockId;
    private Context mContext;

    /**
     * Current state that receives the control calls; after construction it changes only in
     * doStateChange.
     */
    private State mState;
    /**
     * True from seekTo until onSeekComplete; while it is set, new seeks are queued in
     * mDelayedSeekPos and getCurrentPosition answers with a seek target.
     */
    private boolean mIsSeeking;
    /**
     * Armed by createState when PREPARED follows PREPARING; the next seekTo clears it, and if that
     * seek is to 0 or earlier while still PREPARED, the seek is skipped.
     */
    private boolean mIsAfterPrepareAsync;
    private DataSource mLastDataSource;
    /**
     * Last duration sent to listeners; used to detect changes and, for remote playback once it is
     * positive, as the cached answer of getDuration.
     */
    private int mDuration = State.VALUE_UNSET;

    private final List<IMediaPlayerEngineListener> mListeners = new ArrayList<IMediaPlayerEngineListener>();
    /**
     * Created while the field is initialised, so it uses the Looper of the thread that builds the
     * engine.
     */
    private final RefreshHandler mRefreshHandler = new RefreshHandler();
    /**
     * Held between prepareAsync with tracks and the prepared callback, which consumes it once.
     */
    private TrackSelectionCallback mTrackSelectionCallback;

    /**
     * Makes onCompletion choose between PlaybackCompletedState and a rewind to 0 in PausedState.
     */
    private boolean mShouldFinishOnCompletion = true;
    /**
     * Target of the seek in flight, or -1 when there is none.
     */
    private int mSeekPos = -1;
    /**
     * Latest target requested while another seek was in flight; each new request overwrites it, so
     * only the last one is kept; -1 when none.
     */
    private int mDelayedSeekPos = -1;
    /**
     * Written in onInfo and read by isBufferingStarted, both under the engine's monitor.
     */
    private boolean mIsBufferingStarted = false;
    private int mProgressRefreshInterval = DEFAULT_PROGRESS_REFRESH_INTERVAL;

    /**
     * Keeps re-posting MSG_NOTIFY_POSITION_REPEAT to itself every mProgressRefreshInterval ms and
     * pushes the current position to listeners on each tick; doStateChange, seekTo and
     * onSeekComplete start and stop this loop.
     */
    private class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no listeners the message is not re-posted, so the loop ends; a listener added
            // later restarts it only through the setState call in addListener.
            if (mListeners.size() == 0) {
                return;
            }
            switch (msg.what) {
                case MSG_NOTIFY_POSITION_REPEAT:
                    // The next tick is queued before listeners are notified, and falling through
                    // means every message, whatever its what value, reports the position once.
                    sendMessageDelayed(
                            obtainMessage(MSG_NOTIFY_POSITION_REPEAT), mProgressRefreshInterval);
                    // no break here
                default:
                    notifyPositionChanged(getCurrentPosition());
            }
        }
    }

    /**
     * Collects the construction parameters: context, URI and config are required, the two flags
     * default to false, and the timed text path and listener default to null.
     */
    public static class Builder {

        private final Context mContext;
        private final Uri mVideoUri;
        private final VideoConfig mVideoConfig;
        private boolean mIsPauseBeforeSeek;
        private boolean mIsRemotePlayback;
        private String mTimedTextPath;
        private MediaPlayer.OnTimedTextListener mTimedTextListener;

        public Builder(Context context, Uri videoUri, VideoConfig config) {
            // Fails fast, so a built engine always has a context, a URI and a config.
            if (context == null || videoUri == null || config == null) {
                throw new IllegalArgumentException("No values can be null.");
            }
            mContext = context;
            mVideoUri = videoUri;
            mVideoConfig = config;
        }

        public Builder setIsRemotePlayback(boolean isRemotePlayback) {
            mIsRemotePlayback = isRemotePlayback;
            return this;
        }

        /**
         * Create the MediaPlayerEngine.
         * @return the MediaPlayerEngine.
         */
        public IMediaPlayerEngine build() {
            // Each call builds a new engine, whose constructor takes the shared monitor lock
            // before creating a player.
            return new MediaPlayerEngineImp(this);
        }

        /**
         * Both values are passed on unchanged to the media player factory in the engine
         * constructor.
         */
        public Builder setTimedTextParam(String timedTextPath,
                MediaPlayer.OnTimedTextListener listener) {
            mTimedTextPath = timedTextPath;
            mTimedTextListener = listener;
            return this;
        }

        public Builder setIsPauseBeforeSeek(boolean isPauseBeforeSeek) {
            mIsPauseBeforeSeek = isPauseBeforeSeek;
            return this;
        }
    }

    /**
     * Takes the locks first. Only when they are obtained is a player built, each player callback
     * routed to this engine and the state set to Idle. Otherwise the engine starts in
     * InitializationErrorState with no player and no context.
     */
    private MediaPlayerEngineImp(Builder builder) {
        mVideoConfig = builder.mVideoConfig;

        mPerformanceLog = PerformanceInstance.getLog(MediaPlayerEngineImp.class.getSimpleName());
        mIsPauseBeforeSeek = builder.mIsPauseBeforeSeek;
        mVideoUri = builder.mVideoUri;
        mIsRemotePlayback = builder.mIsRemotePlayback;
        mLockId = sMediaPlayerMonitor.getLockId();
        if (waitForMediaPlayerEngineAvailable(mVideoConfig.needToLockBitmapManager())) {
            mContext = builder.mContext;
            MediaPlayerFactory.Builder mediaPlayerBuilder
                = new MediaPlayerFactory.Builder(mContext, mVideoUri);
            mediaPlayerBuilder
                    .setRemotePlaybackParam(builder.mIsRemotePlayback)
                    .setTimedTextParam(builder.mTimedTextPath, builder.mTimedTextListener);
            MediaPlayerFactory mediaPlayerFactory = mediaPlayerBuilder.build();
            mMediaPlayer = mediaPlayerFactory.getMediaPlayer();
            Logger.i("Creating MediaPlayer: " + System.identityHashCode(mMediaPlayer));

            // Registering this engine for each listener type sends player events through the
            // handlers below; the prepared listener is passed with each prepareAsync call instead.
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnAutoStartedListener(this);
            mMediaPlayer.setOnAutoPausedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnDurationChangedListener(this);

            // Assigned directly rather than through setState, so no listener hears of it; a
            // listener added with withInit is told this state.
            mState = IdleState.createState();
        } else {
            mState = InitializationErrorState.createState();
        }
    }

    /**
     * Returns true once the monitor lock is held and, if asked, the decoder lock as well. A failed
     * monitor lock is not fatal: the lock is invalidated and taken again under a new id. If the
     * decoder lock fails, the monitor lock is released and false is returned.
     */
    private boolean waitForMediaPlayerEngineAvailable(boolean shouldLockBitmapDecoding) {
        if (!sMediaPlayerMonitor.acquireLock(mLockId)) { // Fail to acquire lock.
            Logger.e("Failed to acquire lock.");
            mLockId = sMediaPlayerMonitor.invalidateAndAcquireLock();
        }
        if (shouldLockBitmapDecoding) {
            boolean result = BitmapManager.getInstance().lockDecoder(30000L);
            if (!result) {
                Logger.e("Failed to acquire lock BitmapManager.");
                sMediaPlayerMonitor.releaseLock(mLockId);
                return false;
            }
        }
        return true;
    }

    @Override
    public void addListener(IMediaPlayerEngineListener listener) {
        addListener(listener, true);
    }

    /**
     * Listeners are kept in insertion order, duplicates included. With withInit the current state
     * is applied again, so every listener, not only the new one, receives onStateChanged, and the
     * position loop starts if playback is running.
     */
    @Override
    public void addListener(IMediaPlayerEngineListener listener, boolean withInit) {
        mListeners.add(listener);
        if (withInit) {// for sending the force update.
            setState(mState);
        }
    }

    @Override
    public void removeListener(IMediaPlayerEngineListener listener) {
        mListeners.remove(listener);
    }

    private boolean isPlaying() {
        return (mState.getStateType() == State.PLAYING);
    }

    @Override
    public void setFinishOnCompletion(boolean finish) {
        mShouldFinishOnCompletion = finish;
    }

    private boolean isPlayingOrWinding() {
        return isPlaying() || isWinding();
    }

    /**
     * Counts both active and paused winding; the winding buffering states are not included, so the
     * position loop stops while one of them is current.
     */
    private boolean isWinding() {
        boolean isWinding = false;
        switch (mState.getStateType()) {
            case State.FASTFORWARDING:
            case State.REWINDING:
            case State.PAUSEDFASTFORWARDING:
            case State.PAUSEDREWINDING:
                isWinding = true;
                break;
            default:
                break;
        }
        return isWinding;
    }

    /**
     * Used by state objects and callbacks; listeners receive a null bundle.
     */
    public void setState(State state) {
        setState(state, null);
    }

    /**
     * Synchronized on the engine, so two state changes never interleave; the same monitor guards
     * mIsBufferingStarted.
     */
    private synchronized void setState(State state, Bundle bundle) {
        doStateChange(state, bundle);
    }

    /**
     * Order matters: the duration is refreshed first so listeners hear a new duration before the
     * new state, then the state is announced, then the position loop is started or stopped.
     * Example: going from Paused to Playing with no seek in flight posts the first tick, and going
     * to Paused removes pending ticks.
     */
    private void doStateChange(State state, Bundle bundle) {
        mState = state;
        if (shouldGetDuration()) {
            int duration = mState.getDuration(this);
            if ((duration != State.VALUE_UNSET) && (duration != mDuration)) {
                //update mDuration
                mDuration = duration;
                notifyDurationChanged(mDuration);
            }
        }
        notifyStateChanged(mState.getStateType(), bundle);
        // While a seek is in flight the loop stays off; onSeekComplete restarts it.
        if (!mIsSeeking) {
            if (isPlayingOrWinding()) {
                if (!mRefreshHandler.hasMessages(MSG_NOTIFY_POSITION_REPEAT)) {
                    mRefreshHandler.sendEmptyMessage(MSG_NOTIFY_POSITION_REPEAT);
                }
            } else {
                mRefreshHandler.removeMessages(MSG_NOTIFY_POSITION_REPEAT);
            }
        } else {
            mRefreshHandler.removeMessages(MSG_NOTIFY_POSITION_REPEAT);
        }
    }

    /**
     * Local playback always asks the state; remote playback asks only until mDuration is positive,
     * then answers from the cache.
     */
    private boolean shouldGetDuration() {
        return !mIsRemotePlayback || (mDuration <= 0);
    }

    /**
     * Completion while winding counts as reaching an end: fast forward parks at the duration and
     * rewind at 0, both paused and with the configured mute setting applied again. Otherwise the
     * flag picks between the completed state, which gets the player's bundle, and a rewind to 0 in
     * PausedState.
     */
    @Override
    public void onCompletion(IPlayer player, Bundle bundle) {
        switch (getCurrentState()) {
            case State.FASTFORWARDING:
            case State.PAUSEDFASTFORWARDING: {
                seekTo(getDuration());
                setState(PausedState.createState());
                setMute(mVideoConfig.isMute());
                break;
            }
            case State.REWINDING:
            case State.PAUSEDREWINDING: {
                seekTo(0);
                setState(PausedState.createState());
                setMute(mVideoConfig.isMute());
                break;
            }
            default:
                if (mShouldFinishOnCompletion) {
                    setState(PlaybackCompletedState.createState(), bundle);
                } else {
                    seekTo(0);
                    setState(PausedState.createState());
                }
                break;
        }
    }

    /**
     * Listeners get the raw codes before the state switch, and ErrorState gets the URI of the last
     * data source, or null if none was set. Always returns true.
     */
    @Override
    public boolean onError(IPlayer mp, int what, int extra) {
        Logger.e("onError : what --> " + what + "  extra --> " + extra);

        notifyError(what, extra);

        final Uri uri = mLastDataSource == null ? null : mLastDataSource.getUri();
        setState(ErrorState.createState(uri, what, extra, this));
        return true;
    }

    @Override
    public void onVideoSizeChanged(IPlayer mp, int width, int height) {
        // A zero width or height is dropped, so listeners only get sizes with both sides non-zero.
        if (width == 0 || height == 0) {
            // no valid video
            return;
        }

        notifyVideoSizeChanged(width, height);
    }

    @Override
    public void onSeekComplete(IPlayer mp) {
        VideoPerformanceReporter.printElapsedTime(VideoPerformanceReporter.Trace.SEEK_COMPLETE);
        mIsSeeking = false;
        mSeekPos = -1;

        if (mDelayedSeekPos >= 0) {
            seekTo(mDelayedSeekPos);
        } else {
            notifyPositionChanged(getCurrentPosition());
            if (isPlayingOrWinding() &&
                    !mRefreshHandler.hasMessages(MSG_NOTIFY_POSITION_REPEAT)) {
                mRefreshHandler.sendEmptyMessage(MSG_NOTIFY_POSITION_REPEAT);
            }
        }
    }

    /**
     * Rendering and buffering events go to the current state, which decides any transition. The
     * flag is set before the state is told, so isBufferingStarted already reflects the event
     * during that call. Other codes are ignored, and true is always returned.
     */
    @Override
    public boolean onInfo(IPlayer mp, int what, int extra) {
        switch (what) {
            case IPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                mState.startVideoRendering(this);
                break;
            case IPlayer.MEDIA_INFO_BUFFERING_START: {
                synchronized (this) {
                    mIsBufferingStarted = true;
                }
                mState.startBuffering(this);
                break;
            }
            case IPlayer.MEDIA_INFO_BUFFERING_END: {
                synchronized (this) {
                    mIsBufferingStarted = false;
                }
                mState.stopBuffering(this);
                break;
            }
            default:
                // do nothing
                break;
        }
        return true;
    }

    /**
     * Play and pause started by the player bypass the state's play and pause handlers and set the
     * new state directly.
     */
    @Override
    public void onAutoStarted(IPlayer mp) {
        setState(PlayingState.createState());
    }

    @Override
    public void onAutoPaused(IPlayer mp) {
        setState(PausedState.createState());
    }

    /**
     * Same change check as doStateChange, so a repeated value notifies listeners only once.
     */
    @Override
    public void onDurationChanged(IPlayer mp, int duration) {
        if ((duration != State.VALUE_UNSET) && (duration != mDuration)) {
            mDuration = duration;
            notifyDurationChanged(mDuration);
        }
    }

    @Override
    public void onBufferingUpdate(IPlayer mp, int percent) {
        // The percentage is passed on unchanged.
        notifyPlayableRangeUpdated(percent);
    }

    @Override
    public int getAudioSessionId() {
        return mState.getAudioSessionId(this);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mState.setScreenOnWhilePlaying(this, screenOn);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mState.setWakeMode(this, context, mode);
    }

    @Override
    public void setAuxEffectSendLevel(float level) {
        mState.setAuxEffectSendLevel(this, level);
    }

    /**
     * Like most control calls below, this does nothing itself; the current state decides whether
     * the call is valid and which state follows.
     */
    @Override
    public void prepare() {
        mState.prepare(this);
    }

    @Override
    public void prepare(SelectedTrack selectedVideoTrack, SelectedTrack selectedSubtitle, TrackSelectionCallback trackSelectionCallback) {
        mState.prepare(this, selectedVideoTrack, selectedSubtitle, trackSelectionCallback);
    }

    @Override
    public void prepareAndSeek(SelectedTrack selectedVideoTrack, SelectedTrack selectedSubtitleTrack, int seekPos, TrackSelectionCallback trackSelectionCallback) {
        mState.prepareAndSeek(this, seekPos, selectedVideoTrack, selectedSubtitleTrack, trackSelectionCallback);
    }

    @Override
    public void prepareAsync() {
        mState.prepareAsync(this, mOnPreparedListener);
    }

    @Override
    public void prepareAsync(SelectedTrack selectedVideoTrack, SelectedTrack selectedSubtitle, TrackSelectionCallback trackSelectionCallback) {
        // Kept until the prepared listener passes it to the state and clears it; reset and release
        // also clear it.
        mTrackSelectionCallback = trackSelectionCallback;
        mState.prepareAsync(this, selectedVideoTrack, selectedSubtitle, mOnPreparedListener);
    }

    /**
     * Runs onPrepared on whatever state is current when the player finishes preparing, then drops
     * the stored callback so it is used at most once.
     */
    private final IPlayer.OnPreparedListener mOnPreparedListener = new IPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IPlayer mp, SelectedTrack[] selectedTracks) {
            mState.onPrepared(MediaPlayerEngineImp.this, selectedTracks, mTrackSelectionCallback);
            mTrackSelectionCallback = null;
        }
    };

    /**
     * While a seek is in flight, the new target only replaces the queued one. A seek to 0 or
     * earlier right after an asynchronous prepare is dropped once. Otherwise the target is
     * recorded for getCurrentPosition, the loop stops and the state performs the seek. Example:
     * after PREPARING to PREPARED, seekTo(0) returns at once, and a second seekTo(0) goes through.
     */
    @Override
    public void seekTo(int msec) {
        if (mIsSeeking) {
            mDelayedSeekPos = msec;
            return;
        } else if (mIsAfterPrepareAsync && mState.getStateType() == State.PREPARED
                && msec <= 0) {
            mIsAfterPrepareAsync = false;
            return;
        }
        // Any seek that goes ahead also clears the after-prepare flag and any queued target.
        mIsAfterPrepareAsync = false;
        mDelayedSeekPos = -1;
        mSeekPos = msec;
        mIsSeeking = true;
        mRefreshHandler.removeMessages(MSG_NOTIFY_POSITION_REPEAT);
        mState.seekTo(this, msec);
    }

    @Override
    public void play() {
        mState.play(this);
    }

    @Override
    public void stop() {
        mState.stop(this);
    }

    @Override
    public void pause() {
        mState.pause(this);
    }

    /**
     * The state releases first, while listeners and context are still in place; listeners are then
     * dropped, so later callbacks notify nobody.
     */
    @Override
    public void release() {
        mState.release(this);
        mListeners.clear();
        mContext = null;
        mIsSeeking = false;
        mDelayedSeekPos = -1;
        mDuration = State.VALUE_UNSET;
        mTrackSelectionCallback = null;
    }

    /**
     * Unlike release, keeps the listeners and the context.
     */
    @Override
    public void reset() {
        mState.reset(this);
        mIsSeeking = false;
        mDelayedSeekPos = -1;
        mDuration = State.VALUE_UNSET;
        mTrackSelectionCallback = null;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        // Stored before delegation, so error states built later report this URI even if the
        // current state rejects the source.
        mLastDataSource = dataSource;
        mState.setDataSource(this, dataSource);
    }

    @Override
    public void attachAuxEffect(int effectId) {
        mState.attachAuxEffect(this, effectId);
    }

    /**
     * During a seek, returns the queued target if there is one, else the target in flight.
     * Example: seeking to 1000 with 5000 queued returns 5000.
     */
    @Override
    public int getCurrentPosition() {
        if (mIsSeeking) {
            return mDelayedSeekPos == -1 ? mSeekPos : mDelayedSeekPos;
        }
        return mState.getCurrentPosition(this);
    }

    @Override
    public int getDuration() {
        // For remote playback with a positive cached duration, the state is not asked.
        return shouldGetDuration() ? mState.getDuration(this) : mDuration;
    }

    @Override
    public TrackInfo[] getTrackInfo() {
        return mState.getTrackInfo(this);
    }

    @Override
    public void selectTrack(int index) {
        mState.selectTrack(this, index);
    }

    @Override
    public void deselectTrack(int index) {
        mState.deselectTrack(this, index);
    }

    @Override
    public int getVideoHeight() {
        return mState.getVideoHeight(this);
    }

    @Override
    public int getVideoWidth() {
        return mState.getVideoWidth(this);
    }

    @Override
    public void setAudioSessionId(int sessionId) {
        mState.setAudioSessionId(this, sessionId);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        mState.setAudioStreamType(this, streamtype);
    }

    @Override
    public void setMute(boolean isMute) {
        mState.setMute(this, isMute);
    }

    @Override
    public int getCurrentState() {
       // Read straight from the state object, not through a state handler.
       return mState.getStateType();
    }

    @Override
    public SemcMetaData getMetaData() {
        return mState.getMetaData(this);
    }

    /**
     * Drops the player reference and returns the locks taken in the constructor; the decoder is
     * unlocked only when the config asks for it, as in the constructor.
     */
    @Override
    public void releaseMediaPlayer() {
        Logger.i("Releasing MediaPlayer: " + System.identityHashCode(mMediaPlayer));
        mMediaPlayer = null;
        sMediaPlayerMonitor.releaseLock(mLockId);
        if (mVideoConfig.needToLockBitmapManager()) {
            BitmapManager.getInstance().unlockDecoder();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mState.setDisplay(this, sh);
    }

    @Override
    public void fastforward(float baseSpeed, boolean forceResetSeeking, boolean needPauseAfterSeek) {
        mState.fastforward(this, baseSpeed, forceResetSeeking, needPauseAfterSeek);
    }

    @Override
    public void rewind(float baseSpeed, boolean forceResetSeeking, boolean needPauseAfterSeek) {
        mState.rewind(this, baseSpeed, forceResetSeeking, needPauseAfterSeek);
    }

    @Override
    public void stopwinding() {
        mState.stopwinding(this);
    }

    @Override
    public Bundle getStateBundle() {
        return mState.getBundle();
    }

    @Override
    public void setSubtitleDisplay(SurfaceHolder sh) {
        mState.setSubtitleDisplay(this, sh);
    }

    @Override
    public void startSeek() {
        mState.startSeek(this);
    }

    @Override
    public void stopSeek() {
        mState.stopSeek(this);
    }

    @Override
    public void setVideoScalingMode(int mode) {
        // A RuntimeException from the state is logged and not passed on to the caller.
        try {
            mState.setVideoScalingMode(this, mode);
        } catch (RuntimeException e) {
            Logger.e("setVideoScalingMode failed " + e.getMessage());
        }
    }

    /**
     * Maps a state code to a new state object and applies it; extra1 and extra2 are used only for
     * ERROR, as its codes. An unknown code throws IllegalArgumentException.
     */
    @Override
    public void createState(final int stateType, final int extra1, final int extra2) {
        switch (stateType) {
            case State.IDLE:
                setState(IdleState.createState());
                break;
            case State.INITIALIZED:
                setState(InitializedState.createState());
                break;
            case State.PREPARED:
                // Must be computed before setState replaces mState: only a step from PREPARING to
                // PREPARED arms the skip of the first seek to zero.
                mIsAfterPrepareAsync = mState.getStateType() == State.PREPARING;
                setState(PreparedState.createState());
                break;
            case State.PLAYING:
                setState(PlayingState.createState());
                break;
            case State.PAUSED:
                setState(PausedState.createState());
                break;
            case State.PLAYBACK_COMPLETED:
                setState(PlaybackCompletedState.createState());
                break;
            case State.STOPPED:
                setState(StoppedState.createState());
                break;
            case State.ERROR:
                final Uri uri = mLastDataSource == null ? null : mLastDataSource.getUri();
                setState(ErrorState.createState(uri, extra1, extra2, this));
                break;
            case State.RELEASED:
                setState(ReleasedState.createState());
                break;
            case State.BUFFERING:
                setState(BufferingState.createState());
                break;
            case State.FASTFORWARD_BUFFERING:
                setState(FastForwardBufferingState.createState());
                break;
            case State.REWIND_BUFFERING:
                setState(RewindBufferingState.createState());
                break;
            case State.FASTFORWARDING:
                setState(FastForwardingState.createState());
                break;
            case State.REWINDING:
                setState(RewindingState.createState());
                break;
            case State.PAUSEDFASTFORWARDING:
                setState(PausedFastForwardingState.createState());
                break;
            case State.PAUSEDREWINDING:
                setState(PausedRewindingState.createState());
                break;
            case State.PAUSEDSEEKING:
                setState(PausedSeekingState.createState());
                break;
            case State.PLAYINGSEEKING:
                setState(PlayingSeekingState.createState());
                break;
            case State.RESETED:
                setState(ResetedState.createState());
                break;
            case State.RESETED_BUFFERING:
                setState(ResetedBufferingState.createState());
                break;
            case State.RESETED_PAUSED:
                setState(ResetedPausedState.createState());
                break;
            case State.PREPARING:
                setState(PreparingState.createState());
                break;
            default:
                throw new IllegalArgumentException("No corresponding state for [" + stateType + "]");
        }
    }

    @Override
    public void createState(final int stateType) {
        // Both extras are VALUE_UNSET, which only ERROR would read.
        createState(stateType, State.VALUE_UNSET, State.VALUE_UNSET);
    }

    @Override
    public IPlayer getMediaPlayer() {
        // Null when construction failed to get the locks, or after releaseMediaPlayer.
        return mMediaPlayer;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public synchronized boolean isBufferingStarted() {
        return mIsBufferingStarted;
    }

    @Override
    public boolean isMute() {
        return mVideoConfig.isMute();
    }

    @Override
    public DataSource getLastDataSource() {
        return mLastDataSource;
    }

    /**
     * A running loop is restarted so the new interval applies from the next tick, and the restart
     * sends a position update at once; a stopped loop is not started.
     */
    @Override
    public void setProgressRefreshInterval(int intervalMs) {
        mProgressRefreshInterval = intervalMs;

        if (mRefreshHandler.hasMessages(MSG_NOTIFY_POSITION_REPEAT)) {
            mRefreshHandler.removeMessages(MSG_NOTIFY_POSITION_REPEAT);
            mRefreshHandler.sendEmptyMessage(MSG_NOTIFY_POSITION_REPEAT);
        }
    }

    @Override
    public boolean isPauseBeforeSeek() {
        return mIsPauseBeforeSeek;
    }

    /**
     * Unlike onError, listeners get no onError call here. The URI is put in the bundle under
     * content_uri only when a bundle is given, and the bundle goes to ErrorState.
     */
    @Override
    public void setError(int what, int extra, Bundle extraInfo) {
        final Uri uri = mLastDataSource == null ? null : mLastDataSource.getUri();
        if (extraInfo != null) {
            extraInfo.putParcelable("content_uri", uri);
        }
        setState(ErrorState.createState(what, extra, extraInfo, this));
    }

    /**
     * Notify state changed to all listeners.
     */
    private void notifyStateChanged(int stateType, Bundle extraInfo) {
        // Listeners are called on the calling thread, in the order they were added.
        for (IMediaPlayerEngineListener listener : mListeners) {
            listener.onStateChanged(stateType, extraInfo);
        }
    }

    private void notifyVideoSizeChanged(int width, int height) {
        for (IMediaPlayerEngineListener listener : mListeners) {
            listener.onVideoSizeChanged(width, height);
        }
    }

    private void notifyDurationChanged(int duration) {
        for (IMediaPlayerEngineListener listener : mListeners) {
            listener.onDurationChanged(duration);
        }
    }

    private void notifyPositionChanged(int msec) {
        for (IMediaPlayerEngineListener listener : mListeners) {
            listener.onPositionChanged(msec);
        }
    }

    private void notifyPlayableRangeUpdated(int percent) {
        for (IMediaPlayerEngineListener listener : mListeners) {
            listener.onPlayableRangeUpdated(percent);
        }
    }


    private void notifyInfo(int what, int extra) {
        for (IMediaPlayerEngineListener listener : mListeners) {
            listener.onInfo(what, extra);
        }
    }

    private void notifyError(int what, int extra) {
        for (IMediaPlayerEngineListener listener : mListeners) {
            listener.onError(what, extra);
        }
    }

    /**
     * Seek to the input position
     * and notify listeners of it.
     * @param msec Seek position.
     */
    @Override
    public void flash(int msec) {
        // Listeners get msec at once, whether the seek starts now or is only queued behind one in
        // flight.
        seekTo(msec);
        notifyPositionChanged(msec);
    }

    @Override
    public boolean isMethodSupported(Method method) {
        // Asks the player directly instead of going through the current state.
        return getMediaPlayer().isMethodSupported(method);
    }
}
