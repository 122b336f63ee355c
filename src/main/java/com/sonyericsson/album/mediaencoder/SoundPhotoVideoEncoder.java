/*
 * Turns a sound photo album item into a video file through a staged pipeline whose stage is held
 * in mState and guarded by mGuard. start() asks the shared image cache for a screen-sized preview
 * decode. On success a background task reads the sound data and opens the burst stream. The
 * preview and stream then go to an animated image loader, and once that loads, a second background
 * task encodes the frames into a file. Each callback advances only if mState still names its own
 * stage, otherwise it frees what it holds, and cancel() uses mState to choose which resource to
 * release.
 */
package com.sonyericsson.album.mediaencoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.animatedimage.AnimatedImageListener;
import com.sonyericsson.album.animatedimage.AnimationFileCache;
import com.sonyericsson.album.animatedimage.SingleFrameAnimatedImage;
import com.sonyericsson.album.animatedimage.mpo.MpoImageLoader;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.velnenor.cameracommon.spflib.SpfEditor;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class SoundPhotoVideoEncoder {

    /**
     * Directory name given to AnimationFileCache when a multi-frame burst loader is built.
     */
    private static final String VIDEOCACHE = "videocache";

    /**
     * Every change to mState after construction, and all of cancel(), runs while holding this
     * lock, so a stage callback and cancel() cannot interleave.
     */
    private final Object mGuard = new Object();
    private final Context mContext;
    private final AlbumItem mAlbumItem;
    private final ImageRequestConfig mImageConfig;
    private final VideoEncodeListener mEncoderListener;
    private State mState;
    private long mImageRequestId;
    private ImageCache mCache;
    private DecodedImage mPreviewImage;
    /**
     * Set when the stream-open step finishes: a multi-frame loader when a burst stream opened, or
     * a single-frame wrapper around the preview when it did not.
     */
    private volatile AnimatedImage mBurstLoader;
    /**
     * Written on the background thread of StreamOpenTask and later passed to VideoEncoder; stays
     * null when the item is not an SPF file or reading it throws before assignment.
     */
    private byte[] mSoundData;
    private AsyncTaskWrapper<Void, Void, InputStream> mOpenStreamTask;
    private AsyncTaskWrapper<Void, Integer, File> mVideoEncodeTask;

    SoundPhotoVideoEncoder(final Context context, final AlbumItem albumItem,
            final VideoEncodeListener encoderListener) {
        mContext = context;
        mAlbumItem = albumItem;
        mEncoderListener = encoderListener;
        mState = State.NOT_STARTED;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        // The longer screen side bounds both dimensions, so the preview covers the display in
        // either orientation; a 1080x1920 display gives a 1920x1920 request.
        int screenSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        ImageRequestConfig.Builder builder = new ImageRequestConfig.Builder(screenSize,
                screenSize);
        // RGB_565 uses two bytes per pixel, and the EXIF thumbnail is skipped so the full image is
        // decoded rather than its small embedded copy.
        mImageConfig = builder
                .setUseCaching(true)
                .setUseExifThumbnail(false)
                .setConfig(Bitmap.Config.RGB_565)
                .create();
    }

    /**
     * Acts only from NOT_STARTED, so repeated calls, or a call after cancel(), do nothing.
     */
    void start() {
        synchronized (mGuard) {
            if (mState == State.NOT_STARTED) {
                mCache = AlbumCache.getInstance(mContext);
                // The request id is kept so cancel() can withdraw this request while still in
                // REQ_PREVIEW.
                mImageRequestId = mCache
                        .retrieveImage(new ImageRequest(mAlbumItem.getFileUri(), mImageConfig,
                                new ImageRequestListener()));
                mState = State.REQ_PREVIEW;
            }
        }
    }

    /**
     * Releases the resource owned by the current stage, then forces CANCELLED; later callbacks see
     * the mismatch and free the preview or stream themselves instead of advancing. From FINISHED
     * nothing is released, but the state still becomes CANCELLED.
     */
    void cancel() {
        synchronized (mGuard) {
            switch (mState) {
                case NOT_STARTED:
                    break;
                case REQ_PREVIEW:
                    if (mCache != null) {
                        mCache.cancelRequest(mImageRequestId);
                        mCache.close();
                        mCache = null;
                    }
                    break;
                case STREAM_OPENING:
                    // The task's onCancelled then recycles the preview and closes any opened
                    // stream.
                    mOpenStreamTask.cancel(true);
                    break;
                case BURST_LOADING:
                    mBurstLoader.close();
                    break;
                case ENCODE_VIDEO:
                    // The task's onCancelled releases the loader and preview, and onPostExecute
                    // checks CANCELLED so the listener is not told of a result.
                    mVideoEncodeTask.cancel(true);
                    break;
                default:
                    break;
            }
            mState = State.CANCELLED;
        }
    }

    interface VideoEncodeListener {

        void onProgress(int percent);

        void onEncoded(File encodedFile);

        void onFail();
    }

    private enum State {

        NOT_STARTED, REQ_PREVIEW, STREAM_OPENING, BURST_LOADING, ENCODE_VIDEO, FINISHED, CANCELLED
    }

    private class ImageRequestListener implements ImageCache.ImageListener {

        @Override
        public void onImageRetrieveSuccess(final DecodedImage decodedImage, final Object data) {
            // Advances only while still in REQ_PREVIEW; otherwise no later stage will own the
            // decoded image, so it is recycled here. The cache is closed either way because this
            // request is its only use.
            synchronized (mGuard) {
                if (mState == State.REQ_PREVIEW) {
                    mPreviewImage = decodedImage;
                    mOpenStreamTask = new StreamOpenTask();
                    mOpenStreamTask.executeOnExecutor(MultiThreadedExecutor.INSTANCE);
                    mState = State.STREAM_OPENING;
                } else {
                    decodedImage.recycle();
                }
                if (mCache != null) {
                    mCache.close();
                    mCache = null;
                }
            }
        }

        @Override
        public void onImageRetrieveFail(final ErrorInfo errorInfo, final Object data) {
            // The decision is taken under the lock but onFail() runs after releasing it, and fires
            // only when the request was not already cancelled.
            final boolean notify;
            synchronized (mGuard) {
                notify = mState == State.REQ_PREVIEW;
                mState = State.FINISHED;
                if (mCache != null) {
                    mCache.close();
                    mCache = null;
                }
            }
            if (notify) {
                mEncoderListener.onFail();
            }
        }

    }

    private class StreamOpenTask extends AsyncTaskWrapper<Void, Void, InputStream> {

        @Override
        protected InputStream doInBackground(final Void... params) {
            SpfEditor editor = null;
            InputStream stream = null;
            try {
                editor = new SpfEditor(mAlbumItem.getFileUri());
                if (editor.isSpf()) {
                    byte[] soundData = editor.getSoundData();
                    if (editor.getSoundCodec() == SpfEditor.SoundCodec.WAV_LPCM) {
                        // LPCM WAV sound is converted to AAC before encoding; sound in any other
                        // codec is passed on as read.
                        soundData = AudioEncoder.encodeAAC(soundData);
                    }
                    mSoundData = soundData;
                    // The burst frames are read from the MPO file stored beside the JPG
                    stream = new FileInputStream(mAlbumItem.getFileUri().replace("JPG", "MPO"));
                }
            } catch (IOException e) {
                Logger.d("sound photo video encode AAC error");
            } finally {
                // The editor is released whether parsing succeeded, failed or found no SPF data.
                if (editor != null) {
                    editor.release();
                }
            }
            return stream;
        }

        @Override
        protected void onCancelled(final InputStream stream) {
            // On cancellation no burst stage will take ownership, so the preview is recycled and
            // the opened stream closed here.
            synchronized (mGuard) {
                mPreviewImage.recycle();
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(final InputStream stream) {
            synchronized (mGuard) {
                if (stream != null) {
                    // A stream that arrives after cancel() is closed and the preview recycled
                    // instead of starting the burst load.
                    if (mState == State.STREAM_OPENING) {
                        final AnimationFileCache fileCache = new AnimationFileCache(mContext,
                                VIDEOCACHE);
                        final MpoImageLoader loader = new MpoImageLoader(fileCache);
                        mBurstLoader = loader.create(mPreviewImage);
                        mBurstLoader.load(stream, mAlbumItem.getRotation(),
                                new BurstLoadingListener());
                        mState = State.BURST_LOADING;
                    } else {
                        mPreviewImage.recycle();
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // With no stream, the preview alone is wrapped as a one-frame animation so a
                    // video can still be produced.
                    mBurstLoader = new SingleFrameAnimatedImage(mPreviewImage);
                    mBurstLoader.load(null, mAlbumItem.getRotation(), new BurstLoadingListener());
                    mState = State.BURST_LOADING;
                }
            }
        }
    }

    private class BurstLoadingListener implements AnimatedImageListener {

        @Override
        public void onAnimatedImageLoaded(final InputStream stream, final AnimatedImage image) {
            synchronized (mGuard) {
                // Starts encoding only if still in BURST_LOADING; after a cancel the loader and
                // preview are released instead.
                if (mState == State.BURST_LOADING) {
                    mVideoEncodeTask = new VideoEncoderTask()
                            .executeOnExecutor(MultiThreadedExecutor.INSTANCE);
                    mState = State.ENCODE_VIDEO;
                } else {
                    mBurstLoader.close();
                    mPreviewImage.recycle();
                }
            }
        }

        @Override
        public void onAnimatedImageFailed(final InputStream stream) {
            // A load failure ends the pipeline; onFail() is called after the lock is released.
            synchronized (mGuard) {
                mBurstLoader.close();
                mPreviewImage.recycle();
                mState = State.FINISHED;
            }
            mEncoderListener.onFail();
        }
    }

    private class VideoEncoderTask extends AsyncTaskWrapper<Void, Integer, File> {

        private final VideoEncoder mEncoder;

        private final int mFrameCount;

        public VideoEncoderTask() {
            // Built inside the lock in onAnimatedImageLoaded, so it captures the loader and sound
            // data as they stand when loading completes.
            mEncoder = new VideoEncoder(mBurstLoader, mSoundData, mContext, mAlbumItem.getFileUri());
            mFrameCount = mEncoder.getFrameCount();
        }

        @Override
        protected File doInBackground(final Void... params) {
            return mEncoder.encode(new VideoEncoder.EncodeProgressListener() {
                @Override
                public void onFrameEncoded(final int frameNumber) {
                    publishProgress(frameNumber);
                }
            });
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            int progress = 0;
            if (mFrameCount > 0) {
                // Frame numbers become a percentage, with integer division rounding down: frame 15
                // of 60 gives 25; zero frames always report 0.
                progress = values[0] * 100 / mFrameCount;
            }
            mEncoderListener.onProgress(progress);
        }

        @Override
        protected void onCancelled(final File encodedFile) {
            synchronized (mGuard) {
                mBurstLoader.close();
                mPreviewImage.recycle();
            }
        }

        @Override
        protected void onPostExecute(final File encodedFile) {
            // The loader and preview are released in every case; the listener hears a result only
            // if not cancelled, with a null file reported as failure.
            synchronized (mGuard) {
                mBurstLoader.close();
                mPreviewImage.recycle();
                if (mState != State.CANCELLED) {
                    if (encodedFile != null) {
                        mEncoderListener.onEncoded(encodedFile);
                    } else {
                        mEncoderListener.onFail();
                    }
                    mState = State.FINISHED;
                }
            }
        }
    }

}
