/*
 * Runs a video playback engine on a worker looper and links it to the UI thread. UI code posts
 * action messages that handleMessage turns into engine calls. Engine callbacks, received through
 * the inner EngineListener, go back to the main thread as status messages through
 * MainThreadHandlerWrapper. The handler owns the playlist and one engine at a time, along with
 * that track's metadata monitor, subtitle handler and closed caption retriever; doTrackChange
 * releases them all and builds them again for the new URI. Engine states set the setup order: IDLE
 * sets the data source, INITIALIZED attaches the display and starts preparing, and PREPARED
 * gathers metadata and posts MSG_READY_TO_PLAY.
 */
package com.sonyericsson.album.video.player.controller;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Config;
import com.sonyericsson.album.video.common.DrmChecker;
import com.sonyericsson.album.video.common.IntentHelper;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.PathUtils;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.common.Utils;
import com.sonyericsson.album.video.common.VideoTypeChecker;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.Capability;
import com.sonyericsson.album.video.player.IPlaylist;
import com.sonyericsson.album.video.player.PlaylistOpenException;
import com.sonyericsson.album.video.player.PlaylistSeed;
import com.sonyericsson.album.video.player.PlaylistSeedParams;
import com.sonyericsson.album.video.player.engine.IMediaPlayerEngine;
import com.sonyericsson.album.video.player.engine.IMediaPlayerEngineListener;
import com.sonyericsson.album.video.player.engine.MediaPlayerEngineImp;
import com.sonyericsson.album.video.player.engine.MediaPlayerEngineListenerWrapper;
import com.sonyericsson.album.video.player.engine.states.DataSource;
import com.sonyericsson.album.video.player.engine.states.SemcMetaData;
import com.sonyericsson.album.video.player.engine.states.State;
import com.sonyericsson.album.video.player.subtitle.ISubtitleAdapter;
import com.sonyericsson.album.video.player.subtitle.SubtitleHandler;
import com.sonyericsson.album.video.player.subtitle.TimedTextSubtitleAdapter;
import com.sonyericsson.album.video.player.subtitle.cff.CffMetadataRetriever;
import com.sonyericsson.album.video.scenesearch.SceneInfoLocal;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.common.Method;

import java.text.ParseException;

/**
 * Communicates with the engine.
 */
public class MediaPlayerHandler extends Handler implements VideoMetadataMonitor.OnVideoMetadataUpdatedListener {
    /**
     * Action codes that callers post to this handler; handleMessage dispatches each of them.
     */
    public static final int MSG_CREATE_MEDIA_PLAYER = 1;
    public static final int MSG_ACTION_PLAY = 2;
    public static final int MSG_ACTION_PAUSE = 3;
    public static final int MSG_ACTION_SEEK_TO = 4;
    public static final int MSG_ACTION_STOP_AND_SHOW_ERROR = 5;
    public static final int MSG_SHUTDOWN_MEDIA_PLAYER_HANDLER = 6;
    public static final int MSG_ACTION_FASTFORWARD = 7;
    public static final int MSG_ACTION_REWIND = 8;
    public static final int MSG_ACTION_STOPWINDING = 9;
    public static final int MSG_ACTION_SET_SUBTITLE_DISPLAY = 12;
    public static final int MSG_ACTION_SELECT_STREAM_INDEX = 13;
    public static final int MSG_ACTION_START_SEEK = 14;
    public static final int MSG_ACTION_STOP_SEEK = 15;
    public static final int MSG_REQUEST_STREAMMETADATA = 16;
    public static final int MSG_ACTION_CLOSED_CAPTION_ENABLE = 17;
    public static final int MSG_ACTION_CLOSED_CAPTION_DISPLAY = 18;
    public static final int MSG_ACTION_SET_VIDEO_DISPLAY = 19;
    public static final int MSG_ACTION_NEXT_TRACK = 20;
    public static final int MSG_ACTION_PREV_TRACK = 21;
    public static final int MSG_ACTION_SET_MUTE = 22;
    public static final int MSG_ACTION_SET_VIDEO_SCALING_MODE = 23;
    public static final int MSG_ACTION_SET_PLAYLIST_POSITION = 24;
    public static final int MSG_GET_CURRENT_POSITION = 25;
    public static final int MSG_ACTION_FLASH_FORWARD = 26;
    public static final int MSG_ACTION_FLASH_REWIND = 27;
    public static final int MSG_MEDIA_PLAYBACK_CONTROL_ACTION = 28;
    public static final int MSG_ACTION_SET_SUBTITLE_VISIBILITY = 29;

    /**
     * Status codes this handler posts to the main thread handler through
     * mMainThreadHandlerWrapper.
     */
    public static final int MSG_PLAYBACK_ERROR = 100;
    public static final int MSG_READY_TO_PLAY = 101;
    public static final int MSG_PLAYBACK_STARTED = 102;
    public static final int MSG_PLAYBACK_PAUSED = 103;
    public static final int MSG_BUFFERING = 104;
    public static final int MSG_PROGRESS_UPDATED = 105;
    public static final int MSG_LOADING_VIDEO = 106;
    public static final int MSG_VIDEO_SIZE_CHANGED = 107;
    public static final int MSG_DURATION_CHANGED = 18;
    public static final int MSG_PLAYBACK_FINISHED = 109;
    public static final int MSG_RELEASED = 110;
    public static final int MSG_PLAYABLE_RANGE_UPDATED = 111;
    public static final int MSG_REQUEST_STREAMMETADATA_COMPLETED = 112;
    public static final int MSG_SET_PROGRESS_REFRESH_INTERVAL = 113;
    public static final int MSG_TRACK_CHANGE_STARTED = 114;
    public static final int MSG_TRACK_CHANGED = 115;
    public static final int MSG_START_WINDING = 116;
    public static final int MSG_STOP_WINDING = 117;
    public static final int MSG_METADATA_UPDATE = 118;
    public static final int MSG_FASTFORWARDING = 119;
    public static final int MSG_REWINDING = 120;
    public static final int MSG_MEDIA_INFO = 121;
    public static final int MSG_GET_CURRENT_POSITION_COMPLETED = 122;
    public static final int MSG_STOP_SEEK = 123;
    public static final int MSG_FLASH_COMPLETED = 124;
    public static final int MSG_ON_MEDIA_PLAYBACK_CONTROL_ACTION = 125;

    /**
     * Keys of the bundles attached to the status messages posted to the main thread.
     */
    public static final String BUNDLE_VIDEO_META_DATA = "video_meta_data";
    public static final String BUNDLE_STREAM_META_DATA = "stream_meta_data";
    public static final String BUNDLE_HAS_SUBTITLE = "has_subtitle";
    public static final String BUNDLE_DURATION = "duration";
    public static final String BUNDLE_HAS_CLOSED_CAPTION = "has_closed_caption";
    public static final String BUNDLE_AUDIO_SESSION_ID = "audio_session_id";
    /**
     * An audio session id of 0 is treated as invalid, so sound enhancement is neither turned on
     * nor off for it.
     */
    private static final int INVALID_AUDIO_SESSION_ID = 0;

    private final Context mContext;
    private final VideoConfig mVideoConfig;
    private final PositionMonitor mPositionMonitor;
    private final Capability mCapability;
    private final IPlaylist mPlaylist;
    private final PlaylistSeed mPlaylistSeed;
    private final MainThreadHandlerWrapper mMainThreadHandlerWrapper;
    private final boolean mIsRemotePlayback;
    private final boolean mIsPauseBeforeSeek;
    private final Intent mIntent;
    private final ClosedCaptionManager mClosedCaptionManager;
    /**
     * Null until MSG_CREATE_MEDIA_PLAYER builds an engine and again after release(); most message
     * cases check it first. It is assigned and released inside synchronized (this).
     */
    private IMediaPlayerEngine mMediaPlayerEngine;
    /**
     * The last state the engine reported to EngineListener. isPlaying and getCurrentState read it.
     */
    private int mCurrentState;
    /**
     * Created for each track in createMediaPlayerEngine and set to null on release.
     * setBookmarkImpl relies on that null to skip bookmarking once the engine is gone.
     */
    private VideoMetadataMonitor mVideoMetadataMonitor;

    /**
     * Replaced by MSG_ACTION_SET_VIDEO_DISPLAY and MSG_ACTION_SET_PLAYLIST_POSITION, and cleared
     * on shutdown. A null value makes setDisplay detach the engine's display.
     */
    private SetDisplaySafeCaller mSetDisplaySafeCaller;
    private SurfaceHolder mSubtitleSurfaceHolder;
    /**
     * True only while doTrackChange runs, so the RELEASED state of the old engine does not post
     * MSG_RELEASED to the UI.
     */
    private boolean mIsTrackChanging;

    /**
     * Both are set in createMediaPlayerEngine so that releaseMediaPlayerEngine can turn sound
     * enhancement off for the same session id it was turned on for.
     */
    private boolean mSoundSettingExists;
    private int mAudioSessionId = 0;

    private TrackSelectionManager mTrackSelectionManager;

    /**
     * Built in readyToPlay. getNowPlayingIntent hands out copies of it.
     */
    private Intent mNowPlayingIntent;
    /**
     * Volatile, so any thread calling getOneContentPlaylistSeed sees the latest value written in
     * readyToPlay.
     */
    private volatile PlaylistSeed mOneContentPlaylistSeed;

    private SubtitleHandler mSubtitleHandler;
    /**
     * Starts from a sidecar .srt check in createMediaPlayerEngine. At PREPARED it is recomputed to
     * include embedded timed text tracks.
     */
    private boolean mHasTimedTextData;
    private TimedTextSubtitleAdapter mTtsAdapter;
    /**
     * Set per track from the closed caption config switch and the presence of a .M4T sidecar file.
     */
    private boolean mHasClosedCaptionData;
    private SurfaceHolder mClosedCaptionSurfaceHolder;
    private CffMetadataRetriever mCffMetadataRetriever;
    /**
     * Kept across engine re-creation, so each new engine gets the last mode requested through
     * MSG_ACTION_SET_VIDEO_SCALING_MODE.
     */
    private int mScalingMode = -1; // -1 is Unused
    private final IMediaPlayerEngineListener mListener = new EngineListener();
    /**
     * The position of the last seekTo. MSG_ACTION_START_SEEK resets it to -1, and
     * MSG_ACTION_STOP_SEEK reports it only when a seek happened in between.
     */
    private int mLastSeekPos = -1;
    /**
     * The UI's subtitle visibility, combined with the track selection before enabling subtitles.
     * releaseMediaPlayerEngine resets it to true.
     */
    private boolean mSubtitleVisibility = true;

    /**
     * Clears subtitle data when the subtitle track changes.
     */
    private final TrackSelectionManager.SubtitleTrackChangeListener mSubtitleTrackChangeListener =
            new TrackSelectionManager.SubtitleTrackChangeListener() {
                @Override
                public void onSubtitleChange() {
                    if (mSubtitleHandler != null) {
                        // clear the previous SC buffer
                        mSubtitleHandler.clear();
                    }
                }

                // Unlike onSubtitleChange, a forced display change also drops the handler's index
                // cache, not just the buffered subtitle data.
                @Override
                public void onSubtitleForceDisplayChange() {
                    if (mSubtitleHandler != null) {
                        // clear the previous SC buffer and index cache
                        mSubtitleHandler.clearCurrentData();
                    }
                }
            };

    /**
     * Listens to the engine.
     */
    private class EngineListener extends MediaPlayerEngineListenerWrapper {
        /**
         * The new state is stored before it is handled, so methods called from the cases below see
         * it through isPlaying and getCurrentState.
         */
        @Override
        public void onStateChanged(int newState, Bundle args) {
            mCurrentState = newState;

            switch (newState) {
                case State.IDLE:
                    // Metadata loading starts without blocking, before the data source is set and
                    // the UI is told a video is loading.
                    mVideoMetadataMonitor.getVideoMetadataAsync();

                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_LOADING_VIDEO);

                    setDataSource();

                    break;

                case State.INITIALIZED:

                    // The display is attached once the engine has a data source, using the caller
                    // most recently given to this handler.
                    setDisplay(mSetDisplaySafeCaller);

                    // Set keep screen on
                    mMediaPlayerEngine.setScreenOnWhilePlaying(mVideoConfig.keepScreenOn());

                    // Set audio stream type
                    int audioStreamType = AudioManager.STREAM_MUSIC;
                    mMediaPlayerEngine.setAudioStreamType(audioStreamType);

                    mMediaPlayerEngine.setMute(mVideoConfig.isMute());

                    // In remote playback, preparation gets the stored bookmark from the metadata,
                    // so it depends on metadata being available at this point.
                    if (mIsRemotePlayback) {
                        VideoMetadata videoMetadata =
                                mVideoMetadataMonitor.getVideoMetadata(true);
                        if (videoMetadata != null) {
                            mTrackSelectionManager.prepareMediaPlayerEngine(videoMetadata.getBookmark());
                        }
                    } else {
                        // Online content is prepared asynchronously when the engine supports
                        // PrepareAsync; everything else goes through the synchronous prepare().
                        if (mMediaPlayerEngine.isMethodSupported(Method.PrepareAsync)
                                && VideoTypeChecker
                                        .isOnlineContent(mContext, mPlaylist.getUri())) {
                            mTrackSelectionManager.prepareAsyncMediaPlayerEngine();
                        } else {
                            prepare();
                        }
                    }

                    break;

                case State.PREPARED:
                    // Track info exists only after preparation, so timed text detection is
                    // repeated here and can now find embedded tracks as well as a sidecar .srt.
                    mHasTimedTextData = hasTimedTextTrack(mPlaylist.getUri());

                    VideoMetadata videoMetadata = null;
                    SemcMetaData semcMetaData = mMediaPlayerEngine.getMetaData();
                    // Live means online content whose engine metadata reports that seeking is not
                    // available; see isOnlineLiveContent.
                    boolean isLiveContent = isOnlineLiveContent(semcMetaData);
                    // Subtitles are enabled only if the UI wants them visible and a subtitle track
                    // is selected. setSubtitleEnable ignores the call until the subtitle handler
                    // is prepared.
                    setSubtitleEnable(mSubtitleVisibility
                            && mTrackSelectionManager.isSubtitleEnabled());

                    videoMetadata = mVideoMetadataMonitor.getVideoMetadata(true);
                    if (videoMetadata != null) {
                        videoMetadata.setIsLiveContent(isLiveContent);
                        videoMetadata.setIsDrmContent(isDrmContent());
                        // The engine's decoded dimensions overwrite the stored width and height
                        // whenever either one differs.
                        if (videoMetadata.getWidth() != mMediaPlayerEngine.getVideoWidth()
                                || videoMetadata.getHeight() != mMediaPlayerEngine.getVideoHeight()) {
                            videoMetadata.setWidth(mMediaPlayerEngine.getVideoWidth());
                            videoMetadata.setHeight(mMediaPlayerEngine.getVideoHeight());
                        }

                        // Playlist
                        videoMetadata.setTrackNumber(mPlaylist.getPosition());
                        videoMetadata.setNumOfAllTracks(mPlaylist.getCount());

                        // Scene
                        videoMetadata.setSceneInfo(SceneInfoLocal.newInstanceFromVideoMetadata(
                                videoMetadata, mMediaPlayerEngine.getDuration()));

                        // Fall back to the playlist title when the metadata has none.
                        if (TextUtils.isEmpty(videoMetadata.getTitle())
                                && !TextUtils.isEmpty(mPlaylist.getTitle())) {
                            videoMetadata.setTitle(mPlaylist.getTitle());
                        }
                    }

                    StreamMetadata streamMetadata = createStreamMetadata();

                    // Online live content should be set finishOnCompletion
                    if (isLiveContent) {
                        mMediaPlayerEngine.setFinishOnCompletion(true);
                    }
                    // readyToPlay requires both metadata objects to be non-null and throws
                    // IllegalArgumentException otherwise.
                    readyToPlay(videoMetadata, streamMetadata);
                    break;

                case State.PLAYING:
                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_PLAYBACK_STARTED);
                    break;

                case State.PAUSED:
                    // Each pause saves the current position as the bookmark before the UI is told.
                    setBookmark();
                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_PLAYBACK_PAUSED);
                    break;

                case State.PLAYBACK_COMPLETED:
                    setBookmark();

                    // Playback may repeat unless the engine passes repeat_playable=false. A false
                    // value forces PLAY_MODE_ONE in onPlaybackCompleted, which ends playback.
                    boolean repeatPlayable = true;
                    if (args != null) {
                        repeatPlayable = args.getBoolean("repeat_playable", true);
                    }
                    onPlaybackCompleted(repeatPlayable);
                    break;

                case State.ERROR:
                    // The engine's state bundle is passed as the error data; sendErrorMessage only
                    // adds a generic message when it is null.
                    sendErrorMessage(mMediaPlayerEngine.getStateBundle());
                    break;

                case State.RELEASED:
                    // The old engine's release during a track change is internal and must not
                    // reach the UI as MSG_RELEASED.
                    if (!mIsTrackChanging) {
                        mMainThreadHandlerWrapper.sendEmptyMessage(MSG_RELEASED);
                    }
                    break;

                // The plain, fast-forward, rewind and reset buffering states all appear to the UI
                // as the single MSG_BUFFERING.
                case State.BUFFERING:
                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_BUFFERING);
                    break;

                case State.FASTFORWARD_BUFFERING:
                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_BUFFERING);
                    break;

                case State.REWIND_BUFFERING:
                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_BUFFERING);
                    break;

                case State.FASTFORWARDING:
                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_FASTFORWARDING);
                    break;

                case State.REWINDING:
                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_REWINDING);
                    break;

                case State.INITIALIZATION_ERROR:
                    // Initialization errors have no details, so sendErrorMessage fills in the
                    // generic failure text.
                    sendErrorMessage(null);
                    break;

                // A reset pause is handled like a pause: the bookmark is saved and the UI is told
                // playback paused.
                case State.RESETED_PAUSED:
                    setBookmark();
                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_PLAYBACK_PAUSED);
                    break;

                case State.RESETED_BUFFERING:
                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_BUFFERING);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onVideoSizeChanged(final int width, final int height) {
            mMainThreadHandlerWrapper.sendMessageWithArgs(
                    MSG_VIDEO_SIZE_CHANGED, width, height);
        }

        @Override
        public void onDurationChanged(final int duration) {
            // The duration goes in arg1; arg2 is -1 because it carries nothing.
            mMainThreadHandlerWrapper.sendMessageWithArgs(MSG_DURATION_CHANGED, duration, -1);
        }

        @Override
        public void onPositionChanged(final int position) {
            // Progress is posted to the UI first. The subtitle handler then draws the cue for the
            // same position, but only once it is prepared.
            mMainThreadHandlerWrapper.sendMessageWithArgs(MSG_PROGRESS_UPDATED, position, -1);
            if (mSubtitleHandler != null && mSubtitleHandler.isPrepared()) {
                // A negative position cannot index subtitle cues, so it is logged with the current
                // state and not rendered.
                if (position < 0) {
                    Logger.e("position is negative. state = " + getCurrentState());
                } else {
                    mSubtitleHandler.render(position);
                }
            }

            // While paused or completed, every position callback refreshes the bookmark, so a seek
            // made without resuming is still saved.
            if (mCurrentState == State.PAUSED
                    || mCurrentState == State.RESETED_PAUSED
                    || mCurrentState == State.PLAYBACK_COMPLETED) {
                setBookmark();
            }
        }

        @Override
        public void onPlayableRangeUpdated(final int rangeMs) {
            // The playable range in ms goes in arg1; arg2 is unused and set to -1.
            mMainThreadHandlerWrapper.sendMessageWithArgs(
                    MSG_PLAYABLE_RANGE_UPDATED, rangeMs, -1);
        }

        @Override
        public void onInfo(final int what, final int extra) {
            // The engine's what and extra codes are forwarded unchanged as arg1 and arg2.
            mMainThreadHandlerWrapper.sendMessageWithArgs(
                    MSG_MEDIA_INFO, what, extra);
        }
    }

    /**
     * A helper class that sets up the MediaPlayerHandler.
     */
    public static class Builder {
        /**
         * Holds the arguments and flags until build() passes them to the protected constructor.
         */
        private final Looper mLooper;
        private final Context mContext;
        private final SetDisplaySafeCaller mSetDisplaySafeCaller;
        private final VideoConfig mVideoConfig;
        private final Handler mMainThreadHandler;
        private final PlaylistSeed mSeed;
        private final Capability mCapability;
        private final Intent mIntent;

        private boolean mIsRemotePlayback;
        /**
         * Remote playback defaults to false and pause-before-seek to true; both are passed on to
         * the engine builder.
         */
        private boolean mIsPauseBeforeSeek = true;

        /**
         * Constructor.
         * @param context the context
         * @param setDisplaySafeCaller a safe caller of set display
         * @param videoConfig ui configs
         * @param looper the looper
         * @param mainThreadHandler the UI handler
         * @param seed a {@link PlaylistSeed} from the previous activity
         * @param cap capabilities
         * @param intent the intended intent
         */
        public Builder(Context context, SetDisplaySafeCaller setDisplaySafeCaller,
                VideoConfig videoConfig, Looper looper, Handler mainThreadHandler,
                PlaylistSeed seed, Capability cap, Intent intent) {
            // Only these six arguments are checked. setDisplaySafeCaller is not checked, and a
            // null one makes setDisplay detach the display.
            if (context == null || videoConfig == null || looper == null
                    || mainThreadHandler == null || cap == null || intent == null) {
                throw new IllegalArgumentException("No values can be null.");
            }

            mContext = context;
            mSetDisplaySafeCaller = setDisplaySafeCaller;
            mVideoConfig = videoConfig;
            mLooper = looper;
            mMainThreadHandler = mainThreadHandler;
            mSeed = seed;
            mCapability = cap;
            mIntent = intent;
        }

        /**
         * Flags if we're in remote playback mode.
         * @param isRemotePlayback if we're in remote playback mode
         * @return the builder
         */
        public Builder setIsRemotePlayback(boolean isRemotePlayback) {
            mIsRemotePlayback = isRemotePlayback;
            return this;
        }

        /**
         * Flags that we should pause before seeking.
         * @param isPauseBeforeSeek true in order to pause before a seek, otherwise, false
         * @return the builder
         */
        public Builder setIsPauseBeforeSeek(boolean isPauseBeforeSeek) {
            mIsPauseBeforeSeek = isPauseBeforeSeek;
            return this;
        }

        /**
         * Builds a {@link MediaPlayerHandler} with the specified configuration.
         * @return a handler that communicates with the engine
         */
        public MediaPlayerHandler build() {
            // The builder itself is passed, so the constructor reads all settings from its fields.
            return new MediaPlayerHandler(this);
        }
    }

    /**
     * Constructor.
     * @param builder the builder
     */
    protected MediaPlayerHandler(Builder builder) {
        // handleMessage runs on the builder's looper, so every engine call made from a message
        // runs on that thread.
        super(builder.mLooper);

        mContext = builder.mContext;
        mSetDisplaySafeCaller = builder.mSetDisplaySafeCaller;
        mPlaylistSeed = builder.mSeed;
        // The playlist is only created here. It is opened when MSG_CREATE_MEDIA_PLAYER is handled.
        mPlaylist = builder.mSeed.createPlaylist(mContext);
        mCapability = builder.mCapability;
        mIntent = builder.mIntent;
        mVideoConfig = builder.mVideoConfig;
        mMainThreadHandlerWrapper = new MainThreadHandlerWrapper(builder.mMainThreadHandler);
        mIsRemotePlayback = builder.mIsRemotePlayback;
        mIsPauseBeforeSeek = builder.mIsPauseBeforeSeek;

        // One closed caption manager is kept for the whole lifetime of the handler, so the enabled
        // flag survives track changes.
        mClosedCaptionManager = new ClosedCaptionManager(mContext);

        // One position monitor is kept for the whole lifetime of the handler; each new engine is
        // attached to it through startMonitoring.
        mPositionMonitor = new PositionMonitor(mVideoConfig);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CREATE_MEDIA_PLAYER:
                // The playlist is opened first, and the engine is built for its current URI. An
                // unopened playlist or a PlaylistOpenException ends in MSG_PLAYBACK_ERROR instead.
                try {
                    mPlaylist.open();
                    if (mPlaylist.isOpened()) {
                        createMediaPlayerEngine(mPlaylist.getUri());
                    } else {
                        sendErrorMessage(null);
                    }
                } catch (PlaylistOpenException e) {
                    // An exception that carries its own message becomes a titled error bundle;
                    // otherwise the generic failure text is used.
                    if (e.getErrorMessage() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("error_title",
                                mContext.getString(R.string.album_dialog_title_error_play_video_txt));
                        bundle.putString("error_message", e.getErrorMessage());
                        sendErrorMessage(bundle);
                    } else {
                        sendErrorMessage(null);
                    }
                }
                break;

            case MSG_SHUTDOWN_MEDIA_PLAYER_HANDLER:
                // Queued messages are removed first, so no queued action reaches the engine after
                // it is released. The playlist and surfaces are dropped afterwards.
                removeCallbacksAndMessages(null);
                releaseMediaPlayerEngine();
                mPlaylist.close();
                mSetDisplaySafeCaller = null;
                mSubtitleSurfaceHolder = null;
                mClosedCaptionSurfaceHolder = null;
                break;

            case MSG_ACTION_PLAY:
                if (mMediaPlayerEngine != null) {
                    play();
                }
                break;

            case MSG_ACTION_PAUSE:
                if (mMediaPlayerEngine != null) {
                    pause();
                }
                break;

            case MSG_ACTION_STOP_AND_SHOW_ERROR:
                if (mMediaPlayerEngine != null) {
                    // The engine is stopped and then given the error codes and data. The UI error
                    // is posted even when no engine exists.
                    stop();
                    mMediaPlayerEngine.setError(msg.arg1, msg.arg2, msg.getData());
                }
                sendErrorMessage(msg.getData());
                break;

            case MSG_ACTION_SEEK_TO:
                // Seeking is ignored without metadata or for live content. Queued progress updates
                // are dropped so the UI does not jump back to the old position.
                if (mMediaPlayerEngine != null && mVideoMetadataMonitor != null) {
                    final VideoMetadata videoMetadata =
                            mVideoMetadataMonitor.getVideoMetadata();
                    if (videoMetadata != null && !videoMetadata.isLiveContent()) {
                        // Drop pending position updates before seeking.
                        mMainThreadHandlerWrapper.removeMessages(MSG_PROGRESS_UPDATED);
                        seekTo(msg.arg1);
                    }
                }
                break;

            case MSG_ACTION_FASTFORWARD:
                if (mMediaPlayerEngine != null) {
                    // msg.obj must be an Object[] of {Float speed, Boolean fromPause, Boolean
                    // enableSeekPopup}; rewinding uses the same layout.
                    Object[] obj = (Object[]) msg.obj;
                    fastforward((Float) obj[0], (Boolean) obj[1], (Boolean) obj[2]);
                }
                break;

            case MSG_ACTION_REWIND:
                if (mMediaPlayerEngine != null) {
                    Object[] obj = (Object[]) msg.obj;
                    rewind((Float) obj[0], (Boolean) obj[1], (Boolean) obj[2]);
                }
                break;

            case MSG_ACTION_STOPWINDING:
                if (mMediaPlayerEngine != null) {
                    // The UI is told winding stops before the engine is asked to stop it.
                    mMainThreadHandlerWrapper.sendEmptyMessage(MSG_STOP_WINDING);
                    mMediaPlayerEngine.stopwinding();
                }
                break;

            case MSG_ACTION_START_SEEK:
                // Reset before the seek gesture starts, so the STOP_SEEK branch can tell whether
                // any seekTo happened during it.
                mLastSeekPos = -1;
                if (mMediaPlayerEngine != null) {
                    mMediaPlayerEngine.startSeek();
                    // Subtitle data needs to be cleared here
                    // so that wrong data won't be displayed during seeking
                    mSubtitleHandler.onSeekStarted();
                }
                break;

            case MSG_ACTION_STOP_SEEK:
                if (mMediaPlayerEngine != null) {
                    stopSeek();
                    // For example, START_SEEK, SEEK_TO with arg1 5000, then STOP_SEEK posts
                    // MSG_STOP_SEEK with arg1 5000. Without a SEEK_TO in between, only a warning
                    // is logged.
                    if (mLastSeekPos > -1) {
                        // Update timeline on UI thread with last requested
                        // seek point!
                        mMainThreadHandlerWrapper.sendMessageWithArgs(MSG_STOP_SEEK,
                                mLastSeekPos, 0);
                    } else {
                        Logger.w("The last seeked position is invalid.");
                    }
                }
                break;

            case MSG_REQUEST_STREAMMETADATA:
                if (mMediaPlayerEngine != null) {
                    // The stream metadata is rebuilt from the current track selection each time
                    // and sent back in a bundle.
                    StreamMetadata streamMetadata = createStreamMetadata();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(BUNDLE_STREAM_META_DATA, streamMetadata);
                    mMainThreadHandlerWrapper.sendMessageWithBundle(
                            MSG_REQUEST_STREAMMETADATA_COMPLETED, bundle);
                }
                break;

            case MSG_ACTION_SELECT_STREAM_INDEX:
                if (mMediaPlayerEngine != null) {
                    // msg.obj is the stream type and arg1 the requested index. The choice is
                    // stored, then applied, and the subtitle handler is prepared again because the
                    // subtitle source may have changed.
                    IPlayer.StreamType streamtype = (IPlayer.StreamType) msg.obj;
                    int inputIndex = msg.arg1;
                    mTrackSelectionManager.storeTrack(streamtype, inputIndex);
                    mTrackSelectionManager.selectTrack(streamtype, inputIndex);
                    prepareSubtitleHandler();
                }
                break;

            case MSG_ACTION_SET_SUBTITLE_DISPLAY:
                if (mMediaPlayerEngine != null && mTrackSelectionManager != null) {
                    // The surface is taken only when the track has a subtitle stream. A timed text
                    // adapter makes SubtitleHandler draw on it; otherwise the engine renders
                    // subtitles itself.
                    if (mTrackSelectionManager.isTrackExist(IPlayer.StreamType.Subtitle)) {
                        mSubtitleSurfaceHolder = (SurfaceHolder) msg.obj;

                        if (getSubtitleAdapter(mPlaylist.getUri()) != null) {
                            prepareSubtitleHandler();
                        } else {
                            // use IPlayer's subtitle rendering
                            mMediaPlayerEngine.setSubtitleDisplay(mSubtitleSurfaceHolder);
                        }
                    }
                }
                break;

            case MSG_ACTION_CLOSED_CAPTION_ENABLE:
                // Ignored for tracks without closed caption data. Toggling clears buffered cues,
                // and prepareSubtitleHandler then switches between closed captions and subtitles.
                if (mHasClosedCaptionData) {
                    boolean closedCaptionEnabled = (Boolean) msg.obj;
                    mClosedCaptionManager.setClosedCaptionEnabled(closedCaptionEnabled);
                    if (mSubtitleHandler != null) {
                        // clear previous buffer
                        mSubtitleHandler.clear();
                    }
                    prepareSubtitleHandler();
                }
                break;

            case MSG_ACTION_CLOSED_CAPTION_DISPLAY:
                // The surface is stored even with no engine; a later prepareSubtitleHandler uses
                // it.
                mClosedCaptionSurfaceHolder = (SurfaceHolder) msg.obj;
                prepareSubtitleHandler();
                break;

            case MSG_SET_PROGRESS_REFRESH_INTERVAL:
                // Only applied while the subtitle handler is not prepared.
                if (mSubtitleHandler != null && !mSubtitleHandler.isPrepared()) {
                    setProgressRefreshInterval(msg.arg1);
                }
                break;

            case MSG_ACTION_SET_VIDEO_DISPLAY:
                // The caller is kept, so later engines in INITIALIZED get the same display.
                mSetDisplaySafeCaller = (SetDisplaySafeCaller)msg.obj;
                setDisplay(mSetDisplaySafeCaller);
                break;

            case MSG_ACTION_SET_PLAYLIST_POSITION:
                if (mMediaPlayerEngine != null) {
                    // arg1 is the target playlist index and obj the display caller to use for it.
                    setPlaylistPosition(msg.arg1, (SetDisplaySafeCaller)msg.obj);
                }
                break;

            case MSG_ACTION_NEXT_TRACK:
                if (mMediaPlayerEngine != null) {
                    forceChangeTrackToNext();
                }
                break;

            case MSG_ACTION_PREV_TRACK:
                if (mMediaPlayerEngine != null) {
                    forceChangeTrackToPrev();
                }
                break;

            case MSG_ACTION_SET_MUTE:
                boolean mute = (Boolean) msg.obj;
                if (mMediaPlayerEngine != null) {
                    mMediaPlayerEngine.setMute(mute);
                }
                break;

            case MSG_ACTION_SET_VIDEO_SCALING_MODE:
                // Stored even without an engine, so createMediaPlayerEngine can apply it to the
                // next one.
                mScalingMode = msg.arg1;
                if (mMediaPlayerEngine != null) {
                    mMediaPlayerEngine.setVideoScalingMode(msg.arg1);
                }
                break;
            case MSG_GET_CURRENT_POSITION:
                if (mMediaPlayerEngine != null) {
                    // The position is read on this thread and sent back in arg1 of
                    // MSG_GET_CURRENT_POSITION_COMPLETED.
                    final int currentPosition = mMediaPlayerEngine.getCurrentPosition();
                    mMainThreadHandlerWrapper.sendMessageWithArgs(
                            MSG_GET_CURRENT_POSITION_COMPLETED, currentPosition, -1);
                }
                break;
            case MSG_ACTION_FLASH_FORWARD:
                // arg1 is the skip length in ms. The result in arg1 is the requested skip, or -1
                // when no move happened; arg2 is 1 for forward and -1 for rewind.
                int forwardedPosition = flashForward(msg.arg1);
                mMainThreadHandlerWrapper.sendMessageWithArgs(MSG_FLASH_COMPLETED, forwardedPosition, 1);
                break;
            case MSG_ACTION_FLASH_REWIND:
                int rewoundPosition = flashRewind(msg.arg1);
                mMainThreadHandlerWrapper.sendMessageWithArgs(MSG_FLASH_COMPLETED, rewoundPosition, -1);
                break;
            case MSG_ACTION_SET_SUBTITLE_VISIBILITY:
                // msg.obj must be a Boolean. It takes effect only together with an enabled
                // subtitle track.
                mSubtitleVisibility = (Boolean) msg.obj;
                boolean enable = mSubtitleVisibility && mTrackSelectionManager.isSubtitleEnabled();
                setSubtitleEnable(enable);
                break;
            case MSG_MEDIA_PLAYBACK_CONTROL_ACTION:
                // arg1 is relayed unchanged to the main thread as
                // MSG_ON_MEDIA_PLAYBACK_CONTROL_ACTION.
                int mediaControlAction = msg.arg1;
                mMainThreadHandlerWrapper.sendMessageWithArgs(MSG_ON_MEDIA_PLAYBACK_CONTROL_ACTION,
                        mediaControlAction, -1);
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }

    /**
     * A play mode forced by the capability overrides the user's setting; any other forced value
     * falls back to the user's saved mode.
     */
    private UserSetting.PlayMode getPlayMode() {
        switch (mCapability.getForcePlayMode()) {
            case PLAY_MODE_ONE:
                return UserSetting.PlayMode.PLAY_MODE_ONE;
            case PLAY_MODE_ONE_REPEAT:
                return UserSetting.PlayMode.PLAY_MODE_ONE_REPEAT;
            default:
                return UserSetting.getInstance(mContext).getPlayMode();
        }
    }

    /**
     * Completion moves on according to the play mode and passes isPlaying=true, so the next track
     * starts playing. With PLAY_MODE_ONE, moveNextTrack returns false and MSG_PLAYBACK_FINISHED is
     * posted.
     */
    private void onPlaybackCompleted(boolean repeatPlayable) {
        UserSetting.PlayMode playMode;
        if (repeatPlayable) {
            playMode = getPlayMode();
        } else {
            playMode = UserSetting.PlayMode.PLAY_MODE_ONE;
        }
        changeTrackToNext(playMode, true);
    }

    /**
     * The play status is captured before doTrackChange releases and rebuilds the engine. The track
     * restarts from 0 even when the position does not change.
     */
    private void setPlaylistPosition(int pos, SetDisplaySafeCaller setDisplaySafeCaller) {
        mSetDisplaySafeCaller = setDisplaySafeCaller;
        boolean isPlaying = isPlaying();
        if (mPlaylist.getPosition() != pos) {
            mPlaylist.setPosition(pos);
            doTrackChange();
        }
        seekAndSetPlayStatus(0, isPlaying);
    }

    /**
     * A user-requested next always wraps around: with 3 tracks at index 2, SEQUENTIAL_REPEAT gives
     * index 0. It does nothing for live content.
     */
    private void forceChangeTrackToNext() {
        if (!isForceTrackChangeEnabled()) {
            return;
        }

        boolean isPlaying = isPlaying();
        UserSetting.PlayMode playMode =  UserSetting.PlayMode.PLAY_MODE_SEQUENTIAL_REPEAT;
        changeTrackToNext(playMode, isPlaying);
    }

    /**
     * Moves to the next track according to the play mode.
     * @param playMode {@link UserSetting.PlayMode}.
     * @param isPlaying true to play as soon as prepared.
     */
    private void changeTrackToNext(UserSetting.PlayMode playMode, boolean isPlaying) {
        // The engine is rebuilt only when the position actually moved. PLAY_MODE_ONE_REPEAT keeps
        // the position, so the same engine just seeks to 0 and plays again.
        int pos = mPlaylist.getPosition();
        if (moveNextTrack(playMode)) {
            if (pos != mPlaylist.getPosition()) {
                doTrackChange();
            }
            seekAndSetPlayStatus(0, isPlaying);
        } else {
            mMainThreadHandlerWrapper.sendEmptyMessage(MSG_PLAYBACK_FINISHED);
        }
    }

    /**
     * On the first track, movePrevTrackTrack returns false after setting position 0, so the engine
     * is kept and the track restarts from 0.
     */
    private void forceChangeTrackToPrev() {
        if (!isForceTrackChangeEnabled()) {
            return;
        }

        boolean isPlaying = isPlaying();

        if (movePrevTrackTrack()) {
            doTrackChange();
        }
        seekAndSetPlayStatus(0, isPlaying);
    }

    /**
     * Seeks to msec, then plays or pauses to match the status captured before a track change.
     */
    private void seekAndSetPlayStatus(int msec, boolean isPlaying) {
        seekTo(msec);
        if (isPlaying) {
            play();
        } else {
            pause();
        }
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * @return An intent with parameters for playing the specified video.
     */
    public Intent getNowPlayingIntent() {
        // The field is read once into a local, and a copy is returned, so callers cannot change
        // the stored intent.
        Intent nowPlayingIntent = mNowPlayingIntent;
        if (nowPlayingIntent == null) {
            return null;
        } else {
            return new Intent(nowPlayingIntent);
        }
    }

    public PlaylistSeed getOneContentPlaylistSeed() {
        return mOneContentPlaylistSeed;
    }

    private boolean isPlaying() {
        return mCurrentState == State.PLAYING;
    }

    /**
     * Also records the playlist's one-content seed. The duration comes from the position monitor
     * and the audio session id from the current engine.
     */
    private void readyToPlay(VideoMetadata videoMetadata, StreamMetadata streamMetadata) {
        if (videoMetadata == null || streamMetadata == null) {
            throw new IllegalArgumentException("Input should not be null!");
        }
        setNowPlayingIntent(videoMetadata);
        mOneContentPlaylistSeed = mPlaylist.getOneContentPlaylistSeed();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_VIDEO_META_DATA, videoMetadata);
        bundle.putBoolean(BUNDLE_HAS_SUBTITLE, streamMetadata.hasSubtitles());
        bundle.putBoolean(BUNDLE_HAS_CLOSED_CAPTION, mHasClosedCaptionData);
        bundle.putInt(BUNDLE_AUDIO_SESSION_ID, mMediaPlayerEngine.getAudioSessionId());
        bundle.putInt(BUNDLE_DURATION, mPositionMonitor.getDuration());
        mMainThreadHandlerWrapper.sendMessageWithBundle(MSG_READY_TO_PLAY, bundle);
    }

    /**
     * Sets the data source of the engine.
     */
    private void setDataSource() {
        // Remote playback prefers the playlist's content URI when there is one; the duration and
        // MIME type come from the playlist.
        Uri uri = mPlaylist.getUri();

        if (mIsRemotePlayback && mPlaylist.getContentUri() != null) {
            // In case of remote playback, use the content URI.
            uri = mPlaylist.getContentUri();
        }

        DataSource dataSource = new DataSource.Builder(mContext, uri)
                .setDuration(mPlaylist.getDuration())
                .setMimeType(mPlaylist.getMimeType())
                .build();
        mMediaPlayerEngine.setDataSource(dataSource);
    }

    @Override
    public void onVideoMetadataUpdated(VideoMetadata videoMetadata) {
        sendUpdatedMetadata(videoMetadata);
    }

    /**
     * Create a StreamMetaData
     * @return a StreamMetaData instance
     */
    private StreamMetadata createStreamMetadata() {
        // Closed caption presence is recomputed from the URI here, while the timed text flag comes
        // from the last check. TrackSelectionManager fills in the selected tracks.
        Uri uri = mPlaylist.getUri();
        boolean hasClosedCaptionData = hasClosedCaptionData(uri);
        StreamMetadata.Builder builder = new StreamMetadata.Builder(
                mContext,
                hasClosedCaptionData,
                mClosedCaptionManager.isClosedCaptionEnabled(),
                mHasTimedTextData
                );

        mTrackSelectionManager.getSelectedTrack(builder);
        return builder.build();
    }

    /**
     * Checks if the URI contain a timed text track.
     * @param uri the input URI.
     * @return true if has a timed text track.
     */
    private boolean hasTimedTextTrack(Uri uri) {
        // A sidecar .srt is enough. Otherwise, once an engine exists, any track of type 3 counts.
        if (PathUtils.hasExtraFile(uri, ".srt")) {
            return true;
        }
        if (mMediaPlayerEngine != null) {
            TrackInfo[] trackInfo = mTrackSelectionManager.getTrackInfo();
            for (int i = 0; i < trackInfo.length; i++) {
                // 3 is the timed text track type
                if (trackInfo[i].getTrackType() == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private void createMediaPlayerEngine(Uri trackUri) {
        // The metadata monitor and the caption flags are set up before the engine, because the
        // engine builder needs the timed text adapter and the .srt path.
        mVideoMetadataMonitor = new VideoMetadataMonitor(mContext, mPlaylist);
        mVideoMetadataMonitor.setOnVideoMetadataUpdatedListener(this);
        mHasClosedCaptionData = hasClosedCaptionData(trackUri);
        mHasTimedTextData = PathUtils.hasExtraFile(trackUri, ".srt");

        MediaPlayerEngineImp.Builder engineBuilder
            = new MediaPlayerEngineImp.Builder(mContext, trackUri, mVideoConfig);
        engineBuilder.setIsRemotePlayback(mIsRemotePlayback);
        engineBuilder.setIsPauseBeforeSeek(mIsPauseBeforeSeek);

        // The srt path stays null without a sidecar file. When there is one, the path goes through
        // SrtCacheManager before reaching the engine.
        String srtPath = null;
        mTtsAdapter = new TimedTextSubtitleAdapter(mContext);
        if (PathUtils.hasExtraFile(trackUri, ".srt")) {
            Uri srtUri = PathUtils.changeUriExtension(trackUri, ".srt");
            if (srtUri != null) {
                srtPath = srtUri.getPath();
            }
            if (srtPath != null) {
                srtPath = SrtCacheManager.getSrtPath(mContext, srtPath);
            }
        }
        engineBuilder.setTimedTextParam(srtPath, mTtsAdapter);

        IMediaPlayerEngine engine = engineBuilder.build();

        // Assigned under the handler's lock, like the release in releaseMediaPlayerEngine.
        synchronized (this) {
            mMediaPlayerEngine = engine;
        }

        // A track selection manager is created for each engine; it receives the shared position
        // monitor and the subtitle change listener.
        mTrackSelectionManager = TrackSelectionManager.create(mContext,
                engine, trackUri, mPositionMonitor,
                mSubtitleTrackChangeListener);
        mMediaPlayerEngine.setFinishOnCompletion(mVideoConfig.shouldFinishOnCompletion());

        mSubtitleHandler = new SubtitleHandler(mContext);

        if (mHasClosedCaptionData) {
            // The .M4T sidecar is parsed here. On a ParseException the retriever is dropped, and
            // prepareSubtitleHandler then skips closed captions.
            boolean isImageBasedCc = true;

            mCffMetadataRetriever = new CffMetadataRetriever(isImageBasedCc);
            try {
                mCffMetadataRetriever.initByUri(PathUtils.changeUriExtension(trackUri, ".M4T"));
            } catch (ParseException e) {
                mCffMetadataRetriever = null;
                Logger.e("Cff parser has some problem!" + e);
            }
        }

        // Monitoring and the engine listener start only after every per-track object exists, so
        // callbacks find them set.
        mPositionMonitor.startMonitoring(mMediaPlayerEngine);

        mMediaPlayerEngine.addListener(mListener, true);

        // Handle audio effect
        mSoundSettingExists =
                IntentHelper.ExternalApp.AUDIO_EFFECT_CONTROL_PANEL.isAvailable(mContext);
        // Sound enhancement is turned on only when the config allows it, the audio effect panel
        // app is available, and the session id is not 0.
        mAudioSessionId = mMediaPlayerEngine.getAudioSessionId();

        if (mVideoConfig.isEnableSoundEnhance()
                && mSoundSettingExists && isValidAudioSessionId(mAudioSessionId)) {
            Utils.enableSoundEnhancement(mContext, mAudioSessionId, true);
        }
        // Reapplies a scaling mode requested earlier, possibly before this engine existed.
        if (mScalingMode != -1) { // -1 is unused
            mMediaPlayerEngine.setVideoScalingMode(mScalingMode);
        }
    }

    /**
     * Sound enhancement is undone first, and the bookmark is saved while the metadata monitor
     * still exists. Per-track objects are then released and set to null, so the next
     * createMediaPlayerEngine starts fresh.
     */
    private void releaseMediaPlayerEngine() {
        if (mVideoConfig.isEnableSoundEnhance()
                && mSoundSettingExists && isValidAudioSessionId(mAudioSessionId)) {
            Utils.enableSoundEnhancement(mContext, mAudioSessionId, false);
            mAudioSessionId = INVALID_AUDIO_SESSION_ID;
        }

        setBookmark();
        // The engine is released under the same lock used when it was assigned.
        if (mMediaPlayerEngine != null) {
            synchronized (this) {
                release();
            }
        }

        if (mCffMetadataRetriever != null) {
            mCffMetadataRetriever.destroy();
            mCffMetadataRetriever = null;
        }
        if (mSubtitleHandler != null) {
            mSubtitleHandler.release();
            mSubtitleHandler = null;
        }

        if (mVideoMetadataMonitor != null) {
            mVideoMetadataMonitor.shutdown();
            mVideoMetadataMonitor = null;
        }

        // Subtitle visibility goes back to its default so the next track starts with subtitles
        // visible.
        mSubtitleVisibility = true;
    }

    private void doTrackChange() {
        // To avoid calling onReleased at changing track, set as true
        mIsTrackChanging = true;

        // The UI is told the change started before the old engine goes away, and MSG_TRACK_CHANGED
        // follows once the new engine is built.
        mMainThreadHandlerWrapper.sendEmptyMessage(MSG_TRACK_CHANGE_STARTED);

        releaseMediaPlayerEngine();

        createMediaPlayerEngine(mPlaylist.getUri());

        Bundle bundle = new Bundle();
        // The metadata comes from the new track's monitor, created by createMediaPlayerEngine just
        // above.
        bundle.putParcelable(BUNDLE_VIDEO_META_DATA, mVideoMetadataMonitor.getVideoMetadata());

        mMainThreadHandlerWrapper.sendMessageWithBundle(MSG_TRACK_CHANGED, bundle);

        mIsTrackChanging = false;
    }

    /**
     * Sets {@link #mNowPlayingIntent} while playback.
     * @param videoMetadata the VideoMetadata
     */
    private void setNowPlayingIntent(VideoMetadata videoMetadata) {
        // A single item reuses the launch intent with the seed and capability added. A playlist
        // gets a copied seed whose start position points at the current item.
        if (mPlaylist.getCount() <= 1) {
            // In case of as one contents.
            Intent intent = new Intent(mIntent);
            intent.putExtra("playlist_seed", mPlaylistSeed);
            intent.putExtra("capability_prefs", mCapability);

            // Save
            mNowPlayingIntent = intent;
        } else {
            // In case of as playlist.
            PlaylistSeed seed = mPlaylistSeed.copy();

            Uri uri = mPlaylist.getUri();
            String mimeType = null;
            String start = mPlaylist.getData();
            int offset = mPlaylist.getPosition();
            String title = mPlaylist.getTitle();

            PlaylistSeedParams params = seed.getParams();
            // The copied seed starts at the current index, with its database id and data string,
            // so relaunching resumes at this item.
            params.updateStartPosition(offset, videoMetadata.getDatabaseId(), start);

            mimeType = videoMetadata.getMimeType();
            // The MIME type is taken from the metadata and falls back to the seed params when
            // empty.
            if (TextUtils.isEmpty(mimeType)) {
                // Fall back to the mime type of the seed params.
                mimeType = params.getMimeType();
            }

            Intent intent = new Intent(mIntent);
            intent.setDataAndType(uri, mimeType);
            intent.putExtra("playlist_seed", seed);
            intent.putExtra("capability_prefs", mCapability);
            intent.putExtra(Intent.EXTRA_TITLE, title);

            // Save
            mNowPlayingIntent = intent;
        }
    }

    /**
     * Nothing is written when the monitor or metadata is gone, the content is live, the config
     * disables bookmarks, the position is -1 or it equals the stored bookmark. For example, 42000
     * against a stored 42000 writes nothing.
     */
    private void setBookmarkImpl(int bookmark) {

        // mVideoMetadataMonitor is null after the engine has been released.
        if (mVideoMetadataMonitor == null) {
            return;
        }

        final VideoMetadata videoMetadata = mVideoMetadataMonitor.getVideoMetadata();
        if (videoMetadata == null || videoMetadata.isLiveContent()) {
            // No need to set bookmark.
            return;
        }

        if (!mVideoConfig.updateBookmark() || bookmark == -1
                || bookmark == videoMetadata.getBookmark()) {
            // No need to update bookmark in database.
            return;
        }

        videoMetadata.setBookmark(bookmark);
        // The new value is set on the cached metadata and then saved asynchronously by the
        // monitor.
        mVideoMetadataMonitor.setVideoMetadataAsync();
    }

    private void setBookmark() {
        setBookmarkImpl(mPositionMonitor.getBookMarkPosition());
    }

    /**
     * Sends an error message to the UI thread.
     * @param errorBundle an optional bundle with error data
     */
    private void sendErrorMessage(Bundle errorBundle) {
        // A null bundle is replaced with one holding only the generic failure message, so the UI
        // always gets error text.
        if (errorBundle == null) {
            errorBundle = new Bundle();
            errorBundle.putString("error_message",
                    mContext.getString(R.string.video_playback_error_generic_failure_txt));
        }
        mMainThreadHandlerWrapper.sendErrorMessage(MSG_PLAYBACK_ERROR, errorBundle);
    }

    private TrackInfo getSelectedSubtitleTrackInfo() {
        TrackInfo retTrackInfo = null;

        // The selected stream index is mapped to a position in the TrackInfo array. A -1 at either
        // step returns null.
        int streamIndex = mTrackSelectionManager.getSelectedTrackIndex(IPlayer.StreamType.Subtitle);
        if (streamIndex != -1) {
            TrackInfo[] trackInfo = mTrackSelectionManager.getTrackInfo();
            int selectedIndex = TrackSelectionManager.getTrackInfoIndex(
                    trackInfo, IPlayer.StreamType.Subtitle, streamIndex);
            if (selectedIndex != -1) {
                retTrackInfo = trackInfo[selectedIndex];
            }
        }

        return retTrackInfo;
    }

    private ISubtitleAdapter getSubtitleAdapter(Uri uri) {
        // Only the timed text track type 3 returns the adapter that was also given to the engine;
        // any other selection leaves rendering to the engine.
        TrackInfo selectedTrackInfo = getSelectedSubtitleTrackInfo();
        if (selectedTrackInfo == null) {
            return null;
        }
        // 3 is the timed text track type
        if (selectedTrackInfo.getTrackType() == 3) {
            return mTtsAdapter;
        }
        return null;
    }

    private void prepareSubtitleHandler() {
        if (mSubtitleHandler == null) {
            return;
        }
        // Enabled closed captions take priority over subtitles. Captions refresh every 16 ms and
        // subtitles every 100 ms.
        if (mHasClosedCaptionData && mClosedCaptionManager.isClosedCaptionEnabled()) {
            if (mClosedCaptionSurfaceHolder != null && mCffMetadataRetriever != null) {
                mSubtitleHandler.prepare(mClosedCaptionSurfaceHolder, mSubtitleVisibility,
                        mCffMetadataRetriever);
                setProgressRefreshInterval(16);
                return;
            }
        } else if (mTrackSelectionManager.isSubtitleEnabled()) {
            ISubtitleAdapter adapter = getSubtitleAdapter(mPlaylist.getUri());
            if (mSubtitleSurfaceHolder != null && adapter != null) {
                mSubtitleHandler.prepare(mSubtitleSurfaceHolder, mSubtitleVisibility,
                        adapter);
                setProgressRefreshInterval(100);
                return;
            }
        }

        // no valid preparation has been done.
        mSubtitleHandler.clear();
        mSubtitleHandler.release();
    }

    private void prepare() {
        mTrackSelectionManager.prepareMediaPlayerEngine();
    }

    private void release() {
        // The display is detached before the engine is released, and the field is then set to null
        // for the null checks elsewhere.
        setDisplay(null);
        mMediaPlayerEngine.release();
        mMediaPlayerEngine = null;
    }

    private boolean isDrmContent() {
        boolean ret = false;
        try {
            // An IllegalArgumentException from the DRM check is logged, and the content counts as
            // not DRM-protected.
            ret = DrmChecker.isDrmContent(mContext, mPlaylist.getUri());
        } catch (IllegalArgumentException e) {
            Logger.w("Utils.isDrmContent() is failed by IllegalArgumentException! "
                    + e.getMessage());
        }
        return ret;
    }

    private void play() {
        mMediaPlayerEngine.play();
    }


    private void fastforward(final float newPlaybackSpeed, final boolean fromPause, final boolean enableSeekPopup) {
        // Notify UI about incoming winding
        Object[] obj = new Object[]{newPlaybackSpeed, true};
        mMainThreadHandlerWrapper.sendMessageWithObject(MSG_START_WINDING, obj);
        // Do start winding
        mMediaPlayerEngine.fastforward(newPlaybackSpeed, fromPause, enableSeekPopup);
    }

    private void rewind(final float newPlaybackSpeed, final boolean fromPause, final boolean enableSeekPopup){
        Object[] obj = new Object[]{newPlaybackSpeed, false};
        mMainThreadHandlerWrapper.sendMessageWithObject(MSG_START_WINDING, obj);
        mMediaPlayerEngine.rewind(newPlaybackSpeed, fromPause, enableSeekPopup);
    }

    private void stopSeek() {
        // The engine stops seeking first, then the subtitle handler resumes after the seek.
        mMediaPlayerEngine.stopSeek();
        mSubtitleHandler.onSeekStopped();
    }

    private void pause() {
        mMediaPlayerEngine.pause();
    }

    private void reset() {
        mMediaPlayerEngine.reset();
    }

    private void stop() {
        mMediaPlayerEngine.stop();
    }

    private void seekTo(int msec) {
        // Records the target for MSG_STOP_SEEK and clears subtitle cues at the new position.
        mLastSeekPos = msec;
        mMediaPlayerEngine.seekTo(msec);
        mSubtitleHandler.clear(msec);
    }

    private void setProgressRefreshInterval(int intervalMS) {
        if (mMediaPlayerEngine != null) {
            mMediaPlayerEngine.setProgressRefreshInterval(intervalMS);
        }
    }

    /**
     * The target is clamped to the duration. For example, current 10000, duration 12000 and skip
     * 5000 flash to 12000 but return 5000, the requested skip; already at the end, it returns -1.
     */
    private int flashForward(int skipDurationMs) {
        if (mMediaPlayerEngine != null) {
            final int currentPos = mMediaPlayerEngine.getCurrentPosition();
            final int duration = mMediaPlayerEngine.getDuration();
            if (currentPos >= duration) {
                return -1;
            }
            int nextPos = currentPos + skipDurationMs;
            if (nextPos > duration) {
                nextPos = duration;
            }
            mMediaPlayerEngine.flash(nextPos);
            return skipDurationMs;
        }
        return -1;
    }

    /**
     * The target is clamped at 0. For example, current 3000 and skip 10000 flash to 0 and return
     * 10000; at position 0 or before, it returns -1.
     */
    private int flashRewind(int skipDurationMs) {
        if (mMediaPlayerEngine != null) {
            final int currentPos = mMediaPlayerEngine.getCurrentPosition();
            if (currentPos <= 0) {
                return -1;
            }
            int prevPos = currentPos - skipDurationMs;
            if (prevPos < 0) {
                prevPos = 0;
            }
            mMediaPlayerEngine.flash(prevPos);
            return skipDurationMs;
        }
        return -1;
    }

    private void sendUpdatedMetadata(VideoMetadata videoMetadata) {
        Bundle metaData = new Bundle();
        metaData.putParcelable(BUNDLE_VIDEO_META_DATA, videoMetadata);
        mMainThreadHandlerWrapper.sendMessageWithBundle(MSG_METADATA_UPDATE, metaData);
    }

    /**
     * Does nothing without an engine. A null caller detaches the display; otherwise the caller
     * attaches its own surface to the engine.
     */
    private void setDisplay(SetDisplaySafeCaller setDisplaySafeCaller) {
        if (mMediaPlayerEngine == null) {
            return;
        }
        if (setDisplaySafeCaller != null) {
            setDisplaySafeCaller.setDisplay(mMediaPlayerEngine);
        } else {
            mMediaPlayerEngine.setDisplay(null);
        }
    }

    private boolean isOnlineLiveContent(SemcMetaData metaData) {
        // Null engine metadata means the content is not treated as live.
        return metaData != null && mPlaylist.isOnlineContent() && !metaData.isSeekAvailable();
    }

    private void setSubtitleEnable(boolean enable) {
        // Don't enable SubtitleHandler before prepared done
        if (mSubtitleHandler != null && mSubtitleHandler.isPrepared()) {
            mSubtitleHandler.enable(enable);
        }
    }

    private boolean isForceTrackChangeEnabled() {
        // Track changes are allowed unless the metadata says the content is live; missing metadata
        // counts as not live.
        VideoMetadata videoMetadata = mVideoMetadataMonitor.getVideoMetadata();
        return videoMetadata == null || !videoMetadata.isLiveContent();
    }

    /**
     * Moves one back in the playlist.
     * @return true if moved, otherwise false
     */
    private boolean movePrevTrackTrack() {
        // When there is no previous item, the position is set to 0 and false is returned, so
        // callers restart the first track instead of changing tracks.
        if (mPlaylist.prev()) {
            return true;
        } else {
            mPlaylist.setPosition(0);
            return false;
        }
    }

    /**
     * Move the next track according to the play mode.
     * @param playMode The PlayMode to move by.
     * @return True for returning next track, otherwise false.
     */
    private boolean moveNextTrack(UserSetting.PlayMode playMode) {
        // ONE never advances and ONE_REPEAT stays on the same item. SEQUENTIAL with 3 items at
        // index 2 returns false, while SEQUENTIAL_REPEAT gives (2+1)%3 = 0; any other mode returns
        // false.
        if (UserSetting.PlayMode.PLAY_MODE_ONE.equals(playMode)) {
            return false;
        }

        if (UserSetting.PlayMode.PLAY_MODE_ONE_REPEAT.equals(playMode)) {
            return true;
        }

        int size = mPlaylist.getCount();
        int index = mPlaylist.getPosition();

        if (UserSetting.PlayMode.PLAY_MODE_SEQUENTIAL.equals(playMode)) {
            int nextIndex = index + 1;
            if (nextIndex < size) {
                mPlaylist.setPosition(nextIndex);
                return true;
            } else {
                return false;
            }

        } else if (UserSetting.PlayMode.PLAY_MODE_SEQUENTIAL_REPEAT.equals(playMode)) {
            int nextIndex = (index + 1) % size;
            mPlaylist.setPosition(nextIndex);
            return true;
        }

        return false;
    }

    private boolean hasClosedCaptionData(Uri uri) {
        // Closed captions need both the global config switch and a .M4T sidecar next to the media.
        return Config.isEnableClosedCaptionSupport()
                && PathUtils.hasExtraFile(uri, ".M4T");
    }

    private static boolean isValidAudioSessionId(int audioSessionId) {
        return audioSessionId != INVALID_AUDIO_SESSION_ID;
    }
}
