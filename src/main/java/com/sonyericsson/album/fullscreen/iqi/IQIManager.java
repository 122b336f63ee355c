/*
 * Turns decoded images into GPU textures, either uploading the bitmap directly or running it
 * through an IQI tile that renders into a pooled texture and frame buffer. Callers get a per-key
 * TextureLoader, may call preCalculate so a tone curve or brightness is prepared for that key,
 * then call load, which builds a TextureRequest and hands it to perform. Requests move from
 * waiting to processing to finished; the IQI path starts one only while fewer than
 * MAX_TEXTURES_BEING_PROCESSED are processing. Completion is reported on the main thread through
 * the request's Handler, which after a delay gives the listener the texture or a cancellation, and
 * reset aborts all three lists.
 */
package com.sonyericsson.album.fullscreen.iqi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.fullscreen.FullscreenUtil;
import com.sonyericsson.album.fullscreen.display.DisplayInfo;
import com.sonyericsson.album.fullscreen.photo.PhotoParameters;
import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.util.ObjectPool;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.render.FrameBuffer;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.texture.Texture;
import com.velnenor.picnic.DecodedImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A class which creates and initiates {@link TextureRequest}.
 */
public class IQIManager {

    /**
     * Shared fallback used by preCalculate and perform when a loader has no photo parameters, for
     * example when load runs without a prior preCalculate.
     */
    private static final PhotoParameters sDefaultPhotoParameters = new PhotoParameters();

    // Messages for the TextureRequest handler.
    private static final int FINISHED_PROCESSING = 1;
    /**
     * Posted by NotifyingTextureLoader after the bitmap upload; completes the request unless it
     * was aborted meanwhile.
     */
    private static final int FINISHED_TEXTURE_LOADING = 2;
    /**
     * Posted by cancel for a waiting request; handled like FINISHED_PROCESSING, and because the
     * request is not in mFinishedTextures the listener gets onCancelTexture.
     */
    private static final int CANCELLED = 3;

    /**
     * Default delay passed to sendMessageDelayed in complete, so a listener hears about a texture
     * about 60 ms after processing ends.
     */
    private static final int DELAY_MS = 60;
    // In order to prevent stuttering, we only process one texture at a time.
    private static final int MAX_TEXTURES_BEING_PROCESSED = 1;

    private final ScenicEngine mEngine;
    private final IQIResources mIQIResources;
    private final IQIPools mIQIPools;
    /**
     * Requests started and not yet completed. In IQI mode its size is what perform checks against
     * the cap.
     */
    private final ArrayList<TextureRequest> mProcessingTextures = new ArrayList<TextureRequest>();
    /**
     * IQI requests queued because the cap was reached; moveToFinished starts them from the front,
     * in arrival order.
     */
    private final ArrayList<TextureRequest> mWaitingTextures = new ArrayList<TextureRequest>();
    /**
     * Requests that finished processing but whose listener has not been told yet; membership here
     * when FINISHED_PROCESSING arrives decides receive versus cancel.
     */
    private final ArrayList<TextureRequest> mFinishedTextures = new ArrayList<TextureRequest>();
    /**
     * Reuses TextureRequest handlers; when get yields null a new one is built, and handleMessage
     * recycles each request after notifying its listener.
     */
    private final ObjectPool<TextureRequest> mTextureRequestPool;
    /**
     * Given to every tile in perform; its recycle does nothing, so decoded images are not recycled
     * by the tiles.
     */
    private final Recycler mRecycler = new Recycler();
    private final IQIConfiguration mIQIConfiguration;

    public IQIManager(Context context, ScenicEngine engine, IQIResources IQIResources,
            IQIPools IQIPools, DisplayInfo displayInfo) {
        mEngine = engine;
        mIQIResources = IQIResources;
        mIQIPools = IQIPools;
        int poolsize = FullscreenUtil.getIQITexturePoolSize(displayInfo);
        mIQIConfiguration = IQIConfiguration.getInstance(context);
        mTextureRequestPool = new ObjectPool<TextureRequest>(poolsize);
    }
    /**
     * Creates a texture loader for an image.
     *
     * @param key The key for cache and resources manager.
     *
     * @return an {@link IQITextureLoader} for the given image.
     */
    public IQITextureLoader createLoaderForImage(int key) {
        return new TextureLoader(key);
    }

    /**
     * Only when IQI is enabled: V2, V3 and XRFM request a tone curve for the loader's key, other
     * versions request a brightness value. perform later reads the result by the same key, so
     * preCalculate and load must go through the same loader.
     */
    private void preCalculate(TextureLoader loader, PhotoParameters photoParameters, Bitmap bitmap,
            int originalWidth, int originalHeight) {
        if (isIQIEnabled()) {
            switch (mIQIConfiguration.getIQIVersion()) {
                case V2:
                case V3:
                case XRFM:
                    photoParameters =
                            (photoParameters == null) ? sDefaultPhotoParameters : photoParameters;
                    IQIParameterSet parameterSet =
                            mIQIConfiguration.getParameterSetForPhoto(photoParameters);
                    mIQIResources.mToneCurveHandler.requestToneCurve(
                            mIQIResources.getIQIConfiguration(),
                            loader.getKey(), parameterSet, bitmap, originalWidth, originalHeight);
                    break;
                default:
                    mIQIResources.mBrightnessHandler.requestBrightness(loader.getKey(),
                            bitmap, originalWidth, originalHeight);
                    break;
            }
        }
    }

    /**
     * We move the texture from the "processing" queue to the "finished" queue when it has finished,
     * but before uploading it to the GPU.
     */
    private void moveToFinished(TextureRequest request) {
        // A request cancelled while processing is no longer in the list, so it is not moved to
        // finished and its listener is later told it was cancelled.
        int index = mProcessingTextures.indexOf(request);
        if (index != -1) {
            mProcessingTextures.remove(index);
            mFinishedTextures.add(request);
        }
        // Runs after the removal so the freed slot can start the head of the waiting queue; with a
        // cap of 1, each finished request starts at most one waiting one.
        if (!mWaitingTextures.isEmpty()) {
            if (mProcessingTextures.size() < MAX_TEXTURES_BEING_PROCESSED) {
                perform(mWaitingTextures.remove(0));
            }
        }
    }

    /**
     * Wraps the texture in a TextureRef whose recycle routes back to release, so the texture
     * returns to the IQI pools or is reset depending on the mode.
     */
    private void onTextureComplete(TextureRequest request, DecodedImage image, Texture texture,
            IQITextureLoader.IQITextureListener listener) {
        TextureRef ref = new TextureRef(texture) {
            @Override
            public void recycle(Texture data) {
                IQIManager.this.release(data);
            }
        };
        // The request is missing here when cancel or reset removed it during the completion delay,
        // or when it came from the waiting queue via CANCELLED.
        int index = mFinishedTextures.indexOf(request);
        if (index != -1) {
            mFinishedTextures.remove(index);
            listener.onReceiveTexture(image, ref);
        } else {
            listener.onCancelTexture(image);
        }
        // Runs only after the listener has been called, so the listener gets the ref before this
        // method drops its own reference.
        Ref.decRef(ref);
    }

    /**
     * Null is ignored. With IQI on, the pools decide whether to keep or release the texture;
     * otherwise it is only reset.
     */
    private void release(Texture texture) {
        if (texture != null) {
            if (isIQIEnabled()) {
                mIQIPools.releaseTexture(texture);
            } else {
                texture.reset();
            }
        }
    }

    /**
     * With IQI on, the texture comes from the pools, which reuse one only for the default image
     * size; otherwise it is new. Size and properties come from the decoded image, mipmaps are off,
     * and a pooled or new request carries everything to perform.
     */
    private void load(TextureLoader loader, DecodedImage image,
            IQITextureLoader.IQITextureListener listener, int textureCompletionDelayMillis) {
        Texture texture;
        if (isIQIEnabled()) {
            texture = mIQIPools.getTexture(image.getWidth(), image.getHeight());
        } else {
            texture = new Texture();
        }
        texture.setPropertiesFromBitmap(image.getData());
        texture.setGenerateMipmap(false);
        texture.setWidth(image.getWidth());
        texture.setHeight(image.getHeight());
        TextureRequest request = mTextureRequestPool.get();
        if (request == null) {
            request = new TextureRequest(this, mTextureRequestPool);
        }
        request.setRequest(image, texture, listener, loader.getKey(),
                loader.getPhotoParameters(), textureCompletionDelayMillis);
        perform(request);
    }

    /**
     * Builds the request like load but always with a new Texture and no tile, so even with IQI
     * enabled the bitmap is uploaded as is and the processing cap is not checked.
     */
    private void loadUsingNoIqi(TextureLoader loader, DecodedImage image,
            IQITextureLoader.IQITextureListener listener, int textureCompletionDelayMillis) {
        Texture texture = new Texture();
        texture.setPropertiesFromBitmap(image.getData());
        texture.setGenerateMipmap(false);
        texture.setWidth(image.getWidth());
        texture.setHeight(image.getHeight());
        TextureRequest request = mTextureRequestPool.get();
        if (request == null) {
            request = new TextureRequest(this, mTextureRequestPool);
        }
        request.setRequest(image, texture, listener, loader.getKey(),
                loader.getPhotoParameters(), textureCompletionDelayMillis);
        // Added so the later complete call finds it in processing and moves it to finished;
        // without this the listener would get a cancellation.
        mProcessingTextures.add(request);
        TextureData data = new NotifyingTextureLoader(request, request.mImage.getData());
        request.mTexture.setData(data);
        mEngine.loadTexture(request.mTexture);
    }

    /**
     * In IQI mode with a free slot, sets up a tile that renders the image into the request's
     * texture through its frame buffer, using the chosen parameter set plus the tone curve or
     * brightness for the key. When the slot is taken the request waits; in non-IQI mode the bitmap
     * itself becomes the texture data.
     */
    private void perform(TextureRequest request) {
        if (isIQIEnabled()) {
            if (mProcessingTextures.size() < MAX_TEXTURES_BEING_PROCESSED) {
                IQITilePoolEntry tile = mIQIPools.getTileEntry(request.mTexture.getWidth(),
                        request.mTexture.getHeight());
                // The pools attach the texture as the frame buffer's colour buffer, making it the
                // render target rather than uploading the bitmap into it.
                FrameBuffer frameBuffer = mIQIPools.getFrameBuffer(request.mTexture);
                PhotoParameters photoParameters =
                        (request.mPhotoParameters != null) ? request.mPhotoParameters
                                : sDefaultPhotoParameters;
                IQIParameterSet parameterSet =
                        mIQIConfiguration.getParameterSetForPhoto(photoParameters);
                tile.setup(request.mTexture, frameBuffer, request.mImage, mRecycler, request,
                        parameterSet);
                switch (mIQIConfiguration.getIQIVersion()) {
                    case V2:
                    case V3:
                    case XRFM:
                        Texture toneCurve = null;
                        try {
                            // May block until the curve for this key is ready; if interrupted,
                            // toneCurve stays null and the tile gets null.
                            toneCurve = mIQIResources.mToneCurveHandler.getToneCurve(request.mKey,
                                    parameterSet, mIQIResources.getIQIConfiguration());
                        } catch (InterruptedException e) {
                            Logger.d("Failed to get luminance histogram");
                        }
                        tile.setCurrentToneCurve(toneCurve);
                        break;
                    default:
                        // Falls back to a mid brightness if waiting for the value is interrupted.
                        float brightness = 0.5f;
                        try {
                            // Waits at most BRIGHTNESS_REQUEST_TIMEOUT for the value prepared by
                            // preCalculate.
                            brightness = mIQIResources.mBrightnessHandler.getBrightness(
                                    request.mKey, IQIResources.BRIGHTNESS_REQUEST_TIMEOUT);
                        } catch (InterruptedException e) {
                            Logger.d("Failed to get brightness value");
                        }
                        tile.setCurrentBrightness(brightness);
                        break;
                }
                // Added only after the tile is set up, so the processing count covers started
                // tiles.
                mProcessingTextures.add(request);
            } else {
                mWaitingTextures.add(request);
            }
        } else {
            // No cap in this mode; NotifyingTextureLoader uploads the bitmap when the engine loads
            // the texture and then posts FINISHED_TEXTURE_LOADING.
            mProcessingTextures.add(request);
            TextureData data = new NotifyingTextureLoader(request, request.mImage.getData());
            request.mTexture.setData(data);
        }
        mEngine.loadTexture(request.mTexture);
    }

    /**
     * This should be called when the user no longer is in the fullscreen screen. This
     * will make sure we stop and clear all texture requests. However, the callback for
     * a texture request can be called eventhough the request is aborted.
     */
    public void reset() {
        // Only textures of finished requests are released here; an aborted request that later gets
        // its upload notification releases its texture in handleMessage.
        abortQueueContent(mProcessingTextures);
        abortQueueContent(mWaitingTextures);
        abortQueueContent(mFinishedTextures);
    }

    private boolean isIQIEnabled() {
        // A manager built without resources always runs in non-IQI mode.
        return mIQIResources != null && mIQIResources.isIQIEnabled();
    }

    /**
     * Drains the list from the front. abort removes pending messages first, so a delayed
     * FINISHED_PROCESSING cannot reach the listener, which then gets onTextureAbort.
     */
    private void abortQueueContent(ArrayList<TextureRequest> list) {
        while (!list.isEmpty()) {
            TextureRequest request = list.remove(0);
            request.abort();
            if (list == mFinishedTextures) {
                release(request.mTexture);
            }
            if (request.mRequestListener != null) {
                request.mRequestListener.onTextureAbort();
            }
        }
    }

    /**
     * Texture data that uploads a bitmap and then notifies its request. The request is held weakly
     * so a pooled request is not kept alive by the engine, and fields are volatile so the nulling
     * below is visible across threads.
     */
    private static class NotifyingTextureLoader implements TextureData {

        private volatile WeakReference<TextureRequest> mRequest;
        private volatile Bitmap mBitmap;

        public NotifyingTextureLoader(TextureRequest request, Bitmap bitmap) {
            mRequest = new WeakReference<TextureRequest>(request);
            mBitmap = bitmap;
        }

        @Override
        public void loadTextureData(TextureLoaderContext context) {
            // It may be possible for this to be called twice, in case a texture has been scheduled
            // for deletion. For instance, if all the photoviews in the adapter are being deleted.
            if (mBitmap != null) {
                context.loadData(0, 0, mBitmap, 0, 0);

                TextureRequest request = mRequest.get();
                if (request != null) {
                    request.sendMessage(request.obtainMessage(FINISHED_TEXTURE_LOADING));
                }
                // Clearing both makes a second call a no-op, so the bitmap is uploaded and the
                // message sent only once.
                mBitmap = null;
                mRequest = null;
            }
        }
    }

    /**
     * One texture job, reused through the pool via setRequest. As a Handler on the main looper,
     * every message is handled on the main thread whoever sends it; the manager is held weakly and
     * messages are ignored once it is gone.
     */
    private static class TextureRequest extends Handler
            implements IQITilePoolEntry.TextureListener {

        private final ObjectPool<TextureRequest> mPool;
        private final WeakReference<IQIManager> mManager;
        private DecodedImage mImage;
        private Texture mTexture;
        private IQITextureLoader.IQITextureListener mRequestListener;
        private int mKey;
        private PhotoParameters mPhotoParameters;
        private int mTextureCompletionDelayMillis;
        /**
         * Set by abort and cleared by setRequest; decides whether a late upload notification
         * completes the request or only frees its texture.
         */
        private boolean mIsAborted;

        public TextureRequest(IQIManager manager, ObjectPool<TextureRequest> pool) {
            super(Looper.getMainLooper());
            mPool = pool;
            mManager = new WeakReference<IQIManager>(manager);
        }

        public void setRequest(DecodedImage image, Texture texture,
                IQITextureLoader.IQITextureListener requestListener, int key,
                PhotoParameters photoParameters, int textureCompletionDelayMillis) {
            mImage = image;
            mTexture = texture;
            mRequestListener = requestListener;
            mKey = key;
            mPhotoParameters = photoParameters;
            mTextureCompletionDelayMillis = textureCompletionDelayMillis;
            mIsAborted = false;
        }

        @Override
        public void handleMessage(Message message) {
            IQIManager manager = mManager.get();
            if (manager != null) {
                // Both codes go through onTextureComplete, which picks receive or cancel from the
                // finished list; the request is then cleared and returned to the pool and must not
                // be used after.
                if (message.what == FINISHED_PROCESSING || message.what == CANCELLED) {
                    manager.onTextureComplete(this, mImage, mTexture, mRequestListener);
                    mImage = null;
                    mTexture = null;
                    mRequestListener = null;
                    mPhotoParameters = null;
                    mPool.recycle(this);
                } else if (message.what == FINISHED_TEXTURE_LOADING) {
                    // Late upload notifications for an aborted request only release its texture.
                    if (!mIsAborted) {
                        complete();
                    } else {
                        manager.release(mTexture);
                        mTexture = null;
                    }
                }
            }
        }

        @Override
        public void onTextureComplete(Texture texture) {
            complete();
        }

        /**
         * Moves the request to finished, which may start a waiting request, then delays
         * notification. Example: load without a delay gives 60 ms, during which cancel can still
         * turn the result into onCancelTexture.
         */
        public void complete() {
            IQIManager manager = mManager.get();
            if (manager != null) {
                manager.moveToFinished(this);
            }
            sendMessageDelayed(obtainMessage(FINISHED_PROCESSING), mTextureCompletionDelayMillis);
        }

        /**
         * Removes every pending message, including a delayed FINISHED_PROCESSING, but keeps
         * mTexture so a late upload can still release it.
         */
        public void abort() {
            mIsAborted = true;
            removeCallbacksAndMessages(null);
            mImage = null;
        }
    }

    private static class Recycler implements BitmapRecycler {

        @Override
        public void recycle(DecodedImage image) {
            // Bitmaps are not recycled here.
        }
    }

    /**
     * Per-image handle bound to one key. It stores the photo parameters from preCalculate for
     * later load calls and works directly on the manager's lists.
     */
    private class TextureLoader implements IQITextureLoader {

        private final int mKey;
        /**
         * Null until preCalculate runs, in which case perform uses the default parameters.
         */
        private volatile PhotoParameters mPhotoParameters;

        public TextureLoader(int key) {
            mKey = key;
        }

        public int getKey() {
            return mKey;
        }

        public PhotoParameters getPhotoParameters() {
            return mPhotoParameters;
        }

        @Override
        public boolean isIqiEnabled() {
            return IQIManager.this.isIQIEnabled();
        }

        @Override
        public void preCalculate(PhotoParameters photoParameters, Bitmap bitmap, int originalWidth,
                int originalHeight) {
            mPhotoParameters = photoParameters;
            IQIManager.this.preCalculate(this, photoParameters, bitmap, originalWidth, originalHeight);
        }

        @Override
        public void load(DecodedImage image, IQITextureListener requestListener) {
            IQIManager.this.load(this, image, requestListener, DELAY_MS);
        }

        @Override
        public void load(DecodedImage decodedImage, IQITextureListener requestListener,
                int textureCompletionDelayMillis) {
            IQIManager.this.load(this, decodedImage, requestListener, textureCompletionDelayMillis);
        }

        @Override
        public void loadUsingNoIqi(DecodedImage decodedImage, IQITextureListener requestListener) {
            IQIManager.this.loadUsingNoIqi(this, decodedImage, requestListener, DELAY_MS);
        }

        @Override
        public void loadUsingNoIqi(DecodedImage decodedImage, IQITextureListener requestListener,
                int textureCompletionDelayMillis) {
            IQIManager.this.loadUsingNoIqi(this, decodedImage, requestListener,
                    textureCompletionDelayMillis);
        }

        /**
         * Removes the first request with this listener, matched by identity, from each list. A
         * processing request is dropped silently and later reported as cancelled; a waiting one
         * gets CANCELLED at once; a finished one is reported as cancelled when its delay ends.
         * Removing a processing request does not start a waiting one.
         */
        @Override
        public void cancel(IQITextureListener listener) {
            int size = mProcessingTextures.size();
            for (int i = 0; i < size; i++) {
                if (mProcessingTextures.get(i).mRequestListener == listener) {
                    mProcessingTextures.remove(i);
                    break;
                }
            }
            size = mWaitingTextures.size();
            for (int i = 0; i < size; i++) {
                if (mWaitingTextures.get(i).mRequestListener == listener) {
                    TextureRequest request = mWaitingTextures.remove(i);
                    request.sendMessage(request.obtainMessage(CANCELLED));
                    break;
                }
            }
            size = mFinishedTextures.size();
            for (int i = 0; i < size; i++) {
                if (mFinishedTextures.get(i).mRequestListener == listener) {
                    mFinishedTextures.remove(i);
                    break;
                }
            }
        }

        @Override
        public void release(Texture texture) {
            IQIManager.this.release(texture);
        }
    }
}
