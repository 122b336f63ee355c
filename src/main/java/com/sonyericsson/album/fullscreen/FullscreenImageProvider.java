/*
 * Loads fullscreen previews through the shared image cache, and also creates tiled and animated
 * versions of album items. A preview request carries its PreviewJobConfig as the request object,
 * and its cache job id is recorded in mPreviewJobs. Cache and EXIF callbacks store their results
 * in that config under its lock and post a message to the main-looper handler. handleMessage then
 * runs doNextPreviewJob, which delivers each quality step once and queues the next one. Once
 * destroy has run, handleMessage, doLoadPreview, cancelJob and loadAnimated return early.
 */
package com.sonyericsson.album.fullscreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.animatedimage.AnimatedImageFactory;
import com.sonyericsson.album.animatedimage.AnimatedImageListener;
import com.sonyericsson.album.common.util.IOUtils;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.decoder.ImageRequestBuilder;
import com.sonyericsson.album.drm.DrmManager;
import com.sonyericsson.album.drm.DrmStreams;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.image.ImageProvider;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.fullscreen.photo.PhotoExifParser;
import com.sonyericsson.album.fullscreen.photo.PhotoParameters;
import com.sonyericsson.album.fullscreen.tiler.BitmapPool;
import com.sonyericsson.album.fullscreen.tiler.FullscreenTiler;
import com.sonyericsson.album.fullscreen.tiler.Tile;
import com.sonyericsson.album.fullscreen.tiler.TileThreadPool;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.ObjectPool;
import com.sonyericsson.album.util.SomcMediaType;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.PicnicException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Image provider for the fullscreen.
 *
 * Use {@link #loadPreview(AlbumItem, ImageProviderListener, QualitySteps, boolean)} to load an
 * image.
 */
public class FullscreenImageProvider implements ImageProvider, Handler.Callback,
        PhotoExifParser.Listener, DisplayInfo.Listener {

    /**
     * Both MSG_PREVIEW_JOB and MSG_PHOTO_PARAMETERS_RECEIVED lead to doNextPreviewJob, because
     * either the decoded image or the EXIF data can arrive last.
     */
    private static final int MSG_PREVIEW_JOB = 0;
    private static final int MSG_FAILED_JOB = 1;
    private static final int MSG_PHOTO_PARAMETERS_RECEIVED = 2;
    /**
     * Reported to onPreviewFailed when a preview fails before any cache request exists, so there
     * is no real job id.
     */
    private static final long INVALID_JOB_ID = -1;

    private final Context mContext;
    private final ImageCache mCache;
    private final DisplayInfo mDisplayInfo;
    private final Handler mMainHandler;
    private final TileThreadPool mThreadPool;
    private final BitmapPool mBitmapPool;
    private final ImageCache.ImageListener mCacheDecoderListener;
    private final List<AnimationLoader> mImageAnimationLoads = new ArrayList<>();
    private final ObjectPool<Tile> mTilePool;
    /**
     * Maps each pending preview config to its cache job id. Results are delivered only while an
     * entry is present, so removing the entry makes later results for that config be ignored.
     */
    private final Map<PreviewJobConfig, Long> mPreviewJobs = new HashMap<>();
    /**
     * Keyed by item so that cancelTilerCreation can find the creator. A second loadTilable call
     * for the same item replaces the earlier entry.
     */
    private final Map<AlbumItem, FullscreenTiler> mTilerCreatorJobs = new HashMap<>();
    private final AnimatedImageFactory mAnimatedImageFactory;
    private final PhotoExifParser mExifParser;

    private boolean mIsDestroyed;

    /**
     * Create a FullscreenImageProvider instance.
     *
     * @param context The context.
     * @param displayInfo An instance of the {@link DisplayInfo} used to monitor display
     *            information changes.
     * @param exifParser An instance of {@link PhotoExifParser}.
     */
    public FullscreenImageProvider(Context context,
            DisplayInfo displayInfo,
            PhotoExifParser exifParser) {
        mContext = context;
        mCache = AlbumCache.getInstance(mContext);
        mDisplayInfo = displayInfo;
        // The handler runs on the main looper with this class as its callback, so every result
        // from the decoder or the EXIF parser is handled in handleMessage on the main thread.
        mMainHandler = new Handler(Looper.getMainLooper(), this);
        mThreadPool = new TileThreadPool();
        // The tile pool and the bitmap pool share one limit derived from the display.
        // onDisplayChange recomputes the limit and applies it to both pools.
        int tileBitmapPoolSize = FullscreenUtil.getTileBitmapPoolSize(mDisplayInfo);
        mTilePool = new ObjectPool<>(tileBitmapPoolSize);
        mBitmapPool = new BitmapPool(tileBitmapPoolSize);
        // The listener gets only the handler, not the provider, and posts results through it.
        mCacheDecoderListener = new CacheDecoderListener(mMainHandler);
        mAnimatedImageFactory = new AnimatedImageFactory(mContext);
        mExifParser = exifParser;
        mIsDestroyed = false;

        // Removed again in destroy.
        mDisplayInfo.addListener(this);
    }

    @Override
    public void onDisplayChange() {
        // Pooled bitmaps are dropped before the new limit is set, so the bitmap pool restarts
        // empty under the size computed for the new display.
        mBitmapPool.clear();
        int tileBitmapPoolSize = FullscreenUtil.getTileBitmapPoolSize(mDisplayInfo);
        mBitmapPool.setPoolLimit(tileBitmapPoolSize);
        mTilePool.setMaxNumberOfObjectsInPool(tileBitmapPoolSize);
    }

    @Override
    public void loadPreview(AlbumItem item, ImageProviderListener listener, QualitySteps steps,
            boolean optimizeDecoding) {
        // EXIF-optimized decoding is requested only for JPEG items. For example, optimizeDecoding
        // true with image/png passes false.
        boolean isJpeg = "image/jpeg".equals(item.getMimeType());
        PreviewJobConfig jobConfig = PreviewJobConfigFactory.createPreviewJobConfig(item, listener,
                steps, optimizeDecoding && isJpeg, PreviewJobConfigFactory.Type.FULLSCREEN);
        doLoadPreview(jobConfig);
    }

    @Override
    public void loadPreview(PreviewJobConfig config) {
        doLoadPreview(config);
    }

    @Override
    public void loadTilable(AlbumItem item, ImageProviderListener listener) {
        // Only images get a tiler. For other media types nothing is started and the listener is
        // not called here.
        if (item.getMediaType() == MediaType.IMAGE) {
            int tileSize = FullscreenUtil.getTileSize(mDisplayInfo);
            FullscreenTiler creator = new FullscreenTiler(mContext, mTilePool, mThreadPool,
                    mBitmapPool, item, listener, tileSize, FullscreenUtil.BORDER_SIZE);
            creator.start();
            mTilerCreatorJobs.put(item, creator);
        }
    }

    /**
     * The requestObject is the config that doLoadPreview passed to readPhotoParametersAsync. It is
     * written under its lock because doNextPreviewJob reads it under the same lock.
     */
    @Override
    public void onExifParsed(String filePath, Object requestObject, PhotoParameters photoParameters) {
        PreviewJobConfig config = (PreviewJobConfig) requestObject;
        synchronized (config) {
            config.setPhotoParameters(photoParameters);
        }
        mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_PHOTO_PARAMETERS_RECEIVED, config));
    }

    @Override
    public void onExifFailed(String filePath, Object requestObject) {
        PreviewJobConfig config = (PreviewJobConfig) requestObject;
        synchronized (config) {
            config.setPhotoParameters(null);
        }
        // A failed parse still stores parameters (null) and posts the same message, so
        // doNextPreviewJob checks the job again instead of leaving it waiting.
        mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_PHOTO_PARAMETERS_RECEIVED, config));
    }

    /**
     * Proceeds only when an image is present and either EXIF data was not requested or it has
     * arrived. If the image and the EXIF data come in separate messages, the first one finds a
     * piece missing and does nothing, and the second one delivers.
     */
    private void doNextPreviewJob(PreviewJobConfig runningJobConfig) {
        DecodedImage decodedImage;
        synchronized (runningJobConfig) {
            decodedImage = runningJobConfig.getImage();
        }
        if (decodedImage != null) {
            boolean optimizeExif = runningJobConfig.getParseExifData();
            boolean hasExifData;
            PhotoParameters photoParameters;
            synchronized (runningJobConfig) {
                hasExifData = runningJobConfig.hasExifData();
                photoParameters = runningJobConfig.getExifData();
            }
            if (!optimizeExif || hasExifData) {
                // Removing the entry guarantees that a job is delivered once. A failed, cancelled
                // or already delivered job has no entry, so it is skipped.
                Long jobId = mPreviewJobs.remove(runningJobConfig);
                if (jobId != null) {
                    boolean useIQI = runningJobConfig.useIQI();
                    // The image is cleared before doLoadPreview adds the config back with a new
                    // job id. A late message for the old step then finds no image and cannot
                    // deliver it again.
                    runningJobConfig.setImage(null);
                    runningJobConfig.receivedJob();
                    if (!runningJobConfig.isDone()) {
                        // The next quality step is requested before the listener hears about the
                        // current one. The jobId passed below is the id of the step just finished,
                        // not the new one.
                        doLoadPreview(runningJobConfig);
                    }
                    runningJobConfig.getListener().onPreviewReceived(decodedImage, photoParameters,
                            useIQI, jobId);
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // After destroy, any message still queued is ignored.
        if (mIsDestroyed) {
            return false;
        }
        switch (msg.what) {
            case MSG_PREVIEW_JOB:
            case MSG_PHOTO_PARAMETERS_RECEIVED:
                doNextPreviewJob((PreviewJobConfig) msg.obj);
                return true;
            case MSG_FAILED_JOB:
                final PreviewJobConfig failedJobConfig = (PreviewJobConfig) msg.obj;
                // The failure is reported only if the job is still tracked, so failures of
                // cancelled jobs are not reported.
                Long jobId = mPreviewJobs.remove(failedJobConfig);
                if (jobId != null) {
                    failedJobConfig.getListener().onPreviewFailed(jobId);
                }
                return true;
        }
        return false;
    }

    @Override
    public synchronized void clearPools() {
        mBitmapPool.clear();
    }

    @Override
    public synchronized void destroy() {
        // Running loads are not interrupted. A cancelled load closes its stream in onCancelled.
        for (AnimationLoader load : mImageAnimationLoads) {
            load.cancel(false);
        }
        // Pending result messages are dropped before the cache and the thread pool shut down.
        mMainHandler.removeCallbacksAndMessages(null);
        mCache.close();
        mThreadPool.shutDown();
        mBitmapPool.clear();
        // Set here rather than at the start, so handleMessage and doLoadPreview turn into no-ops
        // once the resources above are released.
        mIsDestroyed = true;
        mDisplayInfo.removeListener(this);
    }

    @Override
    public AnimatedImage loadAnimated(AlbumItem item, ImageProviderListener listener,
            DecodedImage image) {
        AnimatedImage animatedImage = null;

        // Returns null after destroy, or when the factory produces no animated image for the item.
        if (!mIsDestroyed) {
            animatedImage = mAnimatedImageFactory.create(item, image);
            if (animatedImage != null) {
                AnimationReceiver receiver = new AnimationReceiver(listener);
                AnimationLoader load = new AnimationLoader(receiver, item.getRotation(),
                        animatedImage);
                // Keep track of the jobs so we can close them on destroy
                mImageAnimationLoads.add(load);
                load.execute(item);
            }
        }

        return animatedImage;
    }

    @Override
    public boolean supportsAnimation(AlbumItem item) {
        String mimeType = item.getMimeType();
        // Because && binds tighter than ||, a sound photo qualifies if it is local, or if it has
        // online metadata that exists locally. Such items are checked as MPO, since
        // AnimationLoader reads their MPO file.
        if (item.getSomcMediaType() == SomcMediaType.SOUND_PHOTO
                && (item.isLocal() || item.hasOnlineMetadata()
                && item.getOnlineMetadata().existsLocally())) {
            mimeType = "image/mpo";
        }
        return mAnimatedImageFactory.isAnimatedMimeType(mimeType);
    }

    private void doLoadPreview(PreviewJobConfig config) {
        if (mIsDestroyed) {
            return;
        }
        AlbumItem item = config.getItem();
        // DRM items fail at once, with INVALID_JOB_ID and no tracking entry, when the OMA v1 DRM
        // support is not available.
        if (item.isDrm() && !DrmManager.isSomcOmaV1Available()) {
            config.getListener().onPreviewFailed(INVALID_JOB_ID);
            return;
        }
        if (config.getParseExifData()) {
            // EXIF parsing runs alongside the decode, and both results come back through the main
            // handler.
            mExifParser.readPhotoParametersAsync(item.getFileUri(), config, this);
        }
        // The high-res URI is used only for non-local items whose config asks for it. The cache
        // key follows the same choice, so the two resolutions use separate cache entries.
        boolean useHighResUri = isHighRes(item, config);
        String fullUri = useHighResUri ? item.getHighResUri() : item.getFileUri();
        int rotation = item.getRotation();
        String fullIdentity = useHighResUri
                ? item.getHighResIdentityAsString() : item.getIdentityAsString();
        String mimeType = item.getCacheMimeType();
        boolean isDrm = item.isDrm();

        // Videos are not rotated.
        if (mimeType != null ? mimeType.startsWith("video") : item.getMediaType() == MediaType.VIDEO) {
            rotation = -1;
        }
        ImageRequestBuilder.RequestParameters requestParameters =
                new ImageRequestBuilder.RequestParameters(fullUri, rotation)
                        .setCacheKey(fullIdentity)
                        .setMimeType(mimeType)
                        .setDrmProtected(isDrm)
                        .setRequestConfig(config.getConfig());
        ImageRequest request = new ImageRequestBuilder(requestParameters)
                .setImageListener(mCacheDecoderListener)
                .setRequestObject(config)
                .build();
        // The result arrives later through mCacheDecoderListener, which gets this config as the
        // request object.
        long jobId = mCache.retrieveImage(request);

        // The job id is recorded before the listener is told, so doNextPreviewJob can match the
        // result to this job.
        mPreviewJobs.put(config, jobId);
        config.getListener().onPreviewDecodingStarted(jobId);
    }

    @Override
    public boolean cancelJob(long jobId) {
        if (mIsDestroyed) {
            return false;
        }
        // Tracking is removed only if the cache reports that the request was cancelled. Otherwise
        // the result will still be delivered.
        boolean cancelled = mCache.cancelRequest(jobId);
        if (cancelled) {
            for (Long preJob : mPreviewJobs.values()) {
                if (preJob == jobId) {
                    // Removes one config whose value equals jobId. The break is needed because
                    // iterating further after changing the map would throw
                    // ConcurrentModificationException.
                    mPreviewJobs.values().remove(jobId);
                    break;
                }
            }
        }
        return cancelled;
    }

    @Override
    public boolean cancelTilerCreation(AlbumItem item) {
        // The entry is removed whether or not cancelling succeeds, so a second call for the same
        // item returns false.
        FullscreenTiler creator = mTilerCreatorJobs.remove(item);
        if (creator != null) {
            return creator.cancelDecoderCreation();
        }
        return false;
    }

    @Override
    public void cancelAnimatedImageJob(AnimatedImage image) {
        for (AnimationLoader load : mImageAnimationLoads) {
            // Images are matched by identity. The break stops iteration right after the list is
            // changed, which avoids ConcurrentModificationException.
            if (load.getImage() == image) {
                load.cancel(true);
                mImageAnimationLoads.remove(load);
                break;
            }
        }

    }

    private boolean isHighRes(AlbumItem item, PreviewJobConfig config) {
        return !item.isLocal() && config.useHighResUri();
    }

    /**
     * Holds the handler only weakly. If the handler has been collected, results are dropped
     * without a message.
     */
    private static class CacheDecoderListener implements ImageCache.ImageListener {

        private final WeakReference<Handler> mHandler;

        public CacheDecoderListener(final Handler handler) {
            mHandler = new WeakReference<Handler>(handler);
        }

        @Override
        public void onImageRetrieveSuccess(DecodedImage decodedImage, Object requestObject) {
            final PreviewJobConfig runningJobConfig = (PreviewJobConfig) requestObject;
            // Cache callbacks store the image under the config lock and pass the config to the
            // main thread as the message object.
            synchronized (runningJobConfig) {
                runningJobConfig.setImage(decodedImage);
            }
            final Handler handler = mHandler.get();
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_PREVIEW_JOB, runningJobConfig));
            }
        }

        @Override
        public void onImageRetrieveFail(final ErrorInfo errorInfo, Object requestObject) {
            final PreviewJobConfig runningJobConfig = (PreviewJobConfig) requestObject;
            synchronized (runningJobConfig) {
                // Clears any image, so a later EXIF message for this config cannot deliver a
                // preview after the failure.
                runningJobConfig.setImage(null);
            }
            final Handler handler = mHandler.get();
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_FAILED_JOB, runningJobConfig));
            }
        }
    }

    /**
     * Opens the item's source stream in doInBackground. onPostExecute hands the stream to the
     * AnimatedImage, or reports failure if the stream is null.
     */
    private class AnimationLoader extends AsyncTaskWrapper<AlbumItem, Void, InputStream> {

        private final AnimationReceiver mAnimationReceiver;
        private final AnimatedImage mImage;
        private final int mRotation;

        public AnimationLoader(AnimationReceiver receiver, int rotation, AnimatedImage image) {
            mAnimationReceiver = receiver;
            mImage = image;
            mRotation = rotation;
        }

        @Override
        protected InputStream doInBackground(AlbumItem... params) {
            AlbumItem item = params[0];
            InputStream source = null;
            // Sound photos are read from their MPO file, DRM items through a DRM stream, and all
            // other items through the image cache.
            if (item.getSomcMediaType() == SomcMediaType.SOUND_PHOTO) {
                try {
                    String mpoFileUri = getMpoPath(item);
                    source = new FileInputStream(mpoFileUri);
                } catch (IOException e) {
                    Logger.e("File not found creating sound photo stream", e);
                }
            } else if (item.isDrm()) {
                try {
                    source = DrmStreams.createDrmStream(item.getFileUri());
                } catch (FileNotFoundException e) {
                    Logger.e("File not found creating DRM stream", e);
                }
            } else {
                ImageCache cache = null;
                // Synchronized on the provider, like destroy, so a new cache instance is not
                // obtained once destroy has run. That instance is closed again after the stream is
                // requested.
                synchronized (FullscreenImageProvider.this) {
                    if (!mIsDestroyed) {
                        cache = AlbumCache.getInstance(mContext);
                    }
                }
                if (cache != null) {
                    String sourceUri;
                    String identity;
                    // Local items use the file URI and numeric identity. Remote items use the
                    // high-res URI and identity, the same key doLoadPreview uses for high-res
                    // requests.
                    if (item.isLocal()) {
                        sourceUri = item.getFileUri();
                        identity = Long.toString(item.getIdentity());
                    } else {
                        sourceUri = item.getHighResUri();
                        identity = item.getHighResIdentityAsString();
                    }
                    ImageSourceRequest request = new ImageSourceRequest(sourceUri);
                    request.setCacheKey(identity);
                    try {
                        source = cache.getSourceStream(request);
                    } catch (PicnicException e) {
                        // Ignored, a null stream is reported as a failure
                    }
                    cache.close();
                }
            }
            return source;
        }

        @Override
        protected void onCancelled(InputStream result) {
            // Closes the stream whether or not the background work opened one.
            IOUtils.closeSilently(result);
            mImageAnimationLoads.remove(this);
        }

        @Override
        protected void onPostExecute(InputStream result) {
            // After destroy, the stream is only closed and not handed to the image. In every case
            // the load removes itself from tracking.
            if (!mIsDestroyed) {
                if (result != null) {
                    mImage.load(result, mRotation, mAnimationReceiver);
                } else {
                    mAnimationReceiver.fail();
                }
            } else {
                IOUtils.closeSilently(result);
            }
            mImageAnimationLoads.remove(this);
        }

        private AnimatedImage getImage() {
            return mImage;
        }

        private String getMpoPath(AlbumItem item) {
            String filePath = item.getFileUri();
            // Replaces every occurrence of the uppercase text JPG. For example, /DCIM/DSC_0001.JPG
            // becomes /DCIM/DSC_0001.MPO, while a lowercase .jpg is left unchanged.
            return filePath.replace("JPG", "MPO");
        }
    }

    private static class AnimationReceiver implements AnimatedImageListener {

        private volatile ImageProviderListener mListener;

        public AnimationReceiver(ImageProviderListener listener) {
            mListener = listener;
        }

        public void fail() {
            mListener.onAnimatedRequestFailed();
        }

        @Override
        public void onAnimatedImageLoaded(InputStream stream, AnimatedImage image) {
            // The receiver closes the stream once loading finishes or fails, and then notifies the
            // listener.
            IOUtils.closeSilently(stream);
            mListener.onAnimatedRequestCompleted();
        }

        @Override
        public void onAnimatedImageFailed(InputStream stream) {
            IOUtils.closeSilently(stream);
            fail();
        }
    }
}
