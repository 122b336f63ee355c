package com.sonyericsson.album.fullscreen;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.sonyericsson.album.util.WindowUtils;

/**
 * A class responsible for handling a slideshow of arbitrary objects.
 * It makes sure that new elements are not requested until all images,
 *  and textures are loaded and rendered.
 * It is completely framework independent.
 *
 */
public class SlideshowController {

    /**
     * MINIMUM delay between polling when waiting for objects to be loaded.
     * This is to make sure an image actually is rendered before the slideshow
     * shifts to the next image.
     */
    private static final int POLLING_INTERVAL = 500;

    /**
     * Delay before the condition is first polled.
     */
    private static final int INITIAL_DELAY = 1000;

    /**
     * A callback for request of image to switch to.
     *
     */
    public static interface Callback {
        /**
         * Called when a new item shall be shown in the slideshow.
         * @return true if the slide-show shall continue,
         *          false if no more items shall be shown.
         */
        boolean onNext();
    };

    /**
     * Conditions that shall be fulfilled before an new image is requested.
     *
     */
    public interface SlideShowCondition {
        /**
         * If true, the slideshow waits for {@link #isFulfilled()} before
         * requesting a new image; otherwise only the time delay is used.
         * @return true if the condition shall be polled
         */
        boolean isValid();

        /**
         * If true, the next image will be requested after the time delay.
         * @return true if the condition is fulfilled
         */
        boolean isFulfilled();
    }

    /**
     * A default condition that will never valid,
     * but always fulfilled, i.e it has no wait-condition
     *
     */
    public static class DefualtSlideShowCondition implements SlideShowCondition {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isValid() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isFulfilled() {
            return true;
        }
    }


    /**
     * The callback for slideshow events.
     */
    private Callback mListener;

    /**
     * The time delay between bitmaps when all is loaded.
     */
    private int mTimeDelay;

    /**
     * Current state of the slideshow.
     */
    private boolean mIsRunning;

    /**
     * The polling handler.
     */
    private final ConditionHandler mConditionHandler;

    private SlideShowCondition mCondition;

    /**
     * Constructor.
     * @param listener Callback for slideshow events. Cannot be null.
     * @param condition Condition to be fulfilled before each new item is requested
     */
    public SlideshowController(Callback listener, SlideShowCondition condition) {
        if (listener == null) {
            throw new IllegalArgumentException("Callback must not be null");
        }
        // A no-argument Handler binds to the calling thread's Looper, so all slideshow callbacks
        // run on that thread.
        mConditionHandler = new ConditionHandler();
        mListener = listener;
        // The condition is not null-checked, but postNext and the polling use it.
        mCondition = condition;
    }

    /**
     * Set a new callback.
     * @param listener The callback
     */
    public void setListener(Callback listener) {
        mListener = listener;
    }

    /**
     * Start the slideshow.
     *
     * @param timeDelayMs The time delay in ms between each image change with load-time excluded.
     */
    public void startSlideshow(int timeDelayMs, View view) {
        // Set before posting, so isRunning is true by the time the first message runs.
        mIsRunning = true;
        mTimeDelay = timeDelayMs;
        // The first item comes after a delay, not immediately.
        mConditionHandler.postNext();
        WindowUtils.keepScreenOn(view);
    }

    /**
     * Stop the slideshow.
     */
    public void stopSlideshow(View view) {
        WindowUtils.clearKeepScreenOn(view);
        mIsRunning = false;
        // A null token removes every pending message, which ends the chain of posts.
        mConditionHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Check if the slideshow is running.
     * @return True if slideshow is active.
     */
    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Handler for retries with delay.
     *
     */
    private class ConditionHandler extends Handler {

        private static final int MSG_NEXT_WITH_CONDITION = 0;
        private static final int MSG_NEXT = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NEXT_WITH_CONDITION:
                    // Poll every POLLING_INTERVAL until fulfilled, then still wait the full
                    // mTimeDelay.
                    if (!mCondition.isFulfilled()) {
                        sendEmptyMessageDelayed(MSG_NEXT_WITH_CONDITION, POLLING_INTERVAL);
                    } else {
                        sendEmptyMessageDelayed(MSG_NEXT, mTimeDelay);
                    }
                    break;
                case MSG_NEXT:
                    // Returning false ends the chain with no new post. The keep-screen-on flag is
                    // cleared only by stopSlideshow.
                    if (mListener == null || !mListener.onNext()) {
                        // No callback or no more items, stop the slideshow.
                        mIsRunning = false;
                    } else {
                        postNext();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Post a new next slidshow call.
         */
        public final void postNext() {
            if (mCondition.isValid()) {
                // With a 3000 ms delay and a condition fulfilled at the first poll, items change
                // every 1000 + 3000 = 4000 ms.
                sendEmptyMessageDelayed(MSG_NEXT_WITH_CONDITION, INITIAL_DELAY);
            } else {
                sendEmptyMessageDelayed(MSG_NEXT, mTimeDelay);
            }
        }
    };

}
