/*
 * Declares a media player contract whose operations follow android.media.MediaPlayer, with
 * playback started through play(). Events are reported through nested listener interfaces that
 * receive an IMediaPlayer instead of the platform class. Timed text is the exception: its listener
 * is the platform's own MediaPlayer.OnTimedTextListener.
 */
package com.sonyericsson.mediaproxy.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

public interface IMediaPlayer {

    void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException;

    /**
     * Unlike the other two setDataSource overloads, this one declares only IOException.
     */
    void setDataSource(String path) throws IOException;

    /**
     * offset and length select a portion of the source named by url.
     */
    void setDataSource(String url, long offset, long length) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException;

    void prepare() throws IOException, IllegalStateException;

    void prepareAsync() throws IOException, IllegalStateException;

    void play() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    /**
     * These setter names differ from their listener types (BufferingUpdated against
     * OnBufferingUpdateListener, SeekCompleted against OnSeekCompleteListener), so match on the
     * parameter type when implementing.
     */
    void setOnBufferingUpdatedListener(OnBufferingUpdateListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnSeekCompletedListener(OnSeekCompleteListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    int getVideoWidth();

    int getVideoHeight();

    void release();

    void reset();

    void setAudioStreamType(int streamtype);

    boolean isPlaying();

    void seekTo(int msec) throws IllegalStateException;

    int getCurrentPosition();

    int getDuration();

    void setDisplay(SurfaceHolder sh);

    void setScreenOnWhilePlaying(boolean screenOn);

    void setVolume(float leftVolume, float rightVolume) throws IllegalStateException;

    int getAudioSessionId();

    /**
     * TrackInfo here resolves to this package's own type, not the platform MediaPlayer.TrackInfo,
     * since only MediaPlayer itself is imported.
     */
    TrackInfo[] getTrackInfo() throws IllegalStateException;

    void deselectTrack(int index) throws IllegalStateException;

    void selectTrack(int index) throws IllegalStateException;

    void setVideoScalingMode(int mode) throws IllegalStateException, IllegalArgumentException;

    /**
     * Returned as Object, so callers must cast it to whatever type an implementation produces.
     */
    Object getMetadata(boolean update, boolean apply_filter);

    void addTimedTextSource(String path, String mimeType);

    void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener);

    public interface OnAutoStartedListener {

        void onAutoStarted(IMediaPlayer p);

    }

    public interface OnAutoPausedListener {

        void onAutoPaused(IMediaPlayer mp);
    }

    public interface OnSubtitleDataListener {

        /**
         * The SubtitleData passed here holds its own copy of the subtitle bytes and hands out
         * copies from getData.
         */
        void onSubtitleData(IMediaPlayer mp, SubtitleData data);
    }

    public interface OnVideoSizeChangedListener {

        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    public interface OnSeekCompleteListener {

        public void onSeekComplete(IMediaPlayer mp);
    }

    public interface OnPreparedListener {

        public void onPrepared(IMediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {

        public void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    public interface OnInfoListener {

        /**
         * Info and error callbacks return a boolean, unlike the other listeners in this interface,
         * which return nothing.
         */
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    public interface OnErrorListener {

        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {

        void onCompletion(IMediaPlayer mp);
    }
}
