/*
 * Plays a video item into an external OES texture through MediaPlayerHelper and a
 * SurfaceTextureHelper, and also acts as the banner's FlowControl. load registers for lifecycle
 * events and starts preparation in the background. Once prepared, the video plays muted; its first
 * decoded frame pauses it and hands the texture to the UiTextureSource listener, once per load.
 * start and stop then resume playback or tear it down, and the State field decides whether a late
 * onPrepared may still start playback. Frame callbacks arrive through WeakHandler, which delivers
 * them on its own thread without keeping this object alive.
 */
package com.sonyericsson.album.ui.banner.texturesource;

import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.Message;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.ActivityLifecycleListener;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.view3d.SurfaceTextureHelper;
import com.sonyericsson.scenic.texture.Texture;

import java.lang.ref.WeakReference;

public class VideoTextureSource implements UiTextureSource, SurfaceTextureHelper.Listener,
ActivityLifecycleListener, FlowControl, MediaPlayerHelper.Listener {

    /**
     * PREPARED means preparation has been requested, not that it has finished; only in that state
     * does onPrepared start playback, while CANCELLED and ERROR make it do nothing.
     */
    private enum State {
        INIT,
        PREPARED,
        ERROR,
        CANCELLED
    }

    public interface CompletionListener {

        void onCompletion(VideoTextureSource textureSource);
    }

    /**
     * The texture the surface renders into; it is created once, reused across loads and resized by
     * onVideoSizeChanged.
     */
    private final TextureRef mTexture = new TextureRef(new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES));
    private final AlbumItem mItem;
    private final DefaultStuff mDefaults;
    /**
     * Created lazily by createSurfaceTexture and kept across player restarts; only cancel releases
     * and clears it.
     */
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private final WeakHandler mHandler = new WeakHandler(this);
    private UiTextureSource.Listener mListener;
    private CompletionListener mCompletionListener;
    private MediaPlayerHelper mMediaPlayerHelper;
    private State mState = State.INIT;
    /**
     * True once the first frame has been delivered, after which onSurfaceTextureLoaded ignores
     * frames; load and cancel reset it, but stop does not.
     */
    private boolean mGotFirstFrame = false;
    /**
     * Remembered so that a player created later receives the same setting in onPrepared.
     */
    private boolean mLooping = true;
    /**
     * Stays -1 until onPrepared stores the duration in milliseconds.
     */
    private int mDuration = -1;

    public VideoTextureSource(AlbumItem item, DefaultStuff defaults) {
        mItem = item;
        mDefaults = defaults;
    }

    public void setCompletionListener(CompletionListener listener) {
        mCompletionListener = listener;
    }

    /**
     * Get total duration of loaded item.
     *
     * @return duration
     */
    public int getDuration() {
        return mDuration;
    }

    public void getPosition(MediaPlayerHelper.PositionListener listener) {
        // Without a player the request is dropped and the listener is never called.
        if (mMediaPlayerHelper != null) {
            mMediaPlayerHelper.getPosition(listener);
        }
    }

    public void seek(int pos) {
        if (mMediaPlayerHelper != null) {
            mMediaPlayerHelper.seek(pos);
        }
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        // Applied now to any current player; a player prepared later picks up mLooping in
        // onPrepared.
        if (mMediaPlayerHelper != null) {
            mMediaPlayerHelper.setLooping(looping);
        }
    }

    @Override
    public void cancel() {
        // Set first so that a pending onPrepared does not start playback.
        mState = State.CANCELLED;
        mListener = null;
        releaseMediaPlayer();
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.release();
            mSurfaceTextureHelper = null;
        }
        mGotFirstFrame = false;
        // Undoes the lifecycle registration made in load.
        mDefaults.removeWeakLifecycleListener(this);
    }

    @Override
    public void release() {
        cancel();
    }

    @Override
    public void load(UiTextureSource.Listener listener) {
        mState = State.INIT;
        mGotFirstFrame = false;
        releaseMediaPlayer();
        // Removing before adding keeps a repeated load from registering this source twice.
        mDefaults.removeWeakLifecycleListener(this);
        mDefaults.addWeakLifecycleListener(this);
        mListener = listener;
        prepareMediaPlayer();
    }

    @Override
    public void onSurfaceTextureLoaded(TextureRef textureRef) {
        // Only the first frame of each load is used, and frames that arrive while there is no
        // player are dropped.
        if (mGotFirstFrame || mMediaPlayerHelper == null) {
            return;
        }
        // Pauses the video on its first frame, so the banner shows a still image until start is
        // called.
        mMediaPlayerHelper.stop();
        if (mListener != null) {
            mListener.onTexture(this, textureRef);
        }
        mGotFirstFrame = true;
    }

    @Override
    public boolean isExternal() {
        return true;
    }

    @Override
    public void onPrepared(MediaPlayerHelper mediaPlayerHelper, int duration) {
        // Called when the media player has been prepared; ignored unless still expected.
        if (mState != State.PREPARED) {
            return;
        }
        mDuration = duration;
        mediaPlayerHelper.setLooping(mLooping);
        // Always muted: both channel volumes are 0.
        mediaPlayerHelper.setVolume(0.0f, 0.0f);
        mediaPlayerHelper.start();
    }

    @Override
    public void onVideoPlaybackComplete(MediaPlayerHelper mediaPlayerHelper) {
        if (mCompletionListener != null) {
            mCompletionListener.onCompletion(this);
        }
    }

    @Override
    public void onInitError(MediaPlayerHelper mediaPlayerHelper) {
        // There is no state check here, so an init error always moves the source to ERROR, and a
        // later onPrepared is then ignored.
        Logger.w("Video initialization error of '" + mItem.getFileUri());
        mState = State.ERROR;
    }

    @Override
    public boolean onError(MediaPlayerHelper mediaPlayerHelper, int error, int extra) {
        Logger.w("Video playback error of '" + mItem.getFileUri()
                + "', Error: " + error + ", extra: " + extra);
        mState = State.ERROR;
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which reaches onVideoPlaybackComplete and the completion listener.
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayerHelper mediaPlayerHelper, int width, int height) {
        // Keep the texture size in sync with the video size.
        final Texture texture = mTexture.get();
        texture.setWidth(width);
        texture.setHeight(height);
    }

    @Override
    public FlowControl getFlowControl() {
        return this;
    }

    @Override
    public void start() {
        if (mMediaPlayerHelper == null) {
            // With no player (before load, or after stop or onPause), start prepares a new one,
            // which plays once onPrepared sees PREPARED. If a first frame was already delivered,
            // mGotFirstFrame stays true across stop, so the restarted video is not paused again.
            prepareMediaPlayer();
        } else {
            mMediaPlayerHelper.start();
        }
    }

    @Override
    public void start(FlowControl.Direction wantedDirection, boolean byUserAction) {
        start();
    }

    @Override
    public void stop() {
        /*
         * Set the state to cancelled to let the mp helper stop running the playback or the call to
         * onPrepared would start the playback again.
         */
        mState = State.CANCELLED;
        // The release is queued on the helper's executor, and a player that is still preparing has
        // its initializer cancelled.
        releaseMediaPlayer();
    }

    @Override
    public void onPause() {
        // We need to put the state to cancelled if we are in prepared state, otherwise the
        // onPrepared callback provided to the helper start playback again even if we have cancelled
        // it when the onPause method is called.
        if (mState == State.PREPARED) {
            mState = State.CANCELLED;
        }
        releaseMediaPlayer();
    }

    @Override
    public void onResume() {
        // Not implemented.
    }

    private void createSurfaceTexture() {
        if (mSurfaceTextureHelper == null) {
            // mHandler is the listener given to the manager, so frame callbacks reach this source
            // through WeakHandler.
            mSurfaceTextureHelper = mDefaults.getSurfaceTextureManager()
                    .create(mTexture, mHandler);
        }
    }

    private void prepareMediaPlayer() {
        createSurfaceTexture();
        mMediaPlayerHelper = new MediaPlayerHelper(mItem.getFileUri(), mSurfaceTextureHelper, this,
                mDefaults.getMediaPlayerExecutor());
        mMediaPlayerHelper.prepareAsync();
        // Set after prepareAsync is queued; onPrepared checks this state before starting playback.
        mState = State.PREPARED;
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayerHelper != null) {
            // Nothing waits for the release to finish; clearing the field makes later calls treat
            // the source as having no player.
            mMediaPlayerHelper.release(null);
            mMediaPlayerHelper = null;
        }
    }

    private static class WeakHandler extends Handler implements SurfaceTextureHelper.Listener {

        /**
         * Weak so that a queued frame message does not keep the source reachable.
         */
        private final WeakReference<VideoTextureSource> mDrawer;

        public WeakHandler(VideoTextureSource drawer) {
            mDrawer = new WeakReference<>(drawer);
        }

        @Override
        public void handleMessage(Message msg) {
            TextureRef textureRef = (TextureRef) msg.obj;
            VideoTextureSource drawer = mDrawer.get();
            if (drawer != null) {
                drawer.onSurfaceTextureLoaded(textureRef);
            }
            // Balances the incRef taken when the message was posted, whether or not the source
            // still exists.
            Ref.decRef(textureRef);
        }

        @Override
        public void onSurfaceTextureLoaded(TextureRef texture) {
            // The extra reference keeps the texture valid while the message is queued, until
            // handleMessage runs.
            Ref.incRef(texture);
            // The message uses what = 0 and carries the texture as msg.obj.
            obtainMessage(0, texture).sendToTarget();
        }
    }
}
