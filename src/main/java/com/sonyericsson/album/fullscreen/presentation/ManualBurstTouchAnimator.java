package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.fullscreen.animation.ImageAnimator.LinearInterpolator;
import com.sonyericsson.album.fullscreen.animation.InterruptibleImageStateAnimation;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Animates presentation with touch.
 */
class ManualBurstTouchAnimator {

    /**
     * The sensitivity of the fall off.
     */
    private static final float FALLOFF_SENSITIVITY = 2.0f;
    /**
     * Total scroll since start(); reset by start() and stop(). Its x sign picks the direction and
     * its x magnitude drives progress.
     */
    private final Vector3 mAccumulatedScroll = new Vector3();
    /**
     * Scroll received since the last timer tick. The Timer clears it after each update, so a
     * non-zero value means new input arrived this frame.
     */
    private float mDeltaX;
    private float mDeltaY;
    private boolean mIsStarted;
    private final Vector3 mTouchPoint = new Vector3();

    /**
     * Animates backwards direction.
     */
    public static final int DIR_RIGHT = 0;

    /**
     * Animates forwards direction.
     */
    public static final int DIR_LEFT = 1;

    /**
     * The progress (if greater) a gesture must reach before it may snap back.
     */
    public static final float SNAPBACK_AT_PROGRESS = 0.1f;

    private final CurrentTouchAnim mCurrentAnim;
    private final NextTouchAnim mNextAnim;
    private final PrevTouchAnim mPrevAnim;
    private final Listener mListener;
    private int mDirection;
    private ImageState mCurrentFromState;
    private ImageState mImageCenter;
    private ImageState mHiddenImageLeft;
    private boolean mHasDirection;
    private final Timer mTimer;
    private ImageState mHiddenImageRight;

    /**
     * Shared by all three animations. Each one writes into its own mResult and applies it straight
     * away, so the calls never overlap.
     */
    private final LinearInterpolator mInterpolator = new LinearInterpolator();

    /**
     * Creates a new ManualBurstTouchAnimator.
     * @param listener The listener that is called when the animation has changed.
     */
    public ManualBurstTouchAnimator(Listener listener) {
        mListener = listener;
        mCurrentAnim = new CurrentTouchAnim();
        mNextAnim = new NextTouchAnim();
        mPrevAnim = new PrevTouchAnim();
        mHasDirection = false;
        mTimer = new Timer();
    }

    /**
     * Sets the states of off screen hidden images and the center.
     * @param hiddenImageRight The hidden image to the right.
     * @param hiddenImageLeft The hidden image to the left.
     * @param center The state of the center image.
     */
    public void setDestinationStates(ImageState hiddenImageRight, ImageState hiddenImageLeft,
            ImageState center) {
        mHiddenImageRight = hiddenImageRight;
        mHiddenImageLeft = hiddenImageLeft;
        mImageCenter = center;
    }

    /**
     * Gets the current started state of this TouchAnimator.
     * @return True if the TouchAnimator has been started.
     */
    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Starts animation taking over touch focus on specified image from current state.
     * @param window The sliding window to animate.
     * @param gestureX The gesture X coordinate in surface space.
     * @param gestureY The gesture Y coordinate in surface space.
     */
    public void start(SlidingWindow window, float gestureX, float gestureY) {
        mTouchPoint.set(gestureX, gestureY, 0.0f);
        mIsStarted = true;
        mHasDirection = false;
        mAccumulatedScroll.set(0.0f, 0.0f, 0.0f);
        mListener.onProgress(0.0f);
        mCurrentAnim.start(window.getCurrent());
        mNextAnim.start(window.getNext());
        mPrevAnim.start(window.getPrev());
        // Taken once per gesture as the fixed origin for the current image's interpolation. Its
        // scale also divides the progress in doUpdate.
        mCurrentFromState = new ImageState(mCurrentAnim.getImage().getState());

        // start() may be called again on the same window, so the timer is only added when it is
        // absent.
        if (!window.hasController(mTimer)) {
            window.addController(mTimer);
        }
    }

    /**
     * Stops the animation.
     * @param snapBack True to update once more with the reset scroll, restoring the initial state.
     */
    public void stop(boolean snapBack) {
        mAccumulatedScroll.set(0.0f, 0.0f, 0.0f);
        if (snapBack) {
            // Must run before mIsStarted is cleared, or doUpdate returns early. With the scroll
            // reset, progress is 0, so the images return to their starting states.
            doUpdate(true);
        }
        mIsStarted = false;
        mHasDirection = false;
    }

    /**
     * Scroll the animator to be updated on the timer.
     * @param distanceX X-distance in surface space.
     * @param distanceY Y-distance in surface space.
     */
    public void scroll(float distanceX, float distanceY) {
        mAccumulatedScroll.add(distanceX, distanceY, 0.0f);
        mDeltaX += distanceX;
        mDeltaY += distanceY;
    }

    /**
     * Check if a direction has been set.
     * @return True if a direction has been set, false otherwise.
     */
    public boolean hasDirection() {
        return mHasDirection;
    }

    private void doUpdate(boolean snapBack) {
        // Skip frames with no new scroll unless a snap back forces one last update.
        if (!mIsStarted || !(snapBack || mDeltaX != 0 || mDeltaY != 0)) {
            return;
        }
        // calcTime reads mDirection before it is updated below, so it uses the previous tick's
        // direction. Example: scroll x 0.5, hidden image at distance 2.0 and scale 1 give 0.25; at
        // scale 2 they give 0.125. The scale and the hidden positions must be non-zero and set
        // first.
        final float progress = calcTime() / mCurrentFromState.mScale;
        int direction = getSignificantDirection();
        // On a reversal, both neighbours go back to their hidden spots so the abandoned one leaves
        // the screen. The first update also places them before announcing the direction.
        if (mHasDirection) {
            if (mDirection != direction) {
                mListener.onDirectionChange(direction);
                placeAtDefault();
            }
        } else {
            placeAtDefault();
            mListener.onInitialDirectionEstablished(direction);
            mHasDirection = true;
        }
        mDirection = direction;

        // At either end of the window there is no neighbour on that side, so nothing moves, but
        // progress is still reported.
        if (mDirection == DIR_LEFT && mNextAnim.getImage() != null) {
            mCurrentAnim.moveLeft(progress);
            mNextAnim.moveLeft(progress);
        } else if (mDirection == DIR_RIGHT && mPrevAnim.getImage() != null) {
            mCurrentAnim.moveRight(progress);
            mPrevAnim.moveRight(progress);
        }
        mTouchPoint.add(mDeltaX, mDeltaY, 0.0f);
        mListener.onProgress(progress);
    }

    private void placeAtDefault() {
        if (mNextAnim != null) {
            mNextAnim.update(0.0f, mHiddenImageRight);
        }
        if (mPrevAnim != null) {
            mPrevAnim.update(0.0f, mHiddenImageLeft);
        }
    }

    private int getSignificantDirection() {
        // Zero scroll counts as DIR_LEFT, which is what a snap back reports.
        final int direction = mAccumulatedScroll.x > 0.0f ? DIR_RIGHT : DIR_LEFT;
        return direction;
    }

    private float calcTime() {
        float progressX;
        // Full travel is the distance to the hidden slot the current image heads for.
        if (mDirection == DIR_LEFT) {
            progressX = Math.abs(mAccumulatedScroll.x) / mHiddenImageLeft.mPosition.length();
        } else {
            progressX = Math.abs(mAccumulatedScroll.x) / mHiddenImageRight.mPosition.length();
        }
        return progressX;
    }

    /**
     * Listener that is invoked when the animation changes.
     */
    public interface Listener {

        /**
         * Invoked when the gesture has changed direction.
         * @param direction The new direction, either DIR_LEFT or DIR_RIGHT.
         */
        void onDirectionChange(int direction);

        /**
         * Invoked when a direction has been established for the first time.
         * @param direction The new direction. It is either DIR_LEFT or DIR_RIGHT based on
         * the movement.
         */
        void onInitialDirectionEstablished(int direction);

        /**
         * Invoked when the progress has changed.
         * @param progress The progress (0 = no progress, 1 = animation completed).
         */
        void onProgress(float progress);
    }

    /**
     * Per-frame driver. It applies the queued scroll, then clears the frame deltas.
     */
    private class Timer implements NodeController {
        @Override
        public boolean update(SceneNode node, long deltaTime, float globalTime) {
            if (mIsStarted) {
                doUpdate(false);
                mDeltaX = 0.0f;
                mDeltaY = 0.0f;
            }
            return mIsStarted;
        }
    }

    private class TouchAnim extends InterruptibleImageStateAnimation {
        /**
         * State that is updated during animation.
         */
        protected ImageState mResult = new ImageState();

        /**
         * Starts the animation.
         * @param image The image to animate.
         */
        public void start(ImageNode image) {
            set(image);
        }

        /**
         * Updates the animation with the current state.
         */
        protected void update() {
            update(0.0f, mResult);
        }
    }

    private class PrevTouchAnim extends TouchAnim {
        public void moveRight(float progressX) {
            // The previous image slides from the hidden left slot to the centre as progress goes
            // from 0 to 1.
            mInterpolator.interpolate(progressX, mHiddenImageLeft, mImageCenter, mResult);
            update();
        }
    }

    private class NextTouchAnim extends TouchAnim {
        public void moveLeft(float progressX) {
            // The next image slides from the hidden right slot to the centre.
            mInterpolator.interpolate(progressX, mHiddenImageRight, mImageCenter, mResult);
            update();
        }
    }

    private class CurrentTouchAnim extends TouchAnim {

        public void moveLeft(float progress) {
            // The current image leaves toward the side it is pushed to, starting from its state at
            // gesture start.
            mInterpolator.interpolate(progress, mCurrentFromState, mHiddenImageLeft, mResult);
            update();
        }

        public void moveRight(float progress) {
            mInterpolator.interpolate(progress, mCurrentFromState, mHiddenImageRight, mResult);
            update();
        }
    }
}
