/*
 * Plays a burst like a flip-book: each image is shown centered at full size, and the sliding
 * window advances one image at a time in the configured direction. Timing runs on the handler. An
 * initiate message waits for the stepping condition, whose readiness callback posts a swap
 * message. The swap then either advances the window and schedules the next initiate, or polls
 * until the next image has visible content. Flings and left/right keys switch direction and
 * rebuild the window's buffer, and stop clears all pending messages and shrinks the window again.
 */
package com.sonyericsson.album.fullscreen.presentation;

import android.os.Message;
import android.view.View;

import com.sonyericsson.album.albumcommon.fullscreen.SteppingCondition;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.scenic.Camera;

/**
 * Presentation mode for playing back burst images.
 */
public class BurstPlaybackMode extends SlideshowModeBase {

    private static final int MSG_INITIATE_IMAGE_CHANGE = 1;
    private static final int MSG_TRY_SWAPPING_IMAGE = 2;
    /**
     * Delay in milliseconds before the next image change is initiated.
     */
    private static final int DECODE_TIME_RUN = 62;
    /**
     * Retry interval in milliseconds while the next image still has no visible content.
     */
    private static final int POLL_TIME = 5;
    private static final int BUFFER_SIZE = 4;
    /**
     * Minimum horizontal fling velocity that changes direction; weaker flings are not consumed.
     */
    private static final float TOUCH_SLOP = 0.5f;

    /**
     * Target state applied to every image that becomes current: fully opaque, at the origin and
     * unscaled.
     */
    private final ImageNode.ImageState mCenteredImage = new ImageNode.ImageState();

    /**
     * First argument is the camera used for presenting the images. Second argument is the depth
     * at which the images are placed. Third argument is an interface that can listen for
     * changing condition for running.
     * @param camera see {@link SlideshowModeBase}.
     * @param placeAtDepth see {@link SlideshowModeBase}.
     * @param listener see {@link SlideshowModeBase}.
     */
    public BurstPlaybackMode(Camera camera,
            float placeAtDepth, SelfRunningMode.SelfRunningListener listener) {
        super(camera, placeAtDepth, listener);
        setLoadLowQualityPreview(true);
        mCenteredImage.mAlpha = 1.0f;
        mCenteredImage.mPosition.set(0f, 0f, 0f);
        mCenteredImage.mScale = 1.0f;
    }

    @Override
    public void startSelfRunning(ImageNode itemNode, SteppingCondition condition,
            View view, SelfRunningConfig config) {
        super.startSelfRunning(itemNode, condition, view, config);

        setContentVisibility(false);
        reconfigureWindow();
        mSlidingWindow.getCurrent().setVisible(true);
        // Every loaded node starts in the centered state; empty slots in the window are skipped.
        for (int i = 0; i < mSlidingWindow.getSize(); i++) {
            if (mSlidingWindow.getImageNode(i) != null) {
                mSlidingWindow.getImageNode(i).setState(mCenteredImage);
            }
        }
        // The first change also waits DECODE_TIME_RUN, so each image stays at least 62 ms, which
        // caps playback at about 16 images per second.
        sendMessageDelayed(obtainMessage(MSG_INITIATE_IMAGE_CHANGE), DECODE_TIME_RUN);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INITIATE_IMAGE_CHANGE:
                if (canStep()) {
                    // Readiness of the condition is reported through onConditionIsReady, which
                    // posts the swap message.
                    notifyWhenConditionIsReady(mSlidingWindow.getCurrent());
                } else {
                    // When stepping is no longer possible, playback asks to be stopped instead of
                    // scheduling another change.
                    requestStop();
                }
                break;
            case MSG_TRY_SWAPPING_IMAGE:
                ImageNode nextImage;
                if (mConfig.getDirection().equals(SelfRunningConfig.Direction.DIR_BACKWARD)) {
                    nextImage = mSlidingWindow.getPrev();
                } else {
                    nextImage = mSlidingWindow.getNext();
                }
                // The window only advances once the next image has something to draw, so a frame
                // without content is not shown.
                if (nextImage.hasVisibleContent()) {
                    slideWindowAndLoad();
                    mSlidingWindow.releaseOld();
                    mSlidingWindow.getCurrent().setVisible(true);
                    mSlidingWindow.getCurrent().setState(mCenteredImage);
                    sendMessageDelayed(obtainMessage(MSG_INITIATE_IMAGE_CHANGE), DECODE_TIME_RUN);
                } else {
                    // Polls every 5 ms until the image is ready, and keeps going until stop
                    // removes the messages.
                    sendMessageDelayed(obtainMessage(MSG_TRY_SWAPPING_IMAGE), POLL_TIME);
                }
                break;
        }
    }

    @Override
    protected void onConditionIsReady(ImageNode next, ImageNode current) {
        super.onConditionIsReady(next, current);
        // The swap is posted rather than run inline, so it happens in handleMessage on the
        // handler.
        sendMessageDelayed(obtainMessage(MSG_TRY_SWAPPING_IMAGE), 0);
    }

    @Override
    public void stop() {
        // Removing every pending message first ends both the initiate loop and the polling loop
        // before the window is shrunk.
        removeCallbacksAndMessages(null);
        mSlidingWindow.reconfigure(1, 1, false, null);
        setContentVisibility(true);
        super.stop();
    }

    @Override
    public boolean onFling(float vx, float vy) {
        // Example: vx 2.0 switches to backward, vx -2.0 switches to forward, and vx 0.3 is ignored
        // and returns false.
        if (vx > TOUCH_SLOP) {
            // go backward while vx is positive.
            updateConfig(new SelfRunningConfig.Builder().
                    setDirectionBackwards().setIsWrap(true).build());
            reconfigureWindow();
            return true;
        } else if (vx < -TOUCH_SLOP) {
            // go forward when vx is negative.
            updateConfig(new SelfRunningConfig.Builder().
                    setDirectionForward().setIsWrap(true).build());
            reconfigureWindow();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyLeft() {
        updateConfig(new SelfRunningConfig.Builder().setDirectionForward().setIsWrap(true).build());
        reconfigureWindow();
        return true;
    }

    @Override
    public boolean onKeyRight() {
        updateConfig(new SelfRunningConfig.Builder().
                setDirectionBackwards().setIsWrap(true).build());
        reconfigureWindow();
        return true;
    }

    @Override
    public boolean onBack() {
        // Returning false leaves back handling to the caller.
        return false;
    }

    @Override
    public PresentationType getType() {
        return PresentationType.BURST_PLAYBACK;
    }

    private void reconfigureWindow() {
        // Backward playback passes BUFFER_SIZE as the first count and 0 as the second, and forward
        // swaps them, so only one side is buffered.
        if (mConfig.getDirection().equals(SelfRunningConfig.Direction.DIR_BACKWARD)) {
            mSlidingWindow.reconfigure(BUFFER_SIZE, 0, mConfig.isWrapped(),
                    mConfig.getExcludedMediaTypes());
        } else {
            mSlidingWindow.reconfigure(0, BUFFER_SIZE, mConfig.isWrapped(),
                    mConfig.getExcludedMediaTypes());
        }
    }
}
