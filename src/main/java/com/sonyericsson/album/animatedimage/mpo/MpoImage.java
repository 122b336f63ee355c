/*
 * Plays an MPO burst as an animated image by running its decoding as messages on a shared loader
 * thread's Handler. load queues an initial message, and beginLoading, continueLoading and
 * finishLoading each run as a separate message, so other queued messages can run between reading
 * steps. Once finishLoading succeeds it computes rotated dimensions, queues a prefetch of frame 0
 * and reports success through AnimationCallbackHelper. Frames are read either through the handler,
 * with a listener, or directly on the caller's thread. Both paths, the prefetch message and the
 * size and delay getters synchronize on the instance. An optional preview image is appended as one
 * extra last frame with zero delay and no rotation.
 */
package com.sonyericsson.album.animatedimage.mpo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.album.animatedimage.AnimatedFrameListener;
import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.animatedimage.AnimatedImageListener;
import com.sonyericsson.album.animatedimage.AnimationCallbackHelper;
import com.sonyericsson.album.animatedimage.AnimationFileCache;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.ImageUtil;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.imageio.BitmapConverter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

class MpoImage implements AnimatedImage {

    /**
     * Message codes, dispatched by handleMessage on the loader thread.
     */
    private static final int MSG_INITIAL_LOAD = 0;

    private static final int MSG_LOAD_NEXT_FRAME = 1;

    private static final int MSG_FINISH_LOADING = 2;

    private static final int MSG_READ_PREFETCHED_FRAME = 3;

    private static final int MSG_PREFETCH_FRAME = 4;

    private static final int MSG_CLOSE = 5;

    private static final int MSG_READ_DIRECT_FRAME = 6;

    private final AnimationFileCache mFileCache;

    /**
     * Holds only a weak reference to this image, so messages for an image that has been garbage
     * collected are dropped.
     */
    private final WeakHandler mHandler;

    /**
     * Created on the loader thread by beginLoading and set to null by runClose.
     */
    private MpoLib mMpoLib;

    private volatile AnimatedImageListener mListener;

    private AnimationCallbackHelper mAnimationHelper;

    /**
     * Kept only until finishLoading, and passed to each success or failure callback.
     */
    private InputStream mInput;

    private int mWidth;

    private int mHeight;

    /**
     * Dimensions after applying mRotation: swapped from mWidth and mHeight when the rotation is 90
     * or 270.
     */
    private int mRotatedWidth;

    private int mRotatedHeight;

    /**
     * Set by load on the caller's thread and read on the loader thread, hence volatile; a rotation
     * that ImageUtil reports as -1 becomes 0.
     */
    private volatile int mRotation;

    /**
     * Cleared by close. After that load, readFrame, readPrefetchedFrame and prefetchFrame throw
     * IllegalStateException.
     */
    private boolean mIsOpen = true;

    /**
     * May be null; when present it is exposed as one extra frame after the burst frames.
     */
    private final DecodedImage mPreviewImage;

    public MpoImage(HandlerThread mpoLoaderThread, AnimationFileCache fileCache,
            DecodedImage previewImage) {
        mPreviewImage = previewImage;
        mFileCache = fileCache;
        // HandlerThread.getLooper returns null for a thread that has not been started;
        // MpoImageLoader.create starts the thread before constructing this.
        Looper looper = mpoLoaderThread.getLooper();
        mHandler = new WeakHandler(looper, this);
    }

    @Override
    public void load(InputStream inputData, int rotation, AnimatedImageListener listener) {
        if (mIsOpen) {
            mRotation = ImageUtil.getValidatedRotation(rotation);
            if (mRotation == -1) {
                mRotation = 0;
            }
            mInput = inputData;
            mListener = listener;
            mAnimationHelper = new AnimationCallbackHelper(mListener);
            // Only records state here; the actual reading starts when MSG_INITIAL_LOAD runs on the
            // loader thread.
            mHandler.sendEmptyMessage(MSG_INITIAL_LOAD);
        } else {
            throw new IllegalStateException("Animated image was closed during load.");
        }
    }

    @Override
    public void readFrame(Bitmap bitmap, AnimatedFrameListener listener, int frameNr) {
        if (mIsOpen) {
            // Asynchronous variant: the frame is decoded on the loader thread, and the listener is
            // called from that thread.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_READ_DIRECT_FRAME,
                    new FrameRequest(bitmap, listener, frameNr)));
        } else {
            throw new IllegalStateException("Animated image was closed during readFrame.");
        }
    }

    @Override
    public synchronized void readFrame(Bitmap bitmap, int frameNr) {
        if (mIsOpen) {
            // Synchronous variant: decodes on the calling thread with no listener. Holding the
            // lock makes it wait for any frame read or prefetch running on the loader thread.
            runReadFrame(bitmap, null, frameNr);
        } else {
            throw new IllegalStateException("Animated image was closed during readFrame.");
        }
    }

    @Override
    public void readPrefetchedFrame(Bitmap bitmap, AnimatedFrameListener listener, int frameNr) {
        if (mIsOpen) {
            // frameNr is used only to detect the preview frame. Any other number gets the bitmap
            // mMpoLib read last, normally from a preceding prefetchFrame, because both messages
            // run in queue order.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_READ_PREFETCHED_FRAME, new
                    ReadPrefechedRequest(bitmap, listener, frameNr)));
        } else {
            throw new IllegalStateException("Animated image was closed during" +
                    " readPrefetchedFrame.");
        }
    }

    @Override
    public void prefetchFrame(int frameNr) {
        if (mIsOpen) {
            // The preview frame needs no decoding, so no prefetch is queued for it.
            if (!isPreviewImageFrame(frameNr)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_PREFETCH_FRAME, frameNr, 0));
            }
        } else {
            throw new IllegalStateException("Animated image was closed during prefetchFrame.");
        }
    }

    @Override
    public void close() {
        if (mIsOpen) {
            // Pending loads, reads and prefetches are discarded first, so MSG_CLOSE is the next
            // message handled; a message that is already running still completes.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(MSG_CLOSE);
            mIsOpen = false;
        }
    }

    @Override
    public synchronized int getWidth() {
        return mRotatedWidth;
    }

    @Override
    public synchronized  int getHeight() {
        return mRotatedHeight;
    }

    @Override
    public synchronized  int getFrameCount() {
        // Example: a burst of 3 frames plus a preview gives 4, and frame 3 is the preview.
        int frameCount = mMpoLib.getFrameCount();
        if (mPreviewImage != null) {
            ++frameCount;
        }
        return frameCount;
    }

    @Override
    public synchronized  int getDelay(int frameNr) {
        if (isPreviewImageFrame(frameNr)) {
            return 0;
        }
        return mMpoLib.getFrameDelay(frameNr);
    }

    @Override
    public FlowControl.Direction getAnimationDirection() {
        return FlowControl.Direction.BOTH;
    }

    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INITIAL_LOAD:
                beginLoading();
                break;
            case MSG_LOAD_NEXT_FRAME:
                continueLoading(msg.arg1);
                break;
            case MSG_FINISH_LOADING:
                finishLoading();
                break;
            case MSG_READ_PREFETCHED_FRAME:
                ReadPrefechedRequest req = (ReadPrefechedRequest)msg.obj;
                runReadNextFrame(req.mBitmap, req.mListener, req.mFrameNr);
                break;
            case MSG_PREFETCH_FRAME:
                // Holds the lock so a synchronous readFrame on another thread cannot interleave
                // with this decode. Errors are only logged, so a later readPrefetchedFrame gets
                // whatever bitmap was read before.
                synchronized (this) {
                    try {
                        mMpoLib.readFrame(msg.arg1);
                    } catch (IOException e) {
                        Logger.e("Failed reading next frame.", e);
                    }
                }
                break;
            case MSG_CLOSE:
                runClose();
                break;
            case MSG_READ_DIRECT_FRAME:
                FrameRequest frameReq = (FrameRequest)msg.obj;
                runReadFrame(frameReq.mBitmap, frameReq.mListener, frameReq.mFrameNr);
                break;
            default:
                break;
        }
    }

    private void runClose() {
        // Drops any message queued behind MSG_CLOSE, since mMpoLib is about to become null.
        mHandler.removeCallbacksAndMessages(null);
        if (mMpoLib != null) {
            mMpoLib.close();
            mMpoLib = null;
        }
    }

    private void beginLoading() {
        try {
            // Creating the library on the loader thread means mMpoLib exists only once this
            // message has run.
            mMpoLib = new MpoLib(mFileCache, 5242880);
            mMpoLib.beginRead(mInput);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_NEXT_FRAME, 0, 0));
        } catch (IOException e) {
            Logger.d("Loading mpo data.", e);
            // On failure mMpoLib stays set, so runClose still closes it.
            mAnimationHelper.postFailureToMain(mInput);
        }
    }

    private void continueLoading(int frameNumber) {
        try {
            // Loops through the handler rather than in place. While continueRead returns true,
            // another MSG_LOAD_NEXT_FRAME is queued with frameNumber + 1, so messages queued
            // meanwhile, such as MSG_CLOSE, run between steps; frameNumber is only carried along.
            if (mMpoLib.continueRead()) {
                mHandler.sendMessage(
                        mHandler.obtainMessage(MSG_LOAD_NEXT_FRAME, frameNumber + 1, 0));
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_LOADING));
            }
        } catch (IOException e) {
            Logger.d("Loading MPO data.", e);
            mAnimationHelper.postFailureToMain(mInput);
        }
    }

    private void finishLoading() {
        // mInput is cleared here, and the local copy is what the success or failure callback
        // receives.
        InputStream localDuplicate = mInput;
        mInput = null;
        if (mMpoLib.finishRead()) {
            mWidth = mMpoLib.getBurstWidth();
            mHeight = mMpoLib.getBurstHeight();
            mRotatedWidth = mWidth;
            mRotatedHeight = mHeight;

            // Example: a 1920x1080 burst with rotation 90 reports width 1080 and height 1920.
            if (mRotation == 90 || mRotation == 270) {
                mRotatedWidth = mHeight;
                mRotatedHeight = mWidth;
            }
            // Queued before success is posted, so this prefetch runs ahead of any request the
            // listener sends back in response.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PREFETCH_FRAME, 0, 0));
            mAnimationHelper.postOnImageLoadedToMain(localDuplicate, this);
        } else {
            mAnimationHelper.postFailureToMain(localDuplicate);
        }
    }

    /**
     * Does not decode: it blits the frame mMpoLib read most recently, or the preview, across the
     * whole target bitmap, then notifies the listener if there is one.
     */
    private synchronized void runReadNextFrame(Bitmap bitmap, AnimatedFrameListener listener,
            int frameNr) {
        Bitmap nextFrame;
        int nextFrameWidth;
        int nextFrameHeight;
        int nextFrameDelay;
        int rotation = mRotation;
        if (isPreviewImageFrame(frameNr)) {
            nextFrame = mPreviewImage.getData();
            nextFrameWidth = mPreviewImage.getWidth();
            nextFrameHeight = mPreviewImage.getHeight();
            // The preview is drawn unrotated and with zero delay, whatever mRotation is.
            rotation = 0;
            nextFrameDelay = 0;
        } else {
            nextFrame = mMpoLib.getLastReadBitmap();
            nextFrameDelay = mMpoLib.getLastReadFrameDelay();
            nextFrameWidth = nextFrame.getWidth();
            nextFrameHeight = nextFrame.getHeight();
        }

        BitmapConverter.blit(
                nextFrame, 0, 0, nextFrameWidth, nextFrameHeight, rotation, bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), false);
        if (listener != null) {
            listener.onAnimatedFrameLoaded(this, bitmap, nextFrameDelay, false);
        }
    }

    /**
     * Decodes frameNr on the current thread: the loader thread for the listener variant, or the
     * caller's thread for the synchronous one.
     */
    private synchronized void runReadFrame(Bitmap bitmap, AnimatedFrameListener listener,
            int frameNr) {
        int rotation = mRotation;
        Bitmap nextFrame;
        int nextFrameWidth;
        int nextFrameHeight;
        int nextFrameDelay;
        if (isPreviewImageFrame(frameNr)) {
            nextFrame = mPreviewImage.getData();
            nextFrameWidth = mPreviewImage.getWidth();
            nextFrameHeight = mPreviewImage.getHeight();
            rotation = 0;
            nextFrameDelay = 0;
        } else {
            try {
                mMpoLib.readFrame(frameNr);
            } catch (IOException e) {
                Logger.e("Failed reading frame.", e);
                // On a read error the listener is still called, with a bitmap this method has not
                // written and a delay of 0.
                if (listener != null) {
                    listener.onAnimatedFrameLoaded(this, bitmap, 0, false);
                }
                return;
            }
            nextFrame = mMpoLib.getLastReadBitmap();
            nextFrameDelay = mMpoLib.getLastReadFrameDelay();
            nextFrameWidth = nextFrame.getWidth();
            nextFrameHeight = nextFrame.getHeight();
        }

        BitmapConverter.blit(
                nextFrame, 0, 0, nextFrameWidth, nextFrameHeight, rotation, bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), false);
        if (listener != null) {
            listener.onAnimatedFrameLoaded(this, bitmap, nextFrameDelay, false);
        }
    }

    private boolean isPreviewImageFrame(int frameNr) {
        // Relies on getFrameCount, which uses mMpoLib; with no preview image this is false for
        // every frameNr.
        return mPreviewImage != null && frameNr == getFrameCount() - 1;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    /**
     * Static nested class, so queued messages do not hold a strong reference to the image.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<MpoImage> mWeak;

        public WeakHandler(Looper looper, MpoImage img) {
            super(looper);
            mWeak = new WeakReference<MpoImage>(img);
        }

        @Override
        public void handleMessage(Message msg) {
            MpoImage img = mWeak.get();
            if (img != null) {
                img.handleMessage(msg);
            }
        }
    }

    /**
     * Carries the readPrefetchedFrame arguments to the loader thread in msg.obj.
     */
    private static class ReadPrefechedRequest {
        private final int mFrameNr;

        public final Bitmap mBitmap;

        public final AnimatedFrameListener mListener;

        public ReadPrefechedRequest(Bitmap bitmap, AnimatedFrameListener listener, int frameNr) {
            mBitmap = bitmap;
            mListener = listener;
            mFrameNr = frameNr;
        }
    }

    /**
     * Carries the asynchronous readFrame arguments to the loader thread in msg.obj.
     */
    private static class FrameRequest {
        public final AnimatedFrameListener mListener;

        public final Bitmap mBitmap;

        public final int mFrameNr;

        public FrameRequest(Bitmap bitmap, AnimatedFrameListener listener, int frameNr) {
            mFrameNr = frameNr;
            mBitmap = bitmap;
            mListener = listener;
        }
    }
}
