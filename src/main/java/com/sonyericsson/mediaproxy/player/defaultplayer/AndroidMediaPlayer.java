/*
 * AndroidMediaPlayer adapts the platform MediaPlayer to the IMediaPlayer interface. Playback,
 * lifecycle and data-source calls go straight to the wrapped player, so the platform's state rules
 * and IllegalStateException apply unchanged. Each listener setter installs a platform listener
 * that passes this adapter, not the platform player, to the caller's listener. Metadata is read
 * through a MediaPlayerProxy built over the same player, and platform track info is copied into
 * TrackInfo objects with defaults for missing fields.
 */
package com.sonyericsson.mediaproxy.player.defaultplayer;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayerProxy;
import android.media.MetadataProxy;
import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.sonyericsson.mediaproxy.player.IMediaPlayer;
import com.sonyericsson.mediaproxy.player.Metadata;
import com.sonyericsson.mediaproxy.player.TrackInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AndroidMediaPlayer implements IMediaPlayer {
    private static final String UNDEFINED_LANGUAGE_CODE = "und";
    /**
     * The one platform player that every forwarding method uses; it is created once in the
     * constructor and is never replaced.
     */
    private final MediaPlayer mPlayer;
    /**
     * Used only by getMetadata to reach metadata that the plain MediaPlayer calls do not expose.
     */
    private final MediaPlayerProxy mProxy;

    public AndroidMediaPlayer() {
        mPlayer = new MediaPlayer();
        // The proxy wraps the same mPlayer instance, so the metadata it returns belongs to this
        // player's current data source.
        mProxy = MediaPlayerProxy.createProxy(mPlayer);
    }

    @Override
    public void play() throws IllegalStateException {
        mPlayer.start();
    }

    @Override
    public void pause() throws IllegalStateException {
        mPlayer.pause();
    }

    @Override
    public void stop() throws IllegalStateException {
        mPlayer.stop();
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public void reset() {
        mPlayer.reset();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        mPlayer.prepare();
    }

    @Override
    public void prepareAsync() throws IOException, IllegalStateException {
        mPlayer.prepareAsync();
    }

    @Override
    public void seekTo(int miliseconds) throws IllegalStateException {
        // The position is in milliseconds and is passed through unchanged.
        mPlayer.seekTo(miliseconds);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        mPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(String path, long offset, long lenth) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        // The file at path is opened here and only a range of it is handed to the player: for
        // example, offset 1024 and length 4096 play just those bytes of the file.
        File file = new File(path);

        // A missing or unreadable file fails here with an IOException, before the player is
        // touched.
        FileInputStream is = new FileInputStream(file);
        try {
            mPlayer.setDataSource(is.getFD(), offset, lenth);
        } finally {
            // Closing in finally releases the stream even when setDataSource throws. MediaPlayer
            // lets the caller close the descriptor once setDataSource returns.
            is.close();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) throws IllegalStateException {
        mPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setVideoScalingMode(int mode) throws IllegalStateException, IllegalArgumentException {
        mPlayer.setVideoScalingMode(mode);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setAudioStreamType(int audioManager) {
        mPlayer.setAudioStreamType(audioManager);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // Each call replaces the previous platform listener. A null listener still installs a
        // wrapper, which then does nothing when the event fires.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (listener != null) {
                    listener.onPrepared(AndroidMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (listener != null) {
                    // The caller's return value goes back to MediaPlayer, which uses it to tell
                    // whether the info event was handled.
                    return listener.onInfo(AndroidMediaPlayer.this, what, extra);
                }
                // Without a listener the event is reported as not handled.
                return false;
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.onCompletion(AndroidMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (listener != null) {
                    // MediaPlayer treats a false result from its error listener as unhandled and
                    // then calls its completion listener, so this return value decides whether
                    // completion follows an error.
                    return listener.onError(AndroidMediaPlayer.this, what, extra);
                }
                return false;
            }
        });
    }

    @Override
    public void setOnBufferingUpdatedListener(final OnBufferingUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (listener != null) {
                    // The percent value from the platform is forwarded without scaling.
                    listener.onBufferingUpdate(AndroidMediaPlayer.this, percent);
                }
            }
        });
    }

    @Override
    public void setOnSeekCompletedListener(final OnSeekCompleteListener listener) {
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (listener != null) {
                    listener.onSeekComplete(AndroidMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (listener != null) {
                    listener.onVideoSizeChanged(AndroidMediaPlayer.this, width, height);
                }
            }
        });
    }

    @Override
    public void selectTrack(int index) throws IllegalStateException {
        // The index uses the same positions as the array from getTrackInfo, because the conversion
        // keeps the platform's order.
        mPlayer.selectTrack(index);
    }

    @Override
    public void deselectTrack(int index) throws IllegalStateException {
        mPlayer.deselectTrack(index);
    }

    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        // A null result from the platform becomes TrackInfo.EMPTY_ARRAY, so callers do not need to
        // check for null.
        return convertTrackInfos(mPlayer.getTrackInfo());
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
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
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    @Override
    public Object getMetadata(boolean update_only, boolean apply_filter) {
        // Both flags are passed to the proxy as given. A null proxy result is returned as null.
        MetadataProxy proxyMetadata = mProxy.getMetadata(update_only, apply_filter);
        if (proxyMetadata == null) {
            return null;
        }
        // Only the seek-available and pause-available flags are kept. Any other metadata from the
        // proxy is not carried over.
        return new Metadata(proxyMetadata.isSeekAvailable(), proxyMetadata.isPauseAvailable());
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener) {
        mPlayer.setOnTimedTextListener(listener);
    }

    @Override
    public void addTimedTextSource(String path, String mimeType) {
        // Ignore IllegalArgumentException when invalid mime type. Ignore
        // IOException when file cannot be opened. Ignore IllegalStateException
        // when addTimedTextSource is called in an invalid state.
        try {
            // The RuntimeException catch covers both IllegalArgumentException and
            // IllegalStateException, so this method returns normally after any of the failures
            // listed above.
            mPlayer.addTimedTextSource(path, mimeType);
        } catch (IOException e) {
            // Ignore
        } catch (RuntimeException e) {
            // Ignore
        }
    }

    /**
     * Builds an output array with the same length and order as the input. For example, a platform
     * track with an empty language and no format becomes (its track type, "und", "unknown").
     */
    private TrackInfo[] convertTrackInfos(MediaPlayer.TrackInfo[] trackInfo) {
        if (trackInfo == null) {
            return TrackInfo.EMPTY_ARRAY;
        }
        TrackInfo[] newTrackInfos = new TrackInfo[trackInfo.length];
        for (int i = 0; i < trackInfo.length; i++) {
            // These defaults stay in place for a null entry, which becomes (0, null, "unknown").
            int streamType = 0;
            String language = null;
            String mimeType;
            if (trackInfo[i] != null) {
                // if some track information is null, [0 , null , unknown] will be set.

                streamType = trackInfo[i].getTrackType();

                language = trackInfo[i].getLanguage();
                // isEmpty is true for both null and "", so every non-null entry ends up with a
                // language code.
                if (TextUtils.isEmpty(language)) {
                    language = UNDEFINED_LANGUAGE_CODE;
                }

                mimeType = "unknown";
                MediaFormat mediaFormat = trackInfo[i].getFormat();
                if (mediaFormat != null) {
                    // The MIME type is read only when the format has the KEY_MIME key. Otherwise
                    // the "unknown" set above is kept.
                    if (mediaFormat.containsKey(MediaFormat.KEY_MIME)) {
                        mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                    }
                }
            } else {
                mimeType = "unknown";
            }

            // The raw platform track type is stored unchanged here; mapping it to a stream
            // category is left to callers.
            newTrackInfos[i] = new TrackInfo(streamType, language, mimeType);
        }
        return newTrackInfos;
    }

}
