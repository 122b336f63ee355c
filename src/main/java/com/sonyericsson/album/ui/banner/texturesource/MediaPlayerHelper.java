/*
 * Runs a MediaPlayer away from the caller by turning each public call into a small task submitted
 * to the shared executor, all acting on one MediaPlayerWrapper. prepareAsync creates the real
 * player inside its task, then sets the listeners, data source and surface, prepares it and
 * reports the duration or an init error to the Listener. Calls whose tasks run before that player
 * is set are dropped by the wrapper. Player events come back through this object's listener
 * methods and are forwarded with the helper attached. After release, every public method throws
 * IllegalStateException, and the release task frees the player and the surface helper.
 */
package com.sonyericsson.album.ui.banner.texturesource;

import android.media.MediaPlayer;
import android.view.Surface;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.view3d.SurfaceTextureHelper;

import java.util.concurrent.Executor;

/**
 * A class for background usage of a MediaPlayer. Each request for action on the MediaPlayer object
 * will be executed as a separate task using a shared Executor. This can be used to increase
 * availability of main thread.
 */
public class MediaPlayerHelper implements MediaPlayer.OnErrorListener,
MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener {

    /** Listener for initialization and playback events. */
    public interface Listener {
        void onInitError(MediaPlayerHelper mediaPlayerHelper);

        /**
         * @param mediaPlayerHelper this.
         * @param duration in milliseconds.
         */
        void onPrepared(MediaPlayerHelper mediaPlayerHelper, int duration);

        void onVideoPlaybackComplete(MediaPlayerHelper mediaPlayerHelper);

        void onVideoSizeChanged(MediaPlayerHelper mediaPlayerHelper, int width, int height);

        boolean onError(MediaPlayerHelper mediaPlayerHelper, int what, int extra);
    }

    public interface PositionListener {
        void onMediaPosition(MediaPlayerHelper mediaPlayerHelper, int position);
    }

    /** Callback when release operation has ended. */
    public interface CloseOnRelease {
        void close();
    }

    private final Listener mListener;
    private final String mUri;
    private final SurfaceTextureHelper mSurfaceTextureHelper;
    private final Executor mExecutor;
    /**
     * Holds no MediaPlayer until MediaPlayerInitializer sets one, so every task relies on the
     * wrapper's null checks.
     */
    private MediaPlayerWrapper mMediaPlayer;
    /**
     * Kept so that release can cancel the latest preparation, whether it is still queued or
     * running.
     */
    private MediaPlayerInitializer mInitializer;
    /**
     * Set once by release and never cleared; checkNotReleased reads it at the start of each public
     * call.
     */
    private boolean mIsReleased;

    /**
     * @param uri Data source.
     * @param surfaceTextureHelper Provides the surface the video is rendered to.
     */
    public MediaPlayerHelper(String uri, SurfaceTextureHelper surfaceTextureHelper,
            Listener listener, Executor executor) {
        mUri = uri;
        mSurfaceTextureHelper = surfaceTextureHelper;
        mListener = listener;
        mExecutor = executor;
        // The wrapper starts empty here; the real MediaPlayer is built later on the executor by
        // prepareAsync.
        mMediaPlayer = new MediaPlayerWrapper();

    }

    public void getPosition(final PositionListener listener) {
        checkNotReleased();
        // The position is read in the task and handed to the listener in onPostExecute; if no
        // player has been set yet, the wrapper returns 0.
        MediaPlayerGetPosition getPosition = new MediaPlayerGetPosition(listener);
        Void[] noParams = {};
        getPosition.executeOnExecutor(mExecutor, noParams);
    }

    /**
     * These three MediaPlayer callbacks are registered by MediaPlayerInitializer and only attach
     * this helper before forwarding the event.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mListener.onVideoPlaybackComplete(this);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mListener.onVideoSizeChanged(this, width, height);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The listener's answer goes straight back to MediaPlayer, where false means the error was
        // not handled.
        return mListener.onError(this, what, extra);
    }

    /** Prepares the video/graphics for playback. */
    public void prepareAsync() {
        checkNotReleased();
        // A new initializer replaces any earlier one in mInitializer, so release cancels only the
        // most recent.
        mInitializer = new MediaPlayerInitializer();
        Void[] noParams = {};
        mInitializer.executeOnExecutor(mExecutor, noParams);
    }

    public void setLooping(final boolean looping) {
        checkNotReleased();
        MediaPlayerSetLooping setLooping = new MediaPlayerSetLooping();
        // The flag travels as the task's single parameter and is read back as params[0].
        Boolean[] loopingParams = { looping };
        setLooping.executeOnExecutor(mExecutor, loopingParams);
    }

    public void setVolume(final float vol1, final float vol2) {
        checkNotReleased();
        MediaPlayerSetVolume setVolume = new MediaPlayerSetVolume();
        // Both channel volumes travel in one array and are read back as params[0] and params[1].
        Float[] volParameters = { vol1, vol2 };
        setVolume.executeOnExecutor(mExecutor, volParameters);
    }

    public void seek(int pos) {
        checkNotReleased();
        new MediaPlayerSeek(pos).executeOnExecutor(mExecutor);
    }

    /** Starts the video playback. */
    public void start() {
        checkNotReleased();
        new MediaPlayerStart().executeOnExecutor(mExecutor);
    }

    /** Stops video playback. */
    public void stop() {
        checkNotReleased();
        // Stopping maps to MediaPlayer.pause, so the player keeps its position and a later start
        // continues from there.
        new MediaPlayerPause().executeOnExecutor(mExecutor);
    }

    /**
     *  Release resources associated with the media player object. This should always be called when
     *  the player is no longer needed.
     *
     *  @param onRelease
     *            Called when the release has finished, may be null.
     */
    public void release(CloseOnRelease onRelease) {
        checkNotReleased();
        // Marked before any task runs so that further calls fail at once, even while the release
        // task is still queued.
        mIsReleased = true;
        // Cancelling the initializer makes its remaining isCancelled checks skip later setup steps
        // and routes the outcome to onCancelled, which reports onInitError.
        mInitializer.cancel(true);
        MediaPlayerRelease mediaPlayerReleaser = new MediaPlayerRelease(onRelease);
        Void[] noParams = {};
        // The release task frees the player and then the surface helper, and afterwards calls
        // onRelease if one was given.
        mediaPlayerReleaser.executeOnExecutor(mExecutor, noParams);
    }

    private class MediaPlayerGetPosition extends AsyncTaskWrapper<Void, Void, Integer> {

        private final PositionListener mListener;

        public MediaPlayerGetPosition(final PositionListener listener) {
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return mMediaPlayer.getCurrentPosition();
        }

        @Override
        protected void onPostExecute(Integer result) {
            mListener.onMediaPosition(MediaPlayerHelper.this, result);
        }
    }

    /**
     * Builds and prepares the MediaPlayer in the background, checking for cancellation between
     * steps; the result is the duration in milliseconds, or null when a step failed or was
     * skipped.
     */
    private class MediaPlayerInitializer extends AsyncTaskWrapper<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            // The player is stored before the first cancellation check, so a release task that
            // runs later still finds it and frees it.
            mMediaPlayer.setPlayer(mediaPlayer);

            boolean success = true;
            if (!isCancelled()) {
                setListeners();
                // The completion listener is set on the raw player because the wrapper has no
                // method for it.
                mediaPlayer.setOnCompletionListener(MediaPlayerHelper.this);
                success = setDataSource();
            }
            if (!isCancelled() && success) {
                success = setSurface();
            }
            if (!isCancelled() && success) {
                return prepare();
            }
            // Reached when cancelled or when setting the source or surface failed; onPostExecute
            // turns this null into onInitError.
            return null;
        }

        private void setListeners() {
            mMediaPlayer.setOnErrorListener(MediaPlayerHelper.this);
            mMediaPlayer.setOnVideoSizeChangedListener(MediaPlayerHelper.this);
        }

        @Override
        public void onCancelled(Integer result) {
            // A cancelled initialization is reported to the listener in the same way as a failed
            // one.
            mListener.onInitError(MediaPlayerHelper.this);
        }

        @Override
        public void onPostExecute(Integer result) {
            if (result != null) {
                mListener.onPrepared(MediaPlayerHelper.this, result);
            } else {
                mListener.onInitError(MediaPlayerHelper.this);
            }
        }

        private boolean setSurface() {
            boolean success = false;
            // The surface is used only if addRef succeeds and the surface is valid; either failure
            // stops preparation with an init error. MediaPlayerRelease later calls release on the
            // same helper.
            if (mSurfaceTextureHelper.addRef()) {
                Surface surface = mSurfaceTextureHelper.getOrCreateSurface();
                if (surface.isValid()) {
                    mMediaPlayer.setSurface(surface);
                    success = true;
                }
            }
            return success;
        }

        private boolean setDataSource() {
            try {
                mMediaPlayer.setDataSource(mUri);
                return true;
            } catch (Exception e) {
                Logger.d("Setting data source: " + e);
                return false;
            }
        }


        private Integer prepare() {
            Integer result = null;
            try {
                // MediaPlayer.prepare blocks until the source is ready, which is why it runs
                // inside the background task.
                mMediaPlayer.prepare();
                result = mMediaPlayer.getDuration();
            } catch (Exception e) {
                // A failed prepare or duration query leaves the result null, which the caller
                // reports as an init error.
                Logger.e("Opening video " + mUri, e);
            }
            return result;
        }

    }

    private class MediaPlayerRelease extends AsyncTaskWrapper<Void, Void, Void> {

        private final CloseOnRelease mCloseable;

        public MediaPlayerRelease(CloseOnRelease closeable) {
            mCloseable = closeable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The player is released before the surface helper it was rendering to.
            mMediaPlayer.release();
            mSurfaceTextureHelper.release();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onRelease may be null, as release allows.
            if (mCloseable != null) {
                mCloseable.close();
            }
        }

    }

    private class MediaPlayerPause extends AsyncTaskWrapper<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mMediaPlayer.pause();
            return null;
        }

    }

    private class MediaPlayerStart extends AsyncTaskWrapper<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mMediaPlayer.start();
            return null;
        }

    }

    private class MediaPlayerSetLooping extends AsyncTaskWrapper<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            mMediaPlayer.setLooping(params[0]);
            return null;
        }

    }

    private class MediaPlayerSetVolume extends AsyncTaskWrapper<Float, Void, Void> {

        @Override
        protected Void doInBackground(Float... params) {
            mMediaPlayer.setVolume(params[0], params[1]);
            return null;
        }

    }

    private class MediaPlayerSeek extends AsyncTaskWrapper<Void, Void, Void> {

        /**
         * Milliseconds, passed unchanged to MediaPlayer.seekTo.
         */
        int mPosMs;

        public MediaPlayerSeek(int pos) {
            mPosMs = pos;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mMediaPlayer.seekTo(mPosMs);
            return null;
        }

    }

    /**
     * Called first by each public action so that no task is queued once release has run.
     */
    private void checkNotReleased() {
        if (mIsReleased) {
            throw new IllegalStateException("Media Player object is already released.");
        }
    }
}
