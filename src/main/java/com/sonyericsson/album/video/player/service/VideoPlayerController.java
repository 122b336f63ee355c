/*
 * Exposes a video player to binder clients and routes each request to a player that runs on its
 * own background thread. Most client calls return at once when the controller is released;
 * otherwise they wrap the request as a task and hand it, with the player handler and audio focus
 * controller, to the shared task handler. The player reports back through a handler on the main
 * looper. That handler caches state such as duration, size, playing flag and metadata, then passes
 * each event to the registered listeners. Audio focus changes, the becoming-noisy broadcast, a
 * music-service pause command and local media-button broadcasts drive the player directly by
 * message. init must run before anything else. release queues a shutdown, and the actual teardown
 * of the thread and handlers happens later, when the released event reaches the main thread.
 */
package com.sonyericsson.album.video.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Config;
import com.sonyericsson.album.video.common.DeviceProperty;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.MAPIWrapper;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.PlaylistSeedParams;
import com.sonyericsson.album.video.player.controller.AudioFocusController;
import com.sonyericsson.album.video.player.controller.AudioFocusController.SetResult;
import com.sonyericsson.album.video.player.controller.MediaButtonControl;
import com.sonyericsson.album.video.player.controller.MediaButtonEventReceiver;
import com.sonyericsson.album.video.player.controller.MediaPlayerHandler;
import com.sonyericsson.album.video.player.controller.SetDisplaySafeCaller;
import com.sonyericsson.album.video.player.controller.VideoConfig;
import com.sonyericsson.album.video.player.engine.states.State;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.AddListenerTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.AddListenerTask.AddListenerCallback;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.EnableClosedCaptionTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.FlashForwardTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.FlashRewindTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.GetCurrentPositionTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.MediaPlaybackControlActionTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.NextTrackTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.PauseTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.PlayTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.PrevTrackTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.RemoveListenerTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.RequestStreamMetadataTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.RequestVideoSizeTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.SeekToTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.SelectStreamAndResetTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.SetClosedCaptionDisplayTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.SetMuteTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.SetPlaylistPositionTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.SetProgressRefreshIntervalTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.SetScalingTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.SetSubtitleDisplayTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.SetSubtitleVisibilityTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.SetVideoDisplayTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.StartSeekTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.StopSeekTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.StopWindingTask;
import com.sonyericsson.album.video.player.service.PlayerServiceTask.TogglePlayPauseTask;

/**
 * Contains all of player controllers.<br>
 */
public class VideoPlayerController extends IVideoPlayerController.Stub {

    /**
     * The broadcast action and extra that ServiceCommandBroadcastReceiver matches: it pauses only
     * when the action equals SERVICECMD and the "command" extra equals "pause".
     */
    private static final String CMDNAME = "command";
    private static final String CMDPAUSE = "pause";
    private static final String SERVICECMD = "com.android.music.musicservicecommand";
    /**
     * Shared counter across all instances that supplies each controller's id; the constructor
     * resets it to 0 once it wraps negative.
     */
    private static int mSequenceId = 0;
    /**
     * How long a released rewind or fast-forward key waits before winding is stopped; a new
     * key-down inside this window cancels the stop.
     */
    private static final int KEY_REPEAT_MAX_TIME = ViewConfiguration.getKeyRepeatTimeout();

    private final int mPlayerControllerId;
    /**
     * Receives every queued client request as a task; set once in the constructor and never null.
     */
    private final VideoPlayerServiceTaskHandler mTaskHandler;
    /**
     * Reset to Config.NORMAL_PLAY_SPEED on play, toggle, stop-winding and play-key requests, and
     * on pause, finish and error events; getPlaySpeed returns it as is.
     */
    private float mPlaySpeed;
    /**
     * Built in init and bound to the "PlayerHandler" thread's looper; set to null once the
     * released event has been handled on the main thread.
     */
    private MediaPlayerHandler mPlayerHandler;
    /**
     * Runs on the main looper, so cached-state updates and listener callbacks happen on the main
     * thread.
     */
    private MainThreadHandler mMainThreadHandler;
    /**
     * Enabled in init, disabled in release, and set to null after the released event, which is why
     * notifyEvent checks it for null.
     */
    private VideoPlayerControllerListenerNotifier mNotifier =
            new VideoPlayerControllerListenerNotifier();
    private AudioManager mAudioManager;
    private AudioFocusController mAudioFocusController;
    private Context mContext;
    private Toast mToast;
    private Capability mCapability;
    private MediaButtonControl mMediaButtonControl;
    private Intent mIntent;
    /**
     * Volatile because binder threads read these flags while the main thread writes them.
     */
    private volatile boolean mIsOnCreatedNotified;
    /**
     * Last mute state applied by setStreamMute, so the system stream is touched only when the
     * requested state differs.
     */
    private volatile boolean mIsStreamMute;
    /**
     * Set when focus is lost transiently during playback, or when focus is granted late; an
     * AUDIOFOCUS_GAIN reads and consumes it to resume playback.
     */
    private boolean mPlayOnAudioFocus;
    /**
     * Starts true so every guarded call is ignored until init finishes; init clears it as its last
     * step and release sets it again.
     */
    private boolean mIsReleased = true;
    private VideoConfig mVideoConfig;
    private PlaylistSeed mPlaylistSeed;
    private MediaButtonEventReceiverHolder mMediaButtonEventReceiverHolder;
    private TelephonyManager mTelephonyManager;
    private ServiceCommandBroadcastReceiver mServiceCommandBroadcastReceiver;
    private AudioPauseBroadcastReceiver mAudioPauseBroadcastReceiver;
    /**
     * These fields cache values from player events (ready, duration change, size change), so the
     * getters answer without querying the player thread.
     */
    private int mDuration;
    private int mWidth;
    private int mHeight;
    private boolean mHasSubtitle;
    private boolean mHasClosedCaption;
    private int mAudioSessionId;
    private VideoMetadata mVideoMetadata;
    /**
     * Last playable-range percentage reported by the player; -1 means none is known. It is reset
     * on playback finish and teardown and replayed to each newly added listener.
     */
    private int mPlayableRangePercent = -1;
    /**
     * Id of the client that currently owns the video surface; -1 means no owner.
     */
    private int mClientId = -1;
    private volatile boolean mIsPlaying;

    /**
     * Time in ms to wait for a delayed focus grant before giving up, pausing and showing an error
     * toast.
     */
    private static final int AUDIO_FOCUS_DELAY_TIMEOUT = 3000; // in ms.
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * this controller.
     */
    private final Handler mAudioFocusDelayTimeoutHandler = new Handler();
    /**
     * Fires only if AUDIOFOCUS_GAIN did not arrive within the timeout, because the gain branch
     * removes it first.
     */
    private final Runnable mAudioFocusDelayTimeoutRunnable =
            new Runnable() {
                @Override
                public void run() {
                    // After release the player handler may already be null, so the pause is
                    // skipped.
                    if (isReleased()) {
                        return;
                    }
                    // Pause
                    mPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PAUSE);
                    showAudioErrorToast();
                }
            };

    /**
     * Maps system focus changes onto the player. A transient loss pauses and may resume later,
     * gain resumes when requested, and a permanent loss pauses without resuming.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        // Transient loss, such as a short interruption, pauses but remembers
                        // whether to resume on regain.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            pause(true);
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // The pending timeout is cancelled first so it cannot pause the
                            // playback that this gain is about to resume.
                            mAudioFocusDelayTimeoutHandler
                                    .removeCallbacks(mAudioFocusDelayTimeoutRunnable);

                            if (mPlayOnAudioFocus) {
                                // The focus controller answers in one of three ways. SET_OK
                                // resumes playback now, SET_FAILED shows the error toast, and
                                // SET_DELAYED keeps the resume pending and restarts the 3000 ms
                                // timer.
                                SetResult result = mAudioFocusController.setPlaying(true);
                                if (result == SetResult.SET_OK) {
                                    // The playing flag is set before the play message so isPlaying
                                    // reports true right away rather than after the started event.
                                    setIsPlaying(true);
                                    // Resume playback
                                    mPlayerHandler.sendEmptyMessage(
                                            MediaPlayerHandler.MSG_ACTION_PLAY);
                                    // Cleared so a later gain does not restart playback the user
                                    // has since paused.
                                    mPlayOnAudioFocus = false;
                                } else if (result == SetResult.SET_FAILED) {
                                    showAudioErrorToast();
                                } else if (result == SetResult.SET_DELAYED) {
                                    setPlayOnAudioFocus(true);
                                    startAudioFocusDelayTimeout();
                                }
                            }
                            // The media-button receiver dropped on focus loss is registered again;
                            // the holder is null when receivers are disabled by config or after
                            // release.
                            if (mMediaButtonEventReceiverHolder != null) {
                                mMediaButtonEventReceiverHolder
                                        .registerMediaButtonEventReceiver();
                            }
                            break;
                        // Permanent loss pauses and never resumes automatically.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            pause(false);
                            break;
                        default:
                            break;
                    }
                }

                // Records whether playback should resume on regain, then pauses and stops taking
                // media buttons. For example, a transient loss while playing gives true && true,
                // so playback resumes later; a permanent loss, or any loss while paused, gives
                // false.
                private void pause(final boolean resumeOnFocus) {
                    boolean isPlaying = false;
                    try {
                        // isPlaying returns the cached flag, or false after release; if it throws,
                        // the local stays false and no resume is scheduled.
                        isPlaying = isPlaying();
                    } catch (RemoteException e) {
                        Logger.e("failed to execute isPlaying()!! " + e.getMessage());
                    }
                    mPlayOnAudioFocus =
                            isPlaying && resumeOnFocus;
                    // Pause
                    mPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PAUSE);

                    // Media buttons stop reaching this controller while it lacks focus.
                    if (mMediaButtonEventReceiverHolder != null) {
                        mMediaButtonEventReceiverHolder.unregisterMediaButtonEventReceiver();
                    }
                }
            };

    @Override
    public boolean isPlayOnAudioFocus() {
        // Reports the pending resume-on-focus flag without checking the released state.
        return mPlayOnAudioFocus;
    }

    /* package */void setPlayOnAudioFocus(boolean isPlayOnAudioFocus) {
        // Ignored after release so a late focus callback cannot arm a resume.
        if (isReleased()) {
            return;
        }
        mPlayOnAudioFocus = isPlayOnAudioFocus;
    }

    /* package */void startAudioFocusDelayTimeout() {
        // After release the timeout is not armed, so its runnable never runs against a torn-down
        // player.
        if (isReleased()) {
            return;
        }
        // Any pending timeout is removed before posting, so at most one is queued and each call
        // restarts the full 3000 ms window.
        mAudioFocusDelayTimeoutHandler.removeCallbacks(mAudioFocusDelayTimeoutRunnable);
        mAudioFocusDelayTimeoutHandler.postDelayed(mAudioFocusDelayTimeoutRunnable,
                AUDIO_FOCUS_DELAY_TIMEOUT);
    }

    /* package */VideoPlayerController(final VideoPlayerServiceTaskHandler handler) {
        // The task handler is the only constructor argument and is required, because every client
        // request is routed through it.
        if (handler == null) {
            throw new IllegalArgumentException("Parameters should not be null.");
        }
        mTaskHandler = handler;
        // Takes the next id and advances the counter. When the counter holds Integer.MAX_VALUE,
        // this controller gets that id, the increment wraps to Integer.MIN_VALUE, and the check
        // below resets it to 0.
        mPlayerControllerId = mSequenceId++;
        if (mSequenceId < 0) {
            mSequenceId = 0;
        }
    }

    /* package */int getPlayerControllerId() {
        return mPlayerControllerId;
    }

    /* package */boolean isReleased() {
        return mIsReleased;
    }

    /* package */int getWidth() {
        return mWidth;
    }

    /* package */int getHeight() {
        return mHeight;
    }

    /* package */boolean isOnCreatedNotified() {
        return mIsOnCreatedNotified;
    }

    /* package */void notifyOnCreated(final VideoPlayerControllerListener listener) {
        // The listener is added straight to the notifier rather than through a task, and the
        // created notification is marked as done.
        if (isReleased() || listener == null) {
            return;
        }
        mNotifier.addListener(listener);
        mIsOnCreatedNotified = true;
    }

    /* package */Capability getCapability() {
        return mCapability;
    }

    /**
     * Inits all of the video player controllers.
     *
     * @param context The context.
     * @param playlistSeed The seed of the playlist.
     * @param config The initial configuration of the service.
     * @param listener The listener which receives callbacks.
     * @param isPlayback This value indicates whether it is playback. If it is streaming, value is
     *            false.
     * @param needsToPauseBeforeSeek Whether the player needs to be paused before seek.
     * @param callback The media button control.
     * @param setDisplayCaller The setDisplayCaller
     * @param capability The service capability.
     * @param playbackController The interface to execute playback control.
     * @throws IllegalArgumentException the parameters not allowed to be null.
     */
    /* package */void init(final Context context, final PlaylistSeed playlistSeed,
            final VideoConfig config, final VideoPlayerControllerListener listener,
            final boolean isPlayback, final boolean needsToPauseBeforeSeek,
            final MediaButtonControl callback, final SetDisplaySafeCaller setDisplayCaller,
            final Capability capability,
            final MediaPlaybackController playbackController, final Intent intent) {
        // listener and setDisplayCaller are not checked here; a null listener is passed straight
        // to the notifier.
        if (context == null || playlistSeed == null || config == null
                || callback == null || capability == null || playbackController == null
                || intent == null) {
            throw new IllegalArgumentException("All of parameters not allowed to be null.");
        }

        mContext = context;
        // The notifier is enabled before the first listener is added and stays enabled until
        // release.
        mNotifier.setEnable(true);
        mNotifier.addListener(listener);
        mVideoConfig = config;
        mCapability = capability;
        mMediaButtonControl = callback;
        mIntent = intent;

        // A private copy is kept so later changes by the caller do not affect it; the builder
        // below receives the caller's original seed.
        mPlaylistSeed = playlistSeed.copy();
        mPlaySpeed = Config.NORMAL_PLAY_SPEED;

        // Dedicated thread for the player; its looper is quit and joined when the released event
        // is handled.
        final HandlerThread playerThread = new HandlerThread("PlayerHandler");
        playerThread.start();
        // Player events are posted to the main looper so listener callbacks and cached-field
        // writes happen on the main thread.
        mMainThreadHandler = new MainThreadHandler(context.getMainLooper());
        MediaPlayerHandler.Builder builder = new MediaPlayerHandler.Builder(
                context, setDisplayCaller,
                config, playerThread.getLooper(), mMainThreadHandler, playlistSeed, mCapability,
                intent);
        // A non-playback (streaming) session is marked as remote playback.
        builder.setIsRemotePlayback(!isPlayback);
        builder.setIsPauseBeforeSeek(needsToPauseBeforeSeek);

        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The focus controller is given this class's focus listener, and its mute state is taken
        // from the initial config.
        mAudioFocusController = new AudioFocusController(mAudioManager, mAudioFocusChangeListener);
        mAudioFocusController.setMute(config.isMute());
        mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // The player is built and immediately asked to create its media player, so creation is the
        // first message on the player thread.
        mPlayerHandler = builder.build();
        // Initialize the player
        mPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_CREATE_MEDIA_PLAYER);

        // Receivers are registered only when the config asks for them; release checks the same
        // config call before unregistering.
        if (mVideoConfig.registerReceivers()) {
            mMediaButtonEventReceiverHolder = new MediaButtonEventReceiverHolder(mContext,
                    mAudioManager, playbackController, new InternalMediaButtonReceiver());

            mAudioPauseBroadcastReceiver = new AudioPauseBroadcastReceiver();
            // Registered on the application context; release unregisters on the same context,
            // which the pairing requires.
            mContext.getApplicationContext().registerReceiver(mAudioPauseBroadcastReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

            mServiceCommandBroadcastReceiver = new ServiceCommandBroadcastReceiver();
            mContext.getApplicationContext().registerReceiver(mServiceCommandBroadcastReceiver,
                    new IntentFilter(SERVICECMD));

            // Media buttons are registered last, once the holder exists; the holder skips repeat
            // registrations.
            mMediaButtonEventReceiverHolder.registerMediaButtonEventReceiver();
        }
        // Cleared only after every field is set, so guarded calls never see a half-initialised
        // controller.
        mIsReleased = false;
    }

    /**
     * Releases itself.
     */
    /* package */void release() {
        // Cancels any visible audio error toast before the context is dropped.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        // Mirrors init: it unregisters only what init registered, and relies on
        // registerReceivers() returning the same value as it did then.
        if (mVideoConfig.registerReceivers()) {
            if (mMediaButtonEventReceiverHolder != null) {
                mMediaButtonEventReceiverHolder.unregisterMediaButtonEventReceiver();
                mMediaButtonEventReceiverHolder = null;
            }

            if (mServiceCommandBroadcastReceiver != null) {
                mContext.getApplicationContext().unregisterReceiver(mServiceCommandBroadcastReceiver);
                mServiceCommandBroadcastReceiver = null;
            }

            if (mAudioPauseBroadcastReceiver != null) {
                mContext.getApplicationContext().unregisterReceiver(mAudioPauseBroadcastReceiver);
                mAudioPauseBroadcastReceiver = null;
            }
        }

        // Once the context and telephony manager are null, showAudioErrorToast returns early and
        // shows nothing.
        mVideoMetadata = null;
        mContext = null;

        mIsOnCreatedNotified = false;
        // The unmute must run while mAudioManager is still set, because setStreamMute uses it and
        // the next lines clear it.
        setStreamMute(false);
        mAudioFocusController.release();
        mAudioManager = null;
        mTelephonyManager = null;
        mNotifier.setEnable(false);
        // Queued player actions are discarded so the shutdown message is the next one the player
        // thread handles.
        mPlayerHandler.removeCallbacksAndMessages(null);
        // Release the player
        mPlayerHandler.obtainMessage(MediaPlayerHandler.MSG_SHUTDOWN_MEDIA_PLAYER_HANDLER)
                .sendToTarget();
        // Only the flag is set here; the thread join and the nulling of the handlers happen later,
        // when MSG_RELEASED arrives on the main thread.
        mIsReleased = true;
    }

    /**
     * Requests playback to start.
     *
     * @throws RemoteException binder exception.
     */
    @Override
    public void play() throws RemoteException {
        if (isReleased()) {
            return;
        }
        // The speed is reset on the binder thread right away; the play itself runs when the task
        // handler executes PlayTask.
        mPlaySpeed = Config.NORMAL_PLAY_SPEED;
        mTaskHandler.sendTask(
                new PlayTask(this, mPlayerHandler, mAudioFocusController));
    }

    /**
     * Requests playback to pause.
     *
     * @throws RemoteException binder exception.
     */
    @Override
    public void pause() throws RemoteException {
        // The pause is queued as a task like other requests; the playing flag changes only when
        // the paused event arrives.
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(
                new PauseTask(this, mPlayerHandler, mAudioFocusController));
    }

    /**
     * Change to the next item in the playlist.
     *
     * @throws RemoteException binder exception.
     */
    @Override
    public void nextTrack() throws RemoteException {
        // Track changes are queued as tasks; the metadata and seed position update when the
        // track-changed event arrives.
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(
                new NextTrackTask(this, mPlayerHandler, mAudioFocusController));
    }

    /**
     * Change to the previous item in the playlist.
     *
     * @throws RemoteException binder exception.
     */
    @Override
    public void prevTrack() throws RemoteException {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(
                new PrevTrackTask(this, mPlayerHandler, mAudioFocusController));
    }

    /**
     * Sets the playlist position to the given index.
     *
     * @param index The index.
     * @param holder The holder.
     * @throws RemoteException binder exception.
     */
    @Override
    public void setPlaylistPosition(final int index, final SurfaceHolderWrapper holder)
            throws RemoteException {
        // A null wrapper is allowed and passes a null surface holder to the task.
        if (isReleased()) {
            return;
        }
        SurfaceHolder s = null;
        if (holder != null) {
            s = holder.getSurfaceHolder();
        }
        mTaskHandler.sendTask(new SetPlaylistPositionTask(this,
                mPlayerHandler, mAudioFocusController, index, s));
    }

    /**
     * Stops winding.
     *
     * @throws RemoteException binder exception.
     */
    @Override
    public void stopWinding() throws RemoteException {
        if (isReleased()) {
            return;
        }
        // As with play, the normal speed is restored before the task runs.
        mPlaySpeed = Config.NORMAL_PLAY_SPEED;
        mTaskHandler.sendTask(
                new StopWindingTask(this, mPlayerHandler, mAudioFocusController));
    }

    /**
     * Toggle the playback.
     *
     * @throws RemoteException binder exception.
     */
    @Override
    public void togglePlayPause() throws RemoteException {
        if (isReleased()) {
            return;
        }
        mPlaySpeed = Config.NORMAL_PLAY_SPEED;
        mTaskHandler.sendTask(
                new TogglePlayPauseTask(this, mPlayerHandler, mAudioFocusController));
    }

    /**
     * Sets the progress update interval time in milliseconds.
     *
     * @param intervalMsec The update interval.
     * @throws RemoteException binder exception.
     */
    @Override
    public void setProgressRefreshInterval(int intervalMsec) throws RemoteException {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(new SetProgressRefreshIntervalTask(this,
                mPlayerHandler, mAudioFocusController, intervalMsec));
    }

    /**
     * Returns whether VideoPlayer is playing.
     *
     * @return true If VideoPlayer is playing.
     * @throws RemoteException binder exception.
     */
    @Override
    public boolean isPlaying() throws RemoteException {
        // Returns the cached flag that player events maintain, not a live query of the player
        // thread.
        if (isReleased()) {
            return false;
        }
        return mIsPlaying;
    }

    /**
     * Sets whether VideoPlayer is playing.
     *
     * @param isPlaying Is playing
     */
    /* package */void setIsPlaying(boolean isPlaying) {
        // Used by the focus-gain path so the flag is true before the play message is sent.
        if (isReleased()) {
            return;
        }
        mIsPlaying = isPlaying;
    }

    /**
     * Returns whether playback is currently buffering.
     *
     * @return true if it's buffering.
     * @throws RemoteException binder exception.
     */
    @Override
    public boolean isBuffering() throws RemoteException {
        if (isReleased()) {
            return false;
        }
        // Reads the player handler's current state directly from the calling thread instead of
        // queuing a task.
        return (mPlayerHandler.getCurrentState() == State.BUFFERING);
    }

    /**
     * Starts the seeking operation.
     *
     * @throws RemoteException binder exception.
     */
    @Override
    public void startSeek() throws RemoteException {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(
                new StartSeekTask(this, mPlayerHandler, mAudioFocusController));
    }

    /**
     * Stops seeking.
     *
     * @throws RemoteException binder exception.
     */
    @Override
    public void stopSeek() throws RemoteException {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(
                new StopSeekTask(this, mPlayerHandler, mAudioFocusController));
    }

    /**
     * Seeks to the specified position.
     *
     * @param position The position to seek to.
     * @throws RemoteException binder exception.
     */
    @Override
    public void seekTo(int position) throws RemoteException {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(new SeekToTask(this,
                mPlayerHandler, mAudioFocusController, position));
    }

    /**
     * Sets the display for subtitles.
     *
     * @param holder The surface holder.
     * @throws RemoteException binder exception.
     */
    @Override
    public void setSubtitleDisplay(final SurfaceHolderWrapper holder) throws RemoteException {
        if (isReleased()) {
            return;
        }
        // A null wrapper passes a null holder to the task, in the same way as setPlaylistPosition.
        SurfaceHolder s = null;
        if (holder != null) {
            s = holder.getSurfaceHolder();
        }
        mTaskHandler.sendTask(new SetSubtitleDisplayTask(this,
                mPlayerHandler, mAudioFocusController, s));
    }

    /**
     * Overides from IVideoPlayerController.
     *
     * @param holder The surface holder.
     * @throws RemoteException binder exception.
     */
    @Override
    public void setClosedCaptionDisplay(final SurfaceHolderWrapper holder)
            throws RemoteException {
        if (isReleased()) {
            return;
        }
        // A null wrapper yields a null holder for the closed-caption surface.
        SurfaceHolder s = null;
        if (holder != null) {
            s = holder.getSurfaceHolder();
        }
        mTaskHandler.sendTask(new SetClosedCaptionDisplayTask(this,
                mPlayerHandler, mAudioFocusController, s));
    }

    /**
     * Overides from IVideoPlayerController.
     *
     * @param streamType The stream type.
     * @param streamIndex The stream index.
     * @throws RemoteException binder exception.
     */
    @Override
    public void selectStreamAndReset(final int streamType, final int streamIndex)
            throws RemoteException {
        if (isReleased()) {
            return;
        }
        // The stream type and index are passed through unchanged; any check on them happens inside
        // the task or the player.
        mTaskHandler.sendTask(new SelectStreamAndResetTask(
                this, mPlayerHandler, mAudioFocusController, streamType, streamIndex));
    }

    /**
     * Overides from IVideoPlayerController.
     *
     * @param enable The value to enable.
     * @throws RemoteException binder exception.
     */
    @Override
    public void enableClosedCaption(boolean enable) throws RemoteException {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(new EnableClosedCaptionTask(this, mPlayerHandler,
                mAudioFocusController, enable));
    }

    /**
     * Overides from IVideoPlayerController.
     */
    @Override
    public void requestStreamMetadata() throws RemoteException {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(new RequestStreamMetadataTask(this, mPlayerHandler,
                mAudioFocusController));
    }

    /**
     * Registers VideoPlayerControllerListener.
     *
     * @param listener The listener.
     * @throws RemoteException binder exception.
     */
    @Override
    public void addListener(final VideoPlayerControllerListener listener)
            throws RemoteException {
        if (isReleased() || listener == null) {
            return;
        }
        // After the listener is added, the last known playable range is replayed so the new
        // listener does not wait for the next update; it gets -1 when none is known.
        AddListenerCallback callback = new AddListenerCallback() {

            @Override
            public void onAddListenerCallback() {
                // Playable range update
                Message message = mMainThreadHandler.obtainMessage(
                        MediaPlayerHandler.MSG_PLAYABLE_RANGE_UPDATED);
                message.arg1 = mPlayableRangePercent;
                // notifyEvent is called directly instead of posting, so the replay goes to the
                // notifier at once and writes the same value back into mPlayableRangePercent.
                mMainThreadHandler.notifyEvent(message);
            }
        };
        mTaskHandler.sendTask(new AddListenerTask(this,
                mPlayerHandler, mAudioFocusController, mNotifier, listener,
                callback));
    }

    /**
     * Unregisters VideoPlayerControllerListener.
     *
     * @param listener The listener.
     * @throws RemoteException binder exception.
     */
    @Override
    public void removeListener(final VideoPlayerControllerListener listener)
            throws RemoteException {
        if (isReleased() || listener == null) {
            return;
        }
        mTaskHandler.sendTask(
                new RemoveListenerTask(this, mPlayerHandler, mAudioFocusController,
                        mNotifier, listener));
    }

    /**
     * Returns the video metadata.
     *
     * @return The metadata.
     * @throws RemoteException binder exception.
     */
    @Override
    public VideoMetadata getVideoMetadata() throws RemoteException {
        // Cached metadata; null before the first ready, track or metadata event and after release.
        return mVideoMetadata;
    }

    /**
     * Removes the display for video.<br/>
     */
    @Override
    public void removeVideoDisplay(int clientId) throws RemoteException {
        // Only the client id recorded by setVideoDisplay may clear the surface; other ids are
        // ignored.
        if (clientId != mClientId) {
            return;
        }
        mTaskHandler.sendTask(new SetVideoDisplayTask(
                this, mPlayerHandler, mAudioFocusController, null));
        mClientId = -1;
    }

    /**
     * Sets the display for video.<br/>
     *
     * @param holder The surface.
     * @throws RemoteException binder exception.
     */
    @Override
    public void setVideoDisplay(int clientId, final SurfaceHolderWrapper holder)
            throws RemoteException {
        if (isReleased()) {
            return;
        }
        // Unlike the subtitle and caption setters, a null wrapper here throws instead of passing a
        // null holder.
        if (holder == null) {
            throw new IllegalArgumentException("Parameter should not be null.");
        }
        final SurfaceHolder h = holder.getSurfaceHolder();
        mTaskHandler.sendTask(new SetVideoDisplayTask(
                this, mPlayerHandler, mAudioFocusController, h));
        // The caller becomes the surface owner, so only it can later remove the display.
        mClientId = clientId;
    }

    @Override
    public int getDuration() throws RemoteException {
        return mDuration;
    }

    @Override
    public boolean hasSubtitle() throws RemoteException {
        return mHasSubtitle;
    }

    @Override
    public boolean hasClosedCaption() throws RemoteException {
        return mHasClosedCaption;
    }

    @Override
    public int getAudioSessionId() throws RemoteException {
        return mAudioSessionId;
    }

    @Override
    public void setMute(boolean mute) throws RemoteException {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(new SetMuteTask(this, mPlayerHandler,
                mAudioFocusController, mute));
    }

    @Override
    public void setVideoScalingMode(int scalingMode) throws RemoteException {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(new SetScalingTask(
                this, mPlayerHandler, mAudioFocusController, scalingMode));
    }

    @Override
    public PlaylistSeed getPlaylistSeed() throws RemoteException {
        // Returns a copy so callers cannot change the seed whose start position track changes
        // update.
        return mPlaylistSeed.copy();
    }

    @Override
    public float getPlaySpeed() throws RemoteException {
        return mPlaySpeed;
    }

    @Override
    public void requestVideoSize() throws RemoteException {
        if (isReleased()) {
            return;
        }
        // This task is given only the notifier, because the size comes from the values cached
        // here.
        mTaskHandler.sendTask(new RequestVideoSizeTask(this, mNotifier));
    }

    @Override
    public void getCurrentPosition() {
        // Returns nothing; the position arrives later as MSG_GET_CURRENT_POSITION_COMPLETED and
        // reaches listeners as a progress update.
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(new GetCurrentPositionTask(
                this, mPlayerHandler, mAudioFocusController));
    }

    @Override
    public void flashForward(int offsetSeconds) {
        if (isReleased()) {
            return;
        }
        // The offset is passed in seconds; completion comes back as MSG_FLASH_COMPLETED.
        mTaskHandler.sendTask(new FlashForwardTask(
                this, mPlayerHandler, mAudioFocusController, offsetSeconds));
    }

    @Override
    public void flashRewind(int offsetSeconds) {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(new FlashRewindTask(
                this, mPlayerHandler, mAudioFocusController, offsetSeconds));
    }

    @Override
    public VideoConfig getVideoConfig() throws RemoteException {
        return mVideoConfig;
    }

    @Override
    public void setSubtitleVisibility(boolean enable) {
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(new SetSubtitleVisibilityTask(this,
                mPlayerHandler, mAudioFocusController, enable));
    }

    @Override
    public Intent getNowPlayingIntent() {
        if (isReleased()) {
            return null;
        }
        // The handler can be null after the released event even while this method is running,
        // hence the extra check.
        if (mPlayerHandler != null) {
            return mPlayerHandler.getNowPlayingIntent();
        }
        return null;
    }

    public Intent getIntent() {
        return mIntent;
    }

    /* package */void mediaPlaybackControlAction(final int action)
            throws RemoteException {
        // Package-private entry for playback-control actions; the result is reported back through
        // MSG_ON_MEDIA_PLAYBACK_CONTROL_ACTION.
        if (isReleased()) {
            return;
        }
        mTaskHandler.sendTask(new MediaPlaybackControlActionTask(
                this, mPlayerHandler, mAudioFocusController, action));
    }

    private void setStreamMute(boolean mute) {
        // Acts only on a change of state. Android M and later go through the wrapper's
        // adjustStreamVolume; older versions mute the music stream directly.
        if (mIsStreamMute != mute) {
            if (DeviceProperty.isMOrLater()) {
                MAPIWrapper.adjustStreamVolume(mAudioManager, mute);
            } else {
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
            }
            mIsStreamMute = mute;
        }
    }

    /* package */void showAudioErrorToast() {
        // A null telephony manager means release has run, so no toast is shown.
        if (mTelephonyManager == null) {
            return;
        }
        // Any previous toast is cancelled so repeated failures do not queue several toasts.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        // The message depends on call state: any non-idle call state shows the phone-call text,
        // otherwise the generic failure text.
        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            mToast = Toast.makeText(mContext, R.string.mv_toast_cannot_play_phonecall_txt,
                    Toast.LENGTH_SHORT);
        } else {
            mToast = Toast.makeText(mContext,
                    R.string.video_playback_error_generic_failure_txt, Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    private final class ServiceCommandBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String command = intent.getStringExtra(CMDNAME);

            // Both the action and the command extra must match; other commands on this action are
            // ignored.
            if (SERVICECMD.equals(action) && CMDPAUSE.equals(command)) {
                // Pause
                mPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PAUSE);
            }
        }
    }

    private final class AudioPauseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When audio is about to switch away from headphones, playback pauses and any stream
            // mute set here is lifted.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Pause
                mPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PAUSE);
                setStreamMute(false);
            }
        }
    }

    /**
     * Main-thread receiver for player events; on MSG_RELEASED it also completes the teardown that
     * release started.
     */
    private class MainThreadHandler extends Handler {

        public MainThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Events are forwarded before teardown so the notifier still exists when they arrive.
            notifyEvent(msg);
            // Release complete
            if (msg.what == MediaPlayerHandler.MSG_RELEASED) {
                // Listeners are told about release whatever their registration state.
                if (mNotifier != null) {
                    mNotifier.forceNotifiyOnRelease();
                }

                mAudioFocusController.release();

                // Stops the player thread's looper and waits up to 1500 ms for the thread to end
                // before the handler references are dropped.
                mPlayerHandler.getLooper().quit();
                try {
                    mPlayerHandler.getLooper().getThread().join(1500);
                } catch (InterruptedException e) {
                    mPlayerHandler.getLooper().getThread().isInterrupted();
                }

                // From here on the controller holds no player or main handler, so later events and
                // replays cannot reach them.
                mPlayableRangePercent = -1;
                mPlayerHandler = null;
                mMainThreadHandler.removeCallbacksAndMessages(null);
                mMainThreadHandler = null;

                // With the notifier gone, notifyEvent returns early for anything still delivered.
                mNotifier = null;
            }
            super.handleMessage(msg);
        }

        /**
         * Notifies the specified event.
         *
         * @param msg The event.
         */
        private void notifyEvent(final Message msg) {
            // With no listeners, an event is dropped before any cached field is updated. For
            // example, a ready event that arrives with no listeners leaves mDuration and
            // mVideoMetadata unchanged.
            if (mNotifier == null || mNotifier.isListenerEmpty()) {
                return;
            }

            final Bundle data = msg.getData();
            switch (msg.what) {
                // Caches everything the getters serve from the ready bundle's keys, then notifies;
                // a null bundle skips both.
                case MediaPlayerHandler.MSG_READY_TO_PLAY:
                    if (data != null) {
                        final VideoMetadata metaData = getVideoMetadata(data);
                        mVideoMetadata = metaData;
                        mDuration = data.getInt("duration");
                        mAudioSessionId = data.getInt("audio_session_id");
                        mHasSubtitle = data.getBoolean("has_subtitle");
                        mHasClosedCaption = data.getBoolean("has_closed_caption");
                        mNotifier.notifyOnPlaybackReady(
                                metaData, mHasSubtitle, mHasClosedCaption, mAudioSessionId,
                                mDuration);
                    }
                    break;
                case MediaPlayerHandler.MSG_PLAYBACK_STARTED:
                    mIsPlaying = true;
                    mNotifier.notifyOnPlaybackStarted();
                    break;
                case MediaPlayerHandler.MSG_PLAYBACK_PAUSED:
                    mIsPlaying = false;
                    mPlaySpeed = Config.NORMAL_PLAY_SPEED;
                    mNotifier.notifyOnPlaybackPaused();
                    // The focus controller learns that playback stopped, using the flag just
                    // cleared.
                    mAudioFocusController.setPlaying(mIsPlaying);
                    break;
                case MediaPlayerHandler.MSG_PLAYBACK_FINISHED:
                    mIsPlaying = false;
                    mPlaySpeed = Config.NORMAL_PLAY_SPEED;
                    // The playable range is reset to unknown when playback finishes.
                    mPlayableRangePercent = -1;
                    mNotifier.notifyOnPlaybackFinished();
                    break;
                case MediaPlayerHandler.MSG_TRACK_CHANGE_STARTED:
                    mNotifier.notifyOnTrackChangeStarted();
                    break;
                case MediaPlayerHandler.MSG_TRACK_CHANGED:
                    final VideoMetadata metaData = getVideoMetadata(data);
                    mVideoMetadata = metaData;
                    // A non-negative track number moves the seed's start position to the new
                    // track, so getPlaylistSeed reflects where playback now is.
                    if (metaData != null && metaData.getTrackNumber() >= 0) {
                        PlaylistSeedParams params = mPlaylistSeed.getParams();
                        Uri uri = metaData.getUri();
                        params.updateStartPosition(metaData.getTrackNumber(),
                                metaData.getDatabaseId(), uri != null ? uri.toString() : null);
                    }
                    mNotifier.notifyOnTrackChanged(metaData);
                    break;
                case MediaPlayerHandler.MSG_PLAYBACK_ERROR:
                    mIsPlaying = false;
                    mPlaySpeed = Config.NORMAL_PLAY_SPEED;

                    mNotifier.notifyOnPlaybackError(data);
                    break;
                case MediaPlayerHandler.MSG_METADATA_UPDATE:
                    final VideoMetadata vd = getVideoMetadata(data);
                    mVideoMetadata = vd;
                    mNotifier.notifyOnMetadataUpdated(vd);
                    break;
                case MediaPlayerHandler.MSG_REQUEST_STREAMMETADATA_COMPLETED:
                    if (data != null) {
                        final StreamMetadata streamMetaData = data
                                .getParcelable("stream_meta_data");
                        mNotifier.notifyOnRequestStreamMetadataCompleted(streamMetaData);
                    }
                    break;
                case MediaPlayerHandler.MSG_BUFFERING:
                    mNotifier.notifyOnBuffering();
                    break;
                case MediaPlayerHandler.MSG_LOADING_VIDEO:
                    mNotifier.notifyOnLoadingVideo();
                    break;
                case MediaPlayerHandler.MSG_GET_CURRENT_POSITION_COMPLETED:
                    mNotifier.notifyOnProgressUpdated(msg.arg1);
                    break;
                case MediaPlayerHandler.MSG_STOP_SEEK:
                    mNotifier.notifyOnStopSeek(msg.arg1);
                    break;
                case MediaPlayerHandler.MSG_START_WINDING:
                    mIsPlaying = true;
                    // obj must be an Object[] holding a Float speed and a Boolean frame-by-frame
                    // flag; other shapes throw a ClassCastException.
                    Object[] result = (Object[])msg.obj;
                    float speed = (Float)result[0];
                    boolean isFrameByFrame = (Boolean)result[1];
                    mNotifier.notifyOnStartWinding(speed, isFrameByFrame);
                    break;
                case MediaPlayerHandler.MSG_STOP_WINDING:
                    // The focus controller is told the playing state that winding left behind.
                    mAudioFocusController.setPlaying(mIsPlaying);
                    mNotifier.notifyOnStopWinding();
                    break;
                case MediaPlayerHandler.MSG_FASTFORWARDING:
                    mNotifier.notifyOnWinding();
                    break;
                case MediaPlayerHandler.MSG_REWINDING:
                    mNotifier.notifyOnWinding();
                    break;
                case MediaPlayerHandler.MSG_MEDIA_INFO:
                    mNotifier.notifyOnInfo(msg.arg1, msg.arg2);
                    break;
                case MediaPlayerHandler.MSG_DURATION_CHANGED:
                    mDuration = msg.arg1;
                    mNotifier.notifyOnDurationChanged(mDuration);
                    break;
                case MediaPlayerHandler.MSG_PLAYABLE_RANGE_UPDATED:
                    mNotifier.notifyOnPlayableRangeUpdated(msg.arg1);
                    // Listeners are notified first, then the value is cached for replay to
                    // listeners added later.
                    mPlayableRangePercent = msg.arg1;
                    break;
                case MediaPlayerHandler.MSG_FLASH_COMPLETED:
                    mNotifier.notifyOnFlashCompleted(
                            msg.arg1, msg.arg2 <= 0 ? false : true);
                    break;
                case MediaPlayerHandler.MSG_PROGRESS_UPDATED:
                    mNotifier.notifyOnProgressUpdated(msg.arg1);
                    break;
                case MediaPlayerHandler.MSG_VIDEO_SIZE_CHANGED:
                    // Cached for getWidth and getHeight as well as passed to listeners.
                    mWidth = msg.arg1;
                    mHeight = msg.arg2;
                    mNotifier.notifyOnVideoSizeChanged(mWidth, mHeight);
                    break;
                case MediaPlayerHandler.MSG_ON_MEDIA_PLAYBACK_CONTROL_ACTION:
                    mNotifier.notifyOnMediaPlaybackControlAction(msg.arg1);
                    break;
                default:

                    break;
            }
        }

        private VideoMetadata getVideoMetadata(Bundle data) {
            // A missing "video_meta_data" parcelable is replaced by an empty VideoMetadata, so
            // this method never returns null.
            VideoMetadata videoMeta = data.getParcelable("video_meta_data");
            if (videoMeta == null) {
                Logger.w("Failed to create VideoData object");
                videoMeta = new VideoMetadata();
            }
            return videoMeta;
        }

    }

    /**
     * Tracks whether media-button handling is registered, so repeated focus gains or losses
     * register or unregister at most once. It is synchronized because the focus listener and
     * release both call it.
     */
    private static class MediaButtonEventReceiverHolder {
        private final AudioManager mAudioManager;
        private final Context mContext;
        private final InternalMediaButtonReceiver mInternalMediaButtonReceiver;
        private final MediaPlaybackController mMediaPlaybackController;
        private boolean mRegistered;

        private MediaButtonEventReceiverHolder(Context context, AudioManager audioManager,
                MediaPlaybackController mediaPlaybackController,
                InternalMediaButtonReceiver mediaButtonEventReceiver) {
            if (context == null || audioManager == null
                    || mediaPlaybackController == null || mediaButtonEventReceiver == null) {
                throw new IllegalArgumentException("invalid parameters");
            }
            mContext = context;
            mAudioManager = audioManager;
            mMediaPlaybackController = mediaPlaybackController;
            mInternalMediaButtonReceiver = mediaButtonEventReceiver;
        }

        /**
         * Registers MediaButtonEventReceiver.<br/>
         */
        private synchronized void registerMediaButtonEventReceiver() {
            if (!mRegistered) {
                // Registers two things together: the playback controller with the audio manager,
                // and a local receiver for media-button intents.
                mMediaPlaybackController.register(mAudioManager);

                LocalBroadcastManager.getInstance(mContext).registerReceiver(
                        mInternalMediaButtonReceiver,
                        new IntentFilter(MediaButtonEventReceiver.ACTION_MEDIA_BUTTON));
                mRegistered = true;
            }
        }

        /**
         * Unregisters MediaButtonEventReceiver.<br/>
         */
        private synchronized void unregisterMediaButtonEventReceiver() {
            // Does nothing unless registered, so release after a focus loss is harmless.
            if (mRegistered) {

                mMediaPlaybackController.unregister(mAudioManager);

                LocalBroadcastManager.getInstance(mContext)
                        .unregisterReceiver(mInternalMediaButtonReceiver);
                mRegistered = false;
            }
        }
    }

    /**
     * Turns locally broadcast media key events into player actions. Rewind and fast-forward keys
     * start winding on key-down, and key-up schedules a stop after the key-repeat timeout.
     */
    private final class InternalMediaButtonReceiver extends BroadcastReceiver {

        /**
         * Bound to the looper of the thread that creates this receiver.
         */
        private final Handler mHandler = new Handler();

        private final Runnable mDelayTask =
                new Runnable() {
                    @Override
                    public void run() {
                        if (isReleased()) {
                            return;
                        }
                        mPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_STOPWINDING);
                        // Cleared so the next rewind or fast-forward key-down can start winding
                        // again.
                        mWinding = false;
                    }
                };

        private boolean mWinding;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without both the key action and key code extras are ignored.
            if (intent.hasExtra("EXTRA_KEY_ACTION")
                    && intent.hasExtra("EXTRA_KEY_CODE")) {

                int action = intent.getIntExtra("EXTRA_KEY_ACTION", -1);
                int keyCode = intent.getIntExtra("EXTRA_KEY_CODE", -1);

                if (action == KeyEvent.ACTION_DOWN) {
                    // Any key-down cancels a pending stop, so a held key keeps winding: down
                    // starts winding, up schedules a stop, and a repeat down within the timeout
                    // cancels it.
                    mHandler.removeCallbacks(mDelayTask);
                    // Next, previous and winding keys are tried first; only keys they do not
                    // consume reach play/pause handling.
                    if (!handleMediaKeyNextPrevDown(keyCode)) {
                        handleMediaKeyDown(keyCode);
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    handleMediaKeyNextPrevUp(keyCode);
                }
            }
        }

        private boolean handleMediaKeyNextPrevDown(final int keyCode) {
            // Winding keys are handled only when the media-button control enables winding;
            // otherwise they fall through, return false, and handleMediaKeyDown ignores them.
            if (mMediaButtonControl.isEnableWinding()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        if (!mWinding) {
                            mWinding = true;
                            boolean isPlaying = (mPlayerHandler.getCurrentState() == State.PLAYING);
                            // Message payload: speed -10 for rewind, TRUE as the second flag, and
                            // whether the player was playing when winding began.
                            Object[] params = new Object[3];
                            params[0] = Float.valueOf(-10);
                            params[1] = Boolean.TRUE;
                            params[2] = Boolean.valueOf(isPlaying);
                            final Message message = mPlayerHandler.obtainMessage(
                                    MediaPlayerHandler.MSG_ACTION_REWIND, params);
                            mPlayerHandler.sendMessage(message);
                            return true;
                        }
                        // A repeat down while already winding sends nothing; the key then reaches
                        // handleMediaKeyDown, which ignores it.
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        if (!mWinding) {
                            mWinding = true;
                            boolean isPlaying = (mPlayerHandler.getCurrentState() == State.PLAYING);
                            Object[] params = new Object[3];
                            // Same payload as rewind but with speed 10.
                            params[0] = Float.valueOf(10);
                            params[1] = Boolean.TRUE;
                            params[2] = Boolean.valueOf(isPlaying);
                            final Message message = mPlayerHandler.obtainMessage(
                                    MediaPlayerHandler.MSG_ACTION_FASTFORWARD, params);
                            mPlayerHandler.sendMessage(message);
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Next and previous are always consumed, whether or not winding is enabled.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    mPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_NEXT_TRACK);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    mPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PREV_TRACK);
                    return true;
            }
            return false;
        }

        /**
         * Releasing a winding key does not stop at once; the stop runs after KEY_REPEAT_MAX_TIME
         * unless another key-down cancels it.
         */
        private boolean handleMediaKeyNextPrevUp(final int keyCode) {
            if (mMediaButtonControl.isEnableWinding()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        mHandler.removeCallbacks(mDelayTask);
                        mHandler.postDelayed(mDelayTask, KEY_REPEAT_MAX_TIME);
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }

        private void handleMediaKeyDown(final int keyCode) {
            // Play/pause and headset-hook keys toggle by state. Active, buffering and winding
            // states pause; paused, paused-winding and prepared states play; any other state is
            // ignored.
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Pause when the player is in an active state, play when it is idle.
                    if (mPlayerHandler.getCurrentState() == State.PLAYING
                            || mPlayerHandler.getCurrentState() == State.BUFFERING
                            || mPlayerHandler.getCurrentState() == State.REWINDING
                            || mPlayerHandler.getCurrentState() == State.REWIND_BUFFERING
                            || mPlayerHandler.getCurrentState() == State.FASTFORWARDING
                            || mPlayerHandler.getCurrentState() == State.FASTFORWARD_BUFFERING) {
                        mPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PAUSE);
                    } else if (mPlayerHandler.getCurrentState() == State.PAUSED
                            || mPlayerHandler.getCurrentState() == State.PAUSEDREWINDING
                            || mPlayerHandler.getCurrentState() == State.PAUSEDFASTFORWARDING
                            || mPlayerHandler.getCurrentState() == State.PREPARED) {
                        // Play goes through PlayTask like play(), while pause is sent straight to
                        // the player handler.
                        mPlaySpeed = Config.NORMAL_PLAY_SPEED;
                        mTaskHandler.sendTask(
                                new PlayTask(VideoPlayerController.this, mPlayerHandler,
                                        mAudioFocusController));
                    }
                    break;
                // The play key always queues a play task, whatever the current state.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    mPlaySpeed = Config.NORMAL_PLAY_SPEED;
                    mTaskHandler.sendTask(
                            new PlayTask(VideoPlayerController.this, mPlayerHandler,
                                    mAudioFocusController));
                    break;
                // Stop is handled the same as pause; the player is not stopped.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    mPlayerHandler.sendEmptyMessage(MediaPlayerHandler.MSG_ACTION_PAUSE);
                    break;
                default:
                    break;
            }
        }
    }
}
