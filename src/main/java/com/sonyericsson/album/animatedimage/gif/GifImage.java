/*
 * Loads a GIF on a shared background looper and then serves its frames for animation only, with no
 * stepping. load records the rotation, stream and listener, then posts the first message. The
 * handler reads the header, reads one frame per message until none remain, and finishes by
 * computing the rotated size, queuing a prefetch of the first frame and posting success or failure
 * to the main thread. After that, callers alternate prefetchFrame, which decodes the next frame
 * into the decoder's working bitmap, with readPrefetchedFrame, which copies that bitmap into the
 * caller's bitmap. All message work runs under this object's lock, which the size, count and delay
 * getters also take.
 */
package com.sonyericsson.album.animatedimage.gif;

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
import com.velnenor.picnic.imageio.BitmapConverter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

class GifImage implements AnimatedImage {

    /**
     * Message codes run in queue order on the loader looper. Because loading re-posts
     * MSG_LOAD_NEXT_FRAME once per frame, other queued messages can run between frames.
     */
    private static final int MSG_INITIAL_LOAD = 0;

    private static final int MSG_LOAD_NEXT_FRAME = 1;

    private static final int MSG_FINISH_LOADING = 2;

    private static final int MSG_READ_CURRENT_FRAME = 3;

    private static final int MSG_PREFETCH_NEXT_FRAME = 4;

    private static final int MSG_CLOSE = 5;

    private int mWidth;

    private int mHeight;

    /**
     * Width and height swapped for 90 or 270 degree rotation. The getters return these, so they
     * stay 0 until loading finishes.
     */
    private int mRotatedWidth;

    private int mRotatedHeight;

    /**
     * Written by load on the caller's thread and read on the loader thread.
     */
    private volatile int mRotation;

    /**
     * Set by each prefetch and reported with the next frame read.
     */
    private boolean mLooped;

    /**
     * Holds only a weak reference to this image, so queued messages do not keep it reachable.
     */
    private final WeakHandler mHandler;

    private boolean mIsOpen = true;

    private GifLib mGifLib;

    /**
     * Kept until loading finishes; it is handed back in the success or failure callback.
     */
    private InputStream mInput;

    private volatile AnimatedImageListener mListener;

    private AnimationCallbackHelper mAnimationHelper;

    private final AnimationFileCache mFileCache;

    /**
     * Create a new gif-loader for a gif animated image.
     * @param loaderThread The thread to use for handling gif-loading.
     * @param fileCache Cache for temporary animated image files.
     */
    public GifImage(HandlerThread loaderThread, AnimationFileCache fileCache) {
        mFileCache = fileCache;
        mHandler = new WeakHandler(loaderThread.getLooper(), this);
    }

    @Override
    public void load(InputStream is, int rotation, AnimatedImageListener listener) {
        if (!mIsOpen) {
            throw new IllegalStateException("Animated image was closed.");
        }
        mRotation = ImageUtil.getValidatedRotation(rotation);
        // A result of -1 falls back to no rotation.
        if (mRotation == -1) {
            mRotation = 0;
        }
        mInput = is;
        mListener = listener;
        mAnimationHelper = new AnimationCallbackHelper(mListener);
        mHandler.sendEmptyMessage(MSG_INITIAL_LOAD);
    }

    @Override
    public void readFrame(Bitmap dest, AnimatedFrameListener listener, int delta) {
        throw new RuntimeException("GifImage does not support stepping - only animation");
    }

    @Override
    public void readFrame(Bitmap dest, int index) {
        throw new RuntimeException("GifImage does not support stepping - only animation");
    }

    @Override
    public void readPrefetchedFrame(Bitmap dest, AnimatedFrameListener listener, int delta) {
        if (!mIsOpen) {
            throw new IllegalStateException("Animated image was closed.");
        }
        // Bitmap and listener travel together because a Message carries a single object.
        FrameRequest request = new FrameRequest(dest, listener);
        Message m = mHandler.obtainMessage(MSG_READ_CURRENT_FRAME, request);
        mHandler.sendMessage(m);
    }

    @Override
    public void prefetchFrame(int delta) {
        // The delta is ignored; each prefetch decodes the next frame in order, wrapping to the
        // first.
        mHandler.sendEmptyMessage(MSG_PREFETCH_NEXT_FRAME);
    }

    @Override
    public void close() {
        // Pending load and frame messages are dropped first, so the close message runs next.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(MSG_CLOSE);
        mIsOpen = false;
    }

    @Override
    public synchronized int getWidth() {
        return mRotatedWidth;
    }

    @Override
    public synchronized int getHeight() {
        return mRotatedHeight;
    }

    @Override
    public synchronized int getFrameCount() {
        return mGifLib.getFrameCount();
    }

    @Override
    public synchronized int getDelay(int deltaGalleryIndex) {
        return mGifLib.getFrameDelay(deltaGalleryIndex);
    }

    @Override
    public FlowControl.Direction getAnimationDirection() {
        return FlowControl.Direction.FORWARD;
    }

    @Override
    public boolean isLooping() {
        return true;
    }

    /**
     * Shares the instance lock with the getters, so they never see the decoder mid-update.
     */
    private synchronized void handleMessage(Message msg) {
        switch (msg.what) {

            case MSG_INITIAL_LOAD:
                beginLoading();
                break;

            case MSG_LOAD_NEXT_FRAME:
                continueLoading();
                break;

            case MSG_FINISH_LOADING:
                finishLoading();
                break;

            case MSG_READ_CURRENT_FRAME:
                FrameRequest request = (FrameRequest)msg.obj;
                runReadNextFrame(request.mBitmap, request.mListener);
                break;

            case MSG_PREFETCH_NEXT_FRAME:
                try {
                    runPrefetchNextFrame();
                } catch (IOException e) {
                    // A failed decode is only logged; the listener gets no callback for it.
                    Logger.e("Failed reading next frame.", e);
                }
                break;

            case MSG_CLOSE:
                runClose();
                break;
        }
    }

    private void runClose() {
        mHandler.removeCallbacksAndMessages(null);
        if (mGifLib != null) {
            mGifLib.close();
            mGifLib = null;
        }
    }

    private void beginLoading() {
        try {
            // Up to 5 * 1024 * 1024 = 5,242,880 bytes of GIF data are kept in memory; larger input
            // is spilled to a temp file from the cache.
            mGifLib = new GifLib(mFileCache, 5 * 1024 * 1024);
            mGifLib.beginRead(mInput);
            mHandler.sendEmptyMessage(MSG_LOAD_NEXT_FRAME);
        } catch (IOException e) {
            Logger.d("Loading gif data.", e);
            mAnimationHelper.postFailureToMain(mInput);
        }
    }

    private void continueLoading() {
        try {
            // true means a frame was stored and another read is queued. false means no more frames
            // could be read, and finishLoading decides success by whether any frame was stored.
            if (mGifLib.continueRead()) {
                mHandler.sendEmptyMessage(MSG_LOAD_NEXT_FRAME);
            } else {
                mHandler.sendEmptyMessage(MSG_FINISH_LOADING);
            }
        } catch (IOException e) {
            Logger.d("Loading gif data.", e);
            mAnimationHelper.postFailureToMain(mInput);
        }
    }

    private void finishLoading() {
        // The field is cleared but the stream is kept locally to identify the request in the
        // callback.
        InputStream tmp = mInput;
        mInput = null;
        if (mGifLib.finishRead()) {
            mWidth = mGifLib.getWidth();
            mHeight = mGifLib.getHeight();
            int rotatedWidth = mWidth;
            int rotatedHeight = mHeight;

            // Example: a 200x100 GIF with rotation 90 reports width 100 and height 200.
            if (mRotation == 90 || mRotation == 270) {
                rotatedWidth = mHeight;
                rotatedHeight = mWidth;
            }

            mRotatedWidth = rotatedWidth;
            mRotatedHeight = rotatedHeight;

            // Queued on the loader looper before success is posted, so any readPrefetchedFrame
            // sent in response is queued after it and finds the first frame decoded.
            mHandler.sendEmptyMessage(MSG_PREFETCH_NEXT_FRAME);
            mAnimationHelper.postOnImageLoadedToMain(tmp, this);
        } else {
            mAnimationHelper.postFailureToMain(tmp);
        }
    }

    private void runPrefetchNextFrame() throws IOException {
        // The first call after loading moves the index from -1 to 0 and returns false. It returns
        // true each time the index wraps past the last frame back to 0.
        mLooped = mGifLib.readNextFrame();
    }

    private void runReadNextFrame(Bitmap dest, AnimatedFrameListener listener) {
        Bitmap image = mGifLib.getCurrentFrame();
        // Draws the decoder's full bitmap, rotated by mRotation, across the whole destination
        // bitmap.
        BitmapConverter.blit(image, 0, 0, image.getWidth(), image.getHeight(), mRotation,
                dest, 0, 0, dest.getWidth(), dest.getHeight(), true);
        int index = mGifLib.getCurrentFrameIndex();
        // Reports the delay in milliseconds of the frame just drawn and the wrap flag from the
        // latest prefetch.
        listener.onAnimatedFrameLoaded(this, dest, mGifLib.getFrameDelay(index), mLooped);
    }

    private static class WeakHandler extends Handler {

        private final WeakReference<GifImage> mWeak;

        public WeakHandler(Looper looper, GifImage gifImage) {
            super(looper);
            mWeak = new WeakReference<GifImage>(gifImage);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the image has been collected, the message is dropped.
            GifImage gifImage = mWeak.get();
            if (gifImage != null) {
                gifImage.handleMessage(msg);
            }
        }
    }

    private static class FrameRequest {

        public Bitmap mBitmap;

        public AnimatedFrameListener mListener;

        public FrameRequest(Bitmap bitmap, AnimatedFrameListener listener) {
            mBitmap = bitmap;
            mListener = listener;
        }
    }
}
