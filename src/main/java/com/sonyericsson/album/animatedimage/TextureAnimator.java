/*
 * Plays an AnimatedImage into a Texture by decoding frames into one reused RGB_565 bitmap and
 * uploading it. A main-looper handler drives everything. A frame timeout calls updateFrame, which
 * reads the next prefetched frame and prefetches the one after it. The frame listener callback
 * leads to updateTexture, which hands the bitmap to the texture loader. The loader's completion
 * message clears the busy flag and replays any timeout that arrived in the meantime. Only one
 * frame is in flight at a time because the bitmap is shared. step scrubs to a frame from a 0-1
 * progress value instead of playing on a timer.
 */
package com.sonyericsson.album.animatedimage;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.MathUtil;
import com.sonyericsson.scenic.graphicsdata.texture.TextureData;
import com.sonyericsson.scenic.graphicsdata.texture.TextureLoaderContext;
import com.sonyericsson.scenic.texture.Texture;

import java.lang.ref.WeakReference;

public class TextureAnimator implements AnimatedFrameListener {

    private static final int MSG_UPDATE_FRAME_DATA = 0;
    private static final int MSG_FRAME_TIMEOUT = 1;
    private static final int MSG_UPDATE_FRAME_DATA_COMPLETE = 2;

    private final int mHeight;

    public static interface TextureAnimatorListener {
        void onFrameLoaded(int frame);

        void onAnimationStop();
    }

    private final AnimatedImage mImage;
    private final Texture mTexture;
    private final TextureAnimatorListener mListener;

    private final int mFrameCount;
    private final int mWidth;
    /**
     * Shared by decoding and texture upload. A new read must not start until the previous upload
     * completes, and mWaitingForBitmap enforces that.
     */
    private final Bitmap mNextFrameBitmap;
    private final Handler mMainHandler;
    /**
     * -1 until a frame is shown, so the first forward step lands on frame 0.
     */
    private int mCurrentFrame;

    /**
     * True from a frame read request until the texture loader posts its completion message.
     */
    private boolean mWaitingForBitmap;
    private boolean mIsAnimating;
    private FlowControl.Direction mDirection;
    private boolean mIsLooping;
    /**
     * Cleared by close so that late handler messages leave the texture alone.
     */
    private boolean mIsOpen = true;
    /**
     * Set when a timeout fires while a frame is still in flight, so that onUpdatedTexture replays
     * updateFrame.
     */
    private boolean mPendingFrameUpdate;

    public TextureAnimator(AnimatedImage image, Texture texture, TextureAnimatorListener listener) {
        mImage = image;
        mTexture = texture;
        mListener = listener;
        mFrameCount = image.getFrameCount();
        mWidth = image.getWidth();
        mHeight = image.getHeight();
        mNextFrameBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
        mCurrentFrame = -1;
        mIsAnimating = false;
        // The handler holds this animator weakly, so queued messages do not keep it alive.
        mMainHandler = new MainHandler(this);
        mDirection = FlowControl.Direction.FORWARD;
    }

    @Override
    public void onAnimatedFrameLoaded(AnimatedImage image, Bitmap frame, int frameNumber, boolean succeeded) {
        // The callback may arrive on any thread, and posting moves the texture work onto the main
        // looper. The frame arguments are ignored because the pixels are always in
        // mNextFrameBitmap.
        mMainHandler.sendEmptyMessage(MSG_UPDATE_FRAME_DATA);
    }

    public void start(FlowControl.Direction direction, boolean looping) {
        if (!mIsAnimating) {
            // BOTH is played as FORWARD only.
            if (direction.equals(FlowControl.Direction.BOTH)) {
                mDirection = FlowControl.Direction.FORWARD;
            } else {
                mDirection = direction;
            }
            mIsLooping = looping;

            mIsAnimating = true;
            // While no frame has been shown (mCurrentFrame is -1) the delay is 0, so the first
            // frame is read at once.
            postDelayedFrameUpdate();
        }
    }

    public void step(float normalizedProgress) {
        if (mIsAnimating) {
            stop();
        }
        // Dividing by 1/frameCount maps progress to a frame. With 10 frames, 0.37 gives 3, and 1.0
        // gives 10, which is clamped to 9.
        int desiredFrame = (int) (normalizedProgress / (1.0f / mFrameCount));
        desiredFrame = MathUtil.clampValue(desiredFrame, 0, mFrameCount - 1);
        // While a frame is in flight the request is dropped, not queued; a later step call picks
        // up the newest progress.
        if (!mWaitingForBitmap) {
            if (mCurrentFrame != desiredFrame) {
                mCurrentFrame = desiredFrame;
                mImage.readFrame(mNextFrameBitmap, this, desiredFrame);
                mWaitingForBitmap = true;
            }
        }
    }

    public void stop() {
        // Future and pending timeouts are removed. A frame already being read is still uploaded.
        mMainHandler.removeMessages(MSG_FRAME_TIMEOUT);
        mPendingFrameUpdate = false;
        // The listener hears of every stop call, including the end of a non-looping run, a step
        // and close.
        mListener.onAnimationStop();
        mIsAnimating = false;
    }

    public void close() {
        stop();
        // Also drops queued frame-data and completion messages, and mIsOpen guards any that arrive
        // later.
        mMainHandler.removeCallbacksAndMessages(null);
        mImage.close();
        mIsOpen = false;
    }

    public void updateFrame() {
        if (!mWaitingForBitmap) {
            // At the last frame of a non-looping run, playback ends here instead of wrapping.
            if (!canProceed()) {
                mPendingFrameUpdate = false;
                stop();
                return;
            } else {
                // canProceed has just returned true, so stepFrameNumber will not throw here.
                mCurrentFrame = stepFrameNumber(mCurrentFrame);
                mImage.readPrefetchedFrame(mNextFrameBitmap, this, mCurrentFrame);
                // Prefetch next
                if (canProceed()) {
                    // Checked again because the frame just read may be the last one, and stepping
                    // past it would throw.
                    mImage.prefetchFrame(stepFrameNumber(mCurrentFrame));
                }
                mWaitingForBitmap = true;

                // Only timed playback queues the next timeout, and its delay is that of the frame
                // just read.
                if (mIsAnimating) {
                    postDelayedFrameUpdate();
                }
                mPendingFrameUpdate = false;
            }

        } else {
            // The bitmap is busy, so the timeout is remembered and replayed from onUpdatedTexture.
            mPendingFrameUpdate = true;
        }

    }

    private boolean canProceed() {
        if (mIsLooping) {
            return true;
        } else {
            // With 5 frames playing forward, current frame 4 gives 5, which is out of range, so
            // this returns false. Forward from -1 gives 0, so playback can begin.
            int potentialFrame = mCurrentFrame + (mDirection.equals(FlowControl.Direction.FORWARD) ? 1 : -1);
            return !(potentialFrame < 0 || potentialFrame >= mFrameCount);
        }
    }

    /**
     * Wraps for looping playback: forward from the last frame returns 0, and backward from 0
     * returns frameCount - 1. Non-looping overruns throw, which is why callers check canProceed
     * first.
     */
    private int stepFrameNumber(int frame) {
        int step;
        if (mDirection.equals(FlowControl.Direction.FORWARD)) {
            step = frame + 1;
            if (step >= mFrameCount) {
                if (mIsLooping) {
                    step = 0;
                } else {
                    throw new RuntimeException("Use step check first!");
                }
            }
        } else {
            step = frame - 1;
            if (step < 0) {
                if (mIsLooping) {
                    step = mFrameCount - 1;
                } else {
                    throw new RuntimeException("Use step check first!");
                }
            }
        }
        return step;
    }

    private void updateTexture() {
        if (mIsOpen) {
            final int width = mWidth;
            final int height = mHeight;
            final Bitmap bmp = mNextFrameBitmap;

            // Format and size are taken from the bitmap, then width and height are set explicitly
            // to the image size.
            mTexture.setPropertiesFromBitmap(bmp);
            mTexture.setWidth(width);
            mTexture.setHeight(height);

            // Run by the texture loader on reload. It allocates storage once, uploads the whole
            // bitmap, then posts completion to the main handler so the bitmap can be reused.
            mTexture.setData(new TextureData() {
                @Override
                public void loadTextureData(TextureLoaderContext context) {
                    if (!context.isAllocated(0, 0)) {
                        context.allocateData(0, 0);
                    }
                    context.loadSubData(0, 0, 0, 0, width, height, bmp, 0, 0);
                    mMainHandler.sendEmptyMessage(MSG_UPDATE_FRAME_DATA_COMPLETE);
                }
            });
            mTexture.reload();
            // Called when the upload is requested, before the loader has finished.
            mListener.onFrameLoaded(mCurrentFrame);
        }
    }

    private void onUpdatedTexture() {
        if (mIsOpen) {
            mWaitingForBitmap = false;
            if (mPendingFrameUpdate) {
                updateFrame();
            }
        }
    }

    private void postDelayedFrameUpdate() {
        // Removing first keeps at most one timeout queued.
        mMainHandler.removeMessages(MSG_FRAME_TIMEOUT);
        // The delay of the current frame, or 0 when the index is -1 or out of range.
        int frameDuration = mCurrentFrame >= 0 && mCurrentFrame < mImage.getFrameCount() ?
                mImage.getDelay(mCurrentFrame) : 0;

        mMainHandler.sendMessageDelayed(mMainHandler.obtainMessage(MSG_FRAME_TIMEOUT), frameDuration);
    }

    private static class MainHandler extends Handler {
        private final WeakReference<TextureAnimator> mAnimator;

        public MainHandler(TextureAnimator animator) {
            super(Looper.getMainLooper());
            mAnimator = new WeakReference<TextureAnimator>(animator);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the animator has been garbage collected, and the message is then ignored.
            TextureAnimator animator = mAnimator.get();
            if (animator == null) {
                return;
            }

            if (msg.what == MSG_FRAME_TIMEOUT) {
                animator.updateFrame();
            } else if (msg.what == MSG_UPDATE_FRAME_DATA) {
                animator.updateTexture();
            } else if (msg.what == MSG_UPDATE_FRAME_DATA_COMPLETE) {
                animator.onUpdatedTexture();
            }
        }
    }

}
