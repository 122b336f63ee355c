/*
 * Wraps two playback backends, a WalkmanPlayer and a DefaultPlayerImpl, and forwards each IPlayer
 * call to whichever one the latest data source chose. setDataSource first turns a content URI into
 * its media store DATA path, then sends file, http(s) or absolute paths that have a known
 * extension MIME type, and dtcpip URIs, to the Walkman player; everything else goes to the default
 * player. Surfaces, speed, stream type, mute, looping and screen-on are cached here so
 * setPlayerImpl can replay them onto the newly chosen backend. The switcher registers itself as
 * every listener of the active backend and relays each event to the client's listener. Control
 * calls throw IllegalStateException until a data source has been set, while queries return 0,
 * false or null instead.
 */
package com.sonyericsson.mediaproxy.player.walkmanplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;

import com.sonyericsson.mediaproxy.player.ErrorDetail;
import com.sonyericsson.mediaproxy.player.IPlayer;
import com.sonyericsson.mediaproxy.player.StreamInfo;
import com.sonyericsson.mediaproxy.player.common.Method;
import com.sonyericsson.mediaproxy.player.defaultplayer.DefaultPlayerImpl;

import java.io.IOException;

public class PlayerSwitcher implements IPlayer, IPlayer.OnErrorListener, IPlayer.OnCompletionListener,
        IPlayer.OnBufferingUpdateListener, IPlayer.OnInfoListener, IPlayer.OnSeekCompleteListener,
        IPlayer.OnVideoSizeChangedListener, IPlayer.OnPreparedListener {

    /**
     * Only the DATA column is requested, because resolveContentUri needs nothing but the stored
     * path.
     */
    private static final String[] URI_RESOLVE_PROJECTION = {
        MediaStore.MediaColumns.DATA,
    };

    private final Context mContext;
    private final WalkmanPlayer mWalkmanPlayer;
    private final DefaultPlayerImpl mAndroidPlayer;
    /**
     * Backend that receives delegated calls. It is null until the first setDataSource or
     * setDataSourceDtcpIp, and reset and release leave it set: they only detach its listeners.
     */
    private IPlayer mCurrentPlayer;

    /**
     * The settings below are kept even while no backend is active, so setPlayerImpl can apply them
     * to whichever backend is chosen next. The surfaces, stream type and screen-on flag are
     * written under the object lock, which setPlayerImpl also holds.
     */
    private SurfaceHolder mSurfaceHolder;
    private SurfaceHolder mSubtitleSurfaceHolder;
    private boolean mIsMute;
    private boolean mIsLooping;
    private boolean mScreenOnWhilePlaying;
    /**
     * The default is the music stream, and it is pushed to every chosen backend even if the client
     * never sets a stream type.
     */
    private int mAudioStreamType = AudioManager.STREAM_MUSIC;
    private float mCurrentSpeed = 1.0f;

    /**
     * Client listeners live here rather than on a backend, so they survive a switch between
     * backends; events reach them through this object's callbacks.
     */
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnInfoListener mOnInfoListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnPreparedListener mOnPreparedListener;

    /**
     * Both backends are created once and reused for every data source. Only the routing through
     * mCurrentPlayer changes.
     */
    PlayerSwitcher(Context context) {
        mContext = context;
        mWalkmanPlayer = new WalkmanPlayer(context);
        mAndroidPlayer = new DefaultPlayerImpl();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        // Control calls have nothing to forward to before a data source has chosen a backend, so
        // they fail here instead of with a NullPointerException.
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        mCurrentPlayer.prepare();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        mCurrentPlayer.prepareAsync();
    }

    @Override
    public void start() {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        mCurrentPlayer.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        mCurrentPlayer.stop();
    }

    @Override
    public void pause() throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        mCurrentPlayer.pause();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        mCurrentPlayer.seekTo(msec);
    }

    @Override
    public boolean isPlaying() {
        // Queries return a neutral value when no backend is active (false here, 0 for sizes,
        // position and session id, null for metadata and error detail).
        return mCurrentPlayer == null ? false : mCurrentPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        return mCurrentPlayer.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return mCurrentPlayer == null ? 0 : mCurrentPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mCurrentPlayer == null ? 0 : mCurrentPlayer.getVideoHeight();
    }

    @Override
    public int getCurrentPosition() {
        return mCurrentPlayer == null ? 0 : mCurrentPlayer.getCurrentPosition();
    }

    @Override
    public void reset() {
        // The active backend is reset and then its listeners are detached. mCurrentPlayer stays
        // set, so later calls still reach it, but its events no longer reach the client until
        // setPlayerImpl attaches them again.
        if (mCurrentPlayer != null) {
            mCurrentPlayer.reset();
        }
        clearPlayerImpl();
    }

    @Override
    public void release() {
        // Both backends are released, whichever was used, after the active one's listeners are
        // detached.
        clearPlayerImpl();
        mWalkmanPlayer.release();
        mAndroidPlayer.release();
    }

    @Override
    public void setDataSource(Context c, Uri uri) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        if (uri == null) {
            throw new IllegalArgumentException("invoked setDataSource() with null uri!");
        }

        // A content URI is looked up so the check below can see the real path. If the lookup
        // yields nothing, the content URI is kept, and since it matches none of the Walkman
        // prefixes it goes to the default player.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Uri resolvedUri = resolveContentUri(c, uri);
            if (resolvedUri != null) {
                uri = resolvedUri;
            }
        }

        IPlayer impl;
        if (isWalkmanSupportedUri(uri)) {
            impl = mWalkmanPlayer;
        } else {
            impl = mAndroidPlayer;
        }

        // The backend is switched and configured before its own setDataSource runs, so listeners
        // and cached settings are in place when it loads. If setDataSource throws, the switch
        // still stands.
        setPlayerImpl(impl);
        mCurrentPlayer.setDataSource(c, uri);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // The holder is remembered so that a backend chosen later also receives it in
        // setPlayerImpl.
        synchronized (this) {
            mSurfaceHolder = sh;
        }
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setDisplay(sh);
        }
    }

    @Override
    public void setDataSourceDtcpIp(Context c, Uri uri, String host,
            int port, int duration, DtcpSeekType seekType, int position)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException,
            UnsupportedOperationException {
        // DTCP-IP always uses the Walkman player, with no check of the URI.
        setPlayerImpl(mWalkmanPlayer);
        mCurrentPlayer.setDataSourceDtcpIp(c, uri, host, port, duration, seekType, position);
    }

    @Override
    public void nextChapter() throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        mCurrentPlayer.nextChapter();
    }

    @Override
    public void prevChapter() throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        mCurrentPlayer.prevChapter();
    }

    @Override
    public int getCurrentChapter() throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        return mCurrentPlayer.getCurrentChapter();
    }

    @Override
    public int getNumOfChapter() throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        return mCurrentPlayer.getNumOfChapter();
    }

    @Override
    public void flash(int interval) throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        mCurrentPlayer.flash(interval);
    }

    @Override
    public int getAudioSessionId() {
        return mCurrentPlayer == null ? 0 : mCurrentPlayer.getAudioSessionId();
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        synchronized (this) {
            mAudioStreamType = streamtype;
        }
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setAudioStreamType(streamtype);
        }
    }

    @Override
    public void setMute(boolean isMute) {
        mIsMute = isMute;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setMute(mIsMute);
        }
    }

    @Override
    public void setLooping(boolean isLooping) {
        mIsLooping = isLooping;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setLooping(isLooping);
        }
    }

    @Override
    public boolean isLooping() {
        // The answer comes from the cached flag, not the backend, so it is valid before any
        // backend is chosen.
        return mIsLooping;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        synchronized (this) {
            mScreenOnWhilePlaying = screenOn;
        }
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setScreenOnWhilePlaying(screenOn);
        }
    }

    @Override
    public Object getMetadata(boolean update_only, boolean apply_filter) {
        return mCurrentPlayer != null ? mCurrentPlayer.getMetadata(update_only,
                apply_filter) : null;
    }

    @Override
    public void setPlaySpeed(float speed) throws IllegalStateException {
        // The speed is cached so it can be replayed. For example, a client that calls
        // setPlaySpeed(2.0f) before setDataSource gets a backend that receives setPlaySpeed(2.0f)
        // inside setPlayerImpl.
        mCurrentSpeed = speed;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setPlaySpeed(mCurrentSpeed);
        }
    }

    @Override
    public ErrorDetail getErrorDetail() {
        return mCurrentPlayer == null ? null : mCurrentPlayer.getErrorDetail();
    }

    @Override
    public void setSubtitleSurfaceHolder(SurfaceHolder surfaceHolder) {
        synchronized (this) {
            mSubtitleSurfaceHolder = surfaceHolder;
        }
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setSubtitleSurfaceHolder(surfaceHolder);
        }
    }

    @Override
    public int getNumOfStreams(final IPlayer.StreamType t)
            throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        return mCurrentPlayer.getNumOfStreams(t);
    }

    @Override
    public StreamInfo getStreamInfo(final IPlayer.StreamType t, final int index)
            throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        return mCurrentPlayer.getStreamInfo(t, index);
    }

    @Override
    public int getSelectedIndex(final IPlayer.StreamType t)
            throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        return mCurrentPlayer.getSelectedIndex(t);
    }


    @Override
    public void selectStream(final IPlayer.StreamType t, final int index)
            throws IllegalStateException {
        if (mCurrentPlayer == null) {
            throw new IllegalStateException("player is not initialized!");
        }
        mCurrentPlayer.selectStream(t, index);
    }

    @Override
    public synchronized void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public synchronized void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public synchronized void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public synchronized void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public synchronized void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public synchronized void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public synchronized void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public boolean isMethodSupported(Method method) {
        // Support is reported if either backend supports the method, whichever one is active, so
        // true does not guarantee that the current backend supports it.
        return mAndroidPlayer.isMethodSupported(method) || mWalkmanPlayer.isMethodSupported(method);
    }

    /**
     * These listeners are neither stored nor passed to a backend, so they receive no events
     * through this object.
     */
    @Override
    public void setOnAutoStartedListener(OnAutoStartedListener listener) {
    }

    @Override
    public void setOnAutoPausedListener(OnAutoPausedListener listener) {
    }

    private static String className() {
        return PlayerSwitcher.class.getSimpleName();
    }

    /**
     * The player is made active, this object becomes its listener, and the stored state is
     * applied. Surfaces are skipped while null, but speed, stream type, mute, looping and
     * screen-on are always applied, even at their defaults (speed 1.0, stream type music).
     */
    private synchronized void setPlayerImpl(IPlayer newPlayer) {
        mCurrentPlayer = newPlayer;
        // The backend calls this object rather than the client listeners, so clients can swap
        // listeners without touching the backend.
        mCurrentPlayer.setOnCompletionListener(this);
        mCurrentPlayer.setOnBufferingUpdateListener(this);
        mCurrentPlayer.setOnInfoListener(this);
        mCurrentPlayer.setOnSeekCompleteListener(this);
        mCurrentPlayer.setOnVideoSizeChangedListener(this);
        mCurrentPlayer.setOnErrorListener(this);
        mCurrentPlayer.setOnPreparedListener(this);

        if (mSurfaceHolder != null) {
            mCurrentPlayer.setDisplay(mSurfaceHolder);
        }
        if (mSubtitleSurfaceHolder != null) {
            mCurrentPlayer.setSubtitleSurfaceHolder(mSubtitleSurfaceHolder);
        }
        mCurrentPlayer.setPlaySpeed(mCurrentSpeed);
        mCurrentPlayer.setAudioStreamType(mAudioStreamType);
        mCurrentPlayer.setMute(mIsMute);
        mCurrentPlayer.setLooping(mIsLooping);
        mCurrentPlayer.setScreenOnWhilePlaying(mScreenOnWhilePlaying);
    }

    /**
     * Only listeners are detached. The backend object itself stays as mCurrentPlayer.
     */
    private synchronized void clearPlayerImpl() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setOnCompletionListener(null);
            mCurrentPlayer.setOnBufferingUpdateListener(null);
            mCurrentPlayer.setOnInfoListener(null);
            mCurrentPlayer.setOnSeekCompleteListener(null);
            mCurrentPlayer.setOnVideoSizeChangedListener(null);
            mCurrentPlayer.setOnErrorListener(null);
            mCurrentPlayer.setOnPreparedListener(null);
        }
    }

    private boolean isWalkmanSupportedUri(Uri uri) {
        boolean ret = false;
        String dataStr = uri.toString();

        if (dataStr.startsWith("file://") || dataStr.startsWith("http://")
                || dataStr.startsWith("https://") || dataStr.startsWith("/")) {
            // The extension lookup is given the whole string, so an http(s) URL is judged with any
            // query text still attached.
            String mimeStr = ExtensionMimeConverter.getMimeType(dataStr);
            if (mimeStr != null) {
                ret = true;
            }
        } else if (dataStr.startsWith("dtcpip://")) {
            ret = true;
        }

        return ret;
    }

    private Uri resolveContentUri(Context c, Uri uri) {
        Uri ret = null;

        // The query may match several rows, but only the first one is used.
        Cursor cursor = c.getContentResolver().query(uri, URI_RESOLVE_PROJECTION, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String uriString = null;

                int colIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A missing column gives index -1 and is skipped. A plain path such as "/x/y.mp3"
                // parses into a scheme-less URI, which isWalkmanSupportedUri then accepts by its
                // leading slash.
                if (cursor.getColumnIndex(MediaStore.MediaColumns.DATA) != -1) {
                    uriString = cursor.getString(colIndex);
                }
                if (uriString != null) {
                    ret = Uri.parse(uriString);
                }
            }
        } finally {
            // The cursor is closed on every path, including when getString throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    @Override
    public void onVideoSizeChanged(IPlayer player, int width, int height) {
        OnVideoSizeChangedListener listener;
        // The listener is read under the lock and called outside it, so a client callback never
        // runs while holding this object's lock. The other callbacks below follow the same
        // pattern.
        synchronized (this) {
            listener = mOnVideoSizeChangedListener;
        }
        if (listener != null) {
            listener.onVideoSizeChanged(player, width, height);
        }
    }

    @Override
    public void onSeekComplete(IPlayer player) {
        OnSeekCompleteListener listener;
        synchronized (this) {
            listener = mOnSeekCompleteListener;
        }
        if (listener != null) {
            listener.onSeekComplete(player);
        }
    }

    @Override
    public boolean onInfo(IPlayer player, int what, int extra) {
        OnInfoListener listener;
        synchronized (this) {
            listener = mOnInfoListener;
        }
        // Without a client listener, the info event is reported as not handled (false).
        return listener != null ? listener.onInfo(player, what, extra) : false;
    }

    @Override
    public void onBufferingUpdate(IPlayer player, int percent) {
        OnBufferingUpdateListener listener;
        synchronized (this) {
            listener = mOnBufferingUpdateListener;
        }
        if (listener != null) {
            listener.onBufferingUpdate(player, percent);
        }
    }

    @Override
    public void onCompletion(IPlayer player) {
        OnCompletionListener listener;
        synchronized (this) {
            listener = mOnCompletionListener;
        }
        if (listener != null) {
            listener.onCompletion(player);
        }
    }

    @Override
    public boolean onError(IPlayer player, int what, int extra) {
        OnErrorListener listener;
        synchronized (this) {
            listener = mOnErrorListener;
        }
        // Without a client listener, the error is reported as not handled (false).
        return listener != null ? listener.onError(player, what, extra) : false;
    }

    @Override
    public void onPrepared(IPlayer player) {
        OnPreparedListener listener;
        synchronized (this) {
            listener = mOnPreparedListener;
        }
        if (listener != null) {
            listener.onPrepared(player);
        }
    }

}
