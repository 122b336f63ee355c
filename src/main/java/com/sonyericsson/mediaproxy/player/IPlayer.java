/*
 * Declares a richer player contract than IMediaPlayer. Preparation can take audio and subtitle
 * choices as SelectedTrack values and returns a SelectedTrack array. Playback speed, mute and a
 * separate subtitle surface can be set, and callers can ask isMethodSupported before using an
 * operation. Listener callbacks receive the IPlayer, completion carries a Bundle of error details,
 * and info and error codes are shared as constants.
 */
package com.sonyericsson.mediaproxy.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.sonyericsson.mediaproxy.player.common.Method;

import java.io.IOException;

public interface IPlayer {

    /**
     * These values and names match the MEDIA_INFO constants of android.media.MediaPlayer.
     */
    public final static int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    public final static int MEDIA_INFO_BUFFERING_START = 701;

    public final static int MEDIA_INFO_BUFFERING_END = 702;

    public final static int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    public final static int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /**
     * 1, 100 and 200 match the MediaPlayer error constants of the same names.
     */
    public final static int MEDIA_ERROR_UNKNOWN = 1;

    public final static int MEDIA_ERROR_SERVER_DIED = 100;

    public final static int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    public final static int MEDIA_ERROR_AUDIO_NOT_PLAYING = 804;

    public final static int MEDIA_ERROR_VIDEO_NOT_PLAYING = 805;

    /**
     * Unit rate for setPlaySpeed, which also takes a float.
     */
    public static final float NORMAL_PLAY_SPEED = 1.0f;

    enum StreamType {
        Audio, Subtitle, Unknown
    }

    /**
     * How a DTCP-IP protected stream can be seeked: by time or by byte range.
     */
    enum DtcpSeekType {
        Time, Byte
    }

    void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException;

    void prepare() throws IOException, IllegalStateException;

    /**
     * Takes the audio and subtitle choices up front and returns the resulting SelectedTrack array
     * directly.
     */
    SelectedTrack[] prepare(SelectedTrack track, SelectedTrack subtitle) throws IOException,
            IllegalStateException;

    void prepareAsync() throws IOException, IllegalStateException;

    /**
     * Same as the two-track prepare, plus a start position in msec, the unit seekTo also takes.
     */
    SelectedTrack[] prepareAndSeek(SelectedTrack audioTrack, SelectedTrack subtitleTrack, int msec)
            throws IOException, IllegalStateException;

    /**
     * The asynchronous form returns nothing; the resulting tracks arrive as the SelectedTrack
     * array in OnPreparedListener.onPrepared.
     */
    void prepareAsync(SelectedTrack track, SelectedTrack subtitle)
            throws IOException, IllegalStateException;

    /**
     * Unlike stop and pause, start declares no IllegalStateException; IMediaPlayer calls the same
     * step play.
     */
    void start();

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnAutoStartedListener(OnAutoStartedListener listener);

    void setOnAutoPausedListener(OnAutoPausedListener listener);

    int getVideoWidth();

    int getVideoHeight();

    void release();

    void reset();

    void setAudioStreamType(int streamType);

    boolean isPlaying();

    void seekTo(int msec) throws IllegalStateException;

    int getCurrentPosition();

    void setPlaySpeed(float speed) throws IllegalStateException;

    void setDisplay(SurfaceHolder sh);

    /**
     * Subtitles get their own surface, separate from the one given to setDisplay.
     */
    void setSubtitleSurfaceHolder(SurfaceHolder sh);

    int getDuration();

    void setScreenOnWhilePlaying(boolean screenOn);

    int getAudioSessionId();

    TrackInfo[] getTrackInfo() throws IllegalStateException;

    void deselectTrack(int index) throws IllegalStateException;

    void selectTrack(int index) throws IllegalStateException;

    void setVideoScalingMode(int mode) throws IllegalStateException, IllegalArgumentException;

    Object getMetadata(boolean update, boolean apply_filter);

    void setMute(boolean isMute);

    ErrorDetail getErrorDetail();

    void setOnDurationChangedListener(OnDurationChangedListener listener);

    /**
     * Lets callers check whether an operation, named by a Method value, is available before
     * invoking it.
     */
    boolean isMethodSupported(Method method);

    public interface OnDurationChangedListener {

        /**
         * Delivers the new duration as an int, the same type getDuration returns.
         */
        void onDurationChanged(IPlayer mp, int duration);
    }

    public interface OnAutoStartedListener {

        void onAutoStarted(IPlayer p);

    }

    public interface OnAutoPausedListener {

        void onAutoPaused(IPlayer mp);
    }

    public interface OnSubtitleDataListener {

        void onSubtitleData(IPlayer mp, SubtitleData data);
    }

    public interface OnVideoSizeChangedListener {

        public void onVideoSizeChanged(IPlayer mp, int width, int height);
    }

    public interface OnSeekCompleteListener {

        public void onSeekComplete(IPlayer mp);
    }

    public interface OnPreparedListener {

        /**
         * Unlike IMediaPlayer's version, this callback also carries the track array, which the
         * prepareAsync overloads do not return.
         */
        public void onPrepared(IPlayer mp, SelectedTrack[] tracks);
    }

    public interface OnBufferingUpdateListener {

        public void onBufferingUpdate(IPlayer mp, int percent);
    }

    public interface OnInfoListener {

        boolean onInfo(IPlayer mp, int what, int extra);
    }

    public interface OnErrorListener {

        boolean onError(IPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {

        /**
         * Completion carries a Bundle of error details, separate from the ErrorDetail that
         * getErrorDetail returns.
         */
        void onCompletion(IPlayer mp, Bundle errorDetails);
    }
}
