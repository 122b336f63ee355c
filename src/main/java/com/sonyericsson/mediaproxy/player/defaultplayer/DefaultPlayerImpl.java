/*
 * Wraps the platform player, through AndroidMediaPlayer, in the IPlayer interface and tracks its
 * own State. Guarded calls check that state with State.isValid first, so misuse throws
 * IllegalStateException before reaching the platform. Platform callbacks update the state and are
 * forwarded through a PlayerNotifier. Both prepare paths mark the player Prepared, tell the
 * winding helper and attach the optional timed text file before selecting tracks; the asynchronous
 * path keeps the wanted tracks until the platform reports it is prepared. Play speed goes to
 * SeekWindingUtil, which seeks through WindingAdapter and ends through WindingListener.
 */
package com.sonyericsson.mediaproxy.player.defaultplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.sonyericsson.mediaproxy.player.ErrorDetail;
import com.sonyericsson.mediaproxy.player.IMediaPlayer;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;
import com.sonyericsson.mediaproxy.player.common.Method;
import com.sonyericsson.mediaproxy.player.common.PlayerNotifier;
import com.sonyericsson.mediaproxy.player.common.State;
import com.sonyericsson.mediaproxy.player.common.TrackSelectionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@link IPlayer} on top of the platform's MediaPlayer (through {@link AndroidMediaPlayer}).
 * It keeps the player state, selects audio and subtitle tracks when prepared, mutes through the
 * volume and winds at other speeds by periodic seeks ({@link SeekWindingUtil}).
 */
public class DefaultPlayerImpl implements IPlayer {

    private static final String TAG = "MediaProxyPlayer";

    /**
     * Mime type passed with the timed text file when it is added as a source.
     */
    private static final String TIMED_TEXT_MIME_TYPE = "application/x-subrip";

    private final IMediaPlayer mPlayer;

    private final PlayerNotifier mNotifier;

    private final SeekWindingUtil mSeekWindingUtil;

    private final String mTimedTextPath;

    /**
     * Installed on the platform player only after a timed text file has been added.
     */
    private final MediaPlayer.OnTimedTextListener mTimedTextListener;

    /**
     * The player's state as this class sees it, changed only by this class and its listeners; each
     * checkState call reads it.
     */
    private State mState = State.Idle;

    private OnPreparedListener mOnPreparedListener;

    /**
     * Tracks wanted by prepareAsync, kept until onPreparedAsync selects them.
     */
    private SelectedTrack mAsyncAudioTrack;

    private SelectedTrack mAsyncSubtitleTrack;

    /**
     * Creates a player without a timed text source.
     */
    public DefaultPlayerImpl() {
        this(null, null);
    }

    /**
     * Creates a player that adds a timed text (subtitle) file once prepared.
     *
     * @param timedTextPath the path of the timed text file, or null
     * @param timedTextListener told of each timed text, or null
     */
    public DefaultPlayerImpl(String timedTextPath, MediaPlayer.OnTimedTextListener timedTextListener) {
        mTimedTextPath = timedTextPath;
        mTimedTextListener = timedTextListener;
        mPlayer = new AndroidMediaPlayer();
        mNotifier = new PlayerNotifier(this);
        mSeekWindingUtil = new SeekWindingUtil(new WindingAdapter(), new WindingListener());
        // Video content is wound with the video update interval of SeekWindingUtil.
        mSeekWindingUtil.setSeekUpdateTime(SeekWindingUtil.UPDATE_TIME_VIDEO);
        mPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Every prepared callback goes through onPreparedAsync, which acts only while an
                // asynchronous prepare is under way.
                onPreparedAsync();
            }
        });
        mPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // PlaybackCompleted still allows start, seekTo and pause.
                mState = State.PlaybackCompleted;
                mNotifier.notifyCompletion();
            }
        });
        mPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Once in Error, only calls that State allows there, such as reset and release,
                // pass checkState.
                mState = State.Error;
                mNotifier.notifyError(what, extra);
                return true;
            }
        });
        mPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                mNotifier.notifyInfo(what, extra);
                return true;
            }
        });
        mPlayer.setOnBufferingUpdatedListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                mNotifier.notifyBufferingUpdate(percent);
            }
        });
        mPlayer.setOnSeekCompletedListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                mNotifier.notifySeekComplete();
            }
        });
        mPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
                mNotifier.notifyVideoSizeChanged(width, height);
            }
        });
    }

    /**
     * Throws before anything reaches the platform player, with a message such as "start() is not
     * valid in state Idle".
     */
    private void checkState(Method method, String name) {
        if (!mState.isValid(method)) {
            throw new IllegalStateException(name + "() is not valid in state " + mState);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        checkState(Method.SetDataSource, "setDataSource");
        mPlayer.setDataSource(context, uri);
        // The state changes only after the platform call returns, so a thrown exception leaves the
        // player Idle.
        mState = State.Initialized;
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        // Allowed from Initialized or Stopped, as State.isValid gives for Prepare.
        checkState(Method.Prepare, "prepare");
        mPlayer.prepare();
        onPreparedSync();
    }

    @Override
    public SelectedTrack[] prepare(SelectedTrack track, SelectedTrack subtitle) throws IOException,
            IllegalStateException {
        prepare();
        // Tracks are chosen only after preparing, once the track list can be read.
        return selectTracks(track, subtitle);
    }

    @Override
    public void prepareAsync() throws IOException, IllegalStateException {
        // With no wanted tracks, onPreparedAsync selects nothing and reports
        // SelectedTrack.UNSELECTED.
        prepareAsync(null, null);
    }

    @Override
    public SelectedTrack[] prepareAndSeek(SelectedTrack audioTrack, SelectedTrack subtitleTrack,
            int msec) throws IOException, IllegalStateException {
        SelectedTrack[] selected = prepare(audioTrack, subtitleTrack);
        // Zero or a negative position means playing from the start, so no seek is issued.
        if (msec > 0) {
            mPlayer.seekTo(msec);
        }
        return selected;
    }

    @Override
    public void prepareAsync(SelectedTrack track, SelectedTrack subtitle) throws IOException,
            IllegalStateException {
        checkState(Method.PrepareAsync, "prepareAsync");
        mAsyncAudioTrack = track;
        mAsyncSubtitleTrack = subtitle;
        // Preparing is set before the platform call so that onPreparedAsync accepts the prepared
        // callback.
        mState = State.Preparing;
        mPlayer.prepareAsync();
    }

    /**
     * Shared by both prepare paths: the winding helper is told and the subtitle file attached
     * before any track is selected.
     */
    private void onPreparedSync() {
        mState = State.Prepared;
        mSeekWindingUtil.onPlayerPrepared();
        addTimedTextSource();
    }

    private void onPreparedAsync() {
        if (mState != State.Preparing) {
            // A synchronous prepare() was told already.
            return;
        }
        onPreparedSync();
        final SelectedTrack[] selected = selectTracks(mAsyncAudioTrack, mAsyncSubtitleTrack);
        // The listener is captured now, so a later setOnPreparedListener call does not change who
        // receives this result.
        final OnPreparedListener listener = mOnPreparedListener;
        if (listener != null) {
            mNotifier.postRunnable(new Runnable() {
                @Override
                public void run() {
                    listener.onPrepared(DefaultPlayerImpl.this, selected);
                }
            });
        }
    }

    private void addTimedTextSource() {
        if (!TextUtils.isEmpty(mTimedTextPath)) {
            // The file is added on each prepare, including a new prepare after stop.
            mPlayer.addTimedTextSource(mTimedTextPath, TIMED_TEXT_MIME_TYPE);
            if (mTimedTextListener != null) {
                mPlayer.setOnTimedTextListener(mTimedTextListener);
            }
        }
    }

    /**
     * Selects the asked audio and subtitle tracks, by track index or by language.
     *
     * @return the selected tracks, by their index in the track list
     */
    private SelectedTrack[] selectTracks(SelectedTrack audio, SelectedTrack subtitle) {
        // Audio is selected before the subtitle, and each enters the result only if findTrack
        // found it. For example, audio at index 2 with no subtitle match gives one SelectedTrack
        // of index 2; no match at all gives UNSELECTED.
        TrackInfo[] infos = getTrackInfo();
        List<SelectedTrack> selected = new ArrayList<SelectedTrack>();
        int audioIndex = findTrack(infos, audio, StreamType.Audio);
        if (audioIndex >= 0) {
            mPlayer.selectTrack(audioIndex);
            selected.add(new SelectedTrack(audioIndex));
        }
        int subtitleIndex = findTrack(infos, subtitle, StreamType.Subtitle);
        if (subtitleIndex >= 0) {
            mPlayer.selectTrack(subtitleIndex);
            selected.add(new SelectedTrack(subtitleIndex));
        }
        return selected.isEmpty() ? SelectedTrack.UNSELECTED
                : selected.toArray(new SelectedTrack[selected.size()]);
    }

    /**
     * Resolves a wanted track to its index in infos, or -1 when it is null or nothing matches.
     */
    private static int findTrack(TrackInfo[] infos, SelectedTrack wanted, StreamType type) {
        if (wanted == null) {
            return -1;
        }
        if (wanted.getType() == SelectedTrack.Type.INDEX) {
            int index = wanted.getIndex();
            // An index is used only if it is in range and its track is of the asked stream type;
            // asking audio with the index of a video track gives -1.
            if (index >= 0 && index < infos.length
                    && TrackSelectionUtil.getStreamType(infos[index].getTrackType()) == type) {
                return index;
            }
            return -1;
        }
        // By language, the tracks of the type are gathered with their languages, null taken as an
        // empty string. For example, infos [video, audio en, audio fr] give indices [1, 2] and
        // languages [en, fr], so a match at position 1 returns track 2.
        List<Integer> indices = new ArrayList<Integer>();
        List<String> languages = new ArrayList<String>();
        for (int i = 0; i < infos.length; i++) {
            if (TrackSelectionUtil.getStreamType(infos[i].getTrackType()) == type) {
                indices.add(i);
                languages.add(infos[i].getLanguage() == null ? "" : infos[i].getLanguage());
            }
        }
        if (indices.isEmpty()) {
            return -1;
        }
        int streamIndex = TrackSelectionUtil.findTrackIndex(
                languages.toArray(new String[languages.size()]), wanted.getLanguage());
        // A negative or out-of-range position from the matcher means no track is selected.
        return (streamIndex >= 0 && streamIndex < indices.size()) ? indices.get(streamIndex) : -1;
    }

    @Override
    public void start() {
        checkState(Method.Start, "start");
        mPlayer.play();
        mState = State.Started;
    }

    @Override
    public void stop() throws IllegalStateException {
        checkState(Method.Stop, "stop");
        // The winding timer is stopped first so that its periodic seeks do not run on a stopped
        // player.
        mSeekWindingUtil.stopTimer();
        mPlayer.stop();
        mState = State.Stopped;
    }

    @Override
    public void pause() throws IllegalStateException {
        checkState(Method.Pause, "pause");
        // Winding ends on pause too, so resuming plays at normal speed unless setPlaySpeed is
        // called again.
        mSeekWindingUtil.stopTimer();
        mPlayer.pause();
        mState = State.Paused;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // Kept here as well because onPreparedAsync calls it directly with the selected tracks.
        mOnPreparedListener = listener;
        mNotifier.setOnPreparedListener(listener);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mNotifier.setOnCompletionListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mNotifier.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mNotifier.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mNotifier.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mNotifier.setOnInfoListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mNotifier.setOnErrorListener(listener);
    }

    @Override
    public void setOnAutoStartedListener(OnAutoStartedListener listener) {
        mNotifier.setOnAutoStartedListener(listener);
    }

    @Override
    public void setOnAutoPausedListener(OnAutoPausedListener listener) {
        mNotifier.setOnAutoPausedListener(listener);
    }

    @Override
    public void setOnDurationChangedListener(OnDurationChangedListener listener) {
        mNotifier.setOnDurationChangedListener(listener);
    }

    @Override
    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    @Override
    public void release() {
        // The winding helper and notifier are shut down before the platform player; once End is
        // set, only release passes checkState.
        mSeekWindingUtil.close();
        mNotifier.clear();
        mPlayer.release();
        mState = State.End;
    }

    @Override
    public void reset() {
        // Back in Idle, setDataSource is the only preparing call allowed again.
        mSeekWindingUtil.stopTimer();
        mPlayer.reset();
        mState = State.Idle;
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    @Override
    public boolean isPlaying() {
        // In Error or End this returns false without asking the platform player.
        return mState.isValid(Method.IsPlaying) && mPlayer.isPlaying();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        checkState(Method.SeekTo, "seekTo");
        mPlayer.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public void setPlaySpeed(float speed) throws IllegalStateException {
        checkState(Method.SetPlaySpeed, "setPlaySpeed");
        // The speed goes to the winding helper, not to the platform player; onSeekToHead resets it
        // to 1.0.
        mSeekWindingUtil.setPlaySpeed(speed);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mPlayer.setDisplay(sh);
    }

    @Override
    public void setSubtitleSurfaceHolder(SurfaceHolder sh) {
        // The platform player draws timed text through its listener, not on a surface of its own.
        Log.d(TAG, "setSubtitleSurfaceHolder is not supported by the default player.");
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        return mPlayer.getTrackInfo();
    }

    @Override
    public void deselectTrack(int index) throws IllegalStateException {
        mPlayer.deselectTrack(index);
    }

    @Override
    public void selectTrack(int index) throws IllegalStateException {
        mPlayer.selectTrack(index);
    }

    @Override
    public void setVideoScalingMode(int mode) throws IllegalStateException,
            IllegalArgumentException {
        mPlayer.setVideoScalingMode(mode);
    }

    @Override
    public Object getMetadata(boolean update, boolean applyFilter) {
        return mPlayer.getMetadata(update, applyFilter);
    }

    @Override
    public void setMute(boolean isMute) {
        // Muting is done through the volume: 0 on both channels when muted, full volume otherwise.
        float volume = isMute ? 0.0f : 1.0f;
        mPlayer.setVolume(volume, volume);
    }

    @Override
    public ErrorDetail getErrorDetail() {
        // The platform player reports codes only; the caller words the message from them.
        return null;
    }

    @Override
    public boolean isMethodSupported(Method method) {
        // False for the subtitle surface, chapters, error detail and flash seek, which this player
        // does not provide; true for every other method.
        switch (method) {
            case SetSubtitleSurfaceHolder:
            case GetNumOfChapter:
            case GetCurrentChapter:
            case NextChapter:
            case PrevChapter:
            case GetErrorDetail:
            case Flash:
                return false;
            default:
                return true;
        }
    }

    /**
     * Lets the winding seek the platform player.
     */
    private class WindingAdapter implements SeekWindingUtil.PlayerAdapter {

        @Override
        public void playPause() {
            // Toggles the platform player directly and leaves mState unchanged.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.play();
            }
        }

        @Override
        public long getElapsedTime() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public void changeElapsedTime(long position) {
            mPlayer.seekTo((int) position);
        }

        @Override
        public long getSeekableTime(long target) {
            // A target past the end is clamped to the duration, and an unknown duration of 0 or
            // less passes the target through. For example, duration 60000 and target 65000 give
            // 60000.
            long duration = getDuration();
            return (duration > 0 && target > duration) ? duration : target;
        }

        @Override
        public boolean isPlaying() {
            return mPlayer.isPlaying();
        }

        @Override
        public long getDuration() {
            return mPlayer.getDuration();
        }
    }

    /**
     * Ends the winding at the start or the end of the content.
     */
    private class WindingListener implements SeekWindingUtil.OnWindingSeekListener {

        @Override
        public void onSeekToEnd(boolean immediately) {
            // Winding past the end counts as completion, as the platform completion callback does:
            // the timer stops, the state becomes PlaybackCompleted and the listeners are told.
            mSeekWindingUtil.stopTimer();
            mState = State.PlaybackCompleted;
            mNotifier.notifyCompletion();
        }

        @Override
        public void onSeekToHead() {
            // Reaching the start stops winding and returns to normal speed, with no completion
            // reported.
            mSeekWindingUtil.stopTimer();
            mSeekWindingUtil.setPlaySpeed(1.0f);
        }
    }
}
