package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.fullscreen.animation.ImageAnimator;
import com.sonyericsson.album.fullscreen.animation.InterruptibleImageStateAnimation;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode;
import com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState;
import com.sonyericsson.album.fullscreen.imagenode.SlidingWindow;
import com.sonyericsson.album.util.MathUtil;
import com.sonyericsson.scenic.NodeController;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Rectangle;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Animation of the currently viewed, next and previous images, as seen when scrolling in either of
 * the directions (left/right). All the images are moved to make it look as three cards on the same
 * stack being translated individually. The director does not decide which touch direction will be
 * concluded, so all the three images will be moving at the same time, until a final decision is
 * taken, and the non-relevant will be discarded.
 */
class TouchAnimator {

    public static final float SNAPBACK_AT_PROGRESS = 0.1f;
    private static final float ROTATION_SENSITIVITY_PORTRAIT = 0.15f;
    private static final float RAD2DEG =  (float) (180 / Math.PI);
    private Rectangle mScreenRect;

    private ImageState mCurrentFromState;
    private ImageState mHiddenImageCenter;
    private ImageState mHiddenImageLeft;
    private ImageState mImageCenter;
    private final Vector3 mAccumulatedScroll = new Vector3();
    private final Vector3 mTouchPoint = new Vector3();
    private final Vector3 mTmpVec1 = new Vector3();
    private final Vector3 mTmpVec2 = new Vector3();
    private final Vector3 mTmpVec3 = new Vector3();
    private float mDeltaX;
    private float mDeltaY;
    /**
     * Defaults to 0, which is DIR_RIGHT, until the first update assigns it.
     */
    private int mDirection;
    private boolean mIsStarted;
    private boolean mHasDirection;
    private float mSensitivity;

    private final ImageAnimator.LinearInterpolator mInterpolator =
            new ImageAnimator.LinearInterpolator();

    private static final float MAX_ROTATION = 10f;
    private final Listener mListener;
    private final Timer mTimer;
    private final CurrentTouchAnim mCurrentAnim;
    private final NextTouchAnim mNextAnim;
    private final PrevTouchAnim mPrevAnim;

    /**
     * Constant used to notify that there is no direction.
     */
    public static final int NO_DIRECTION = -1;

    /**
     * Constant used to notify that direction is right.
     */
    public static final int DIR_RIGHT = 0;

    /**
     * Constant used to notify that direction is left.
     */
    public static final int DIR_LEFT = 1;
    private static final float FALLOFF_SENSITIVITY = 2;

    /**
     * Touch Animator
     * @param listener Callback of touch events
     */
    public TouchAnimator(final Listener listener) {
        mListener = listener;
        mCurrentAnim = new CurrentTouchAnim();
        mNextAnim = new NextTouchAnim();
        mPrevAnim = new PrevTouchAnim();
        mHasDirection = false;
        mTimer = new Timer();
    }

    /**
     * @param screenRect screen dimensions
     */
    public void setScreenDimensions(final Rectangle screenRect) {
        mScreenRect = screenRect;
    }

    /**
     * Image states the animation should converge to. These states usually represents the non visible
     * states in the gesture.
     * @param hiddenImageCenter image state of image coming to center
     * @param hiddenImageLeft image state of image coming from left
     * @param imageCenter image state of current image in center snap position
     */
    public void setDestinationStates(final ImageState hiddenImageCenter,
            final ImageState hiddenImageLeft, final ImageState imageCenter) {
        mHiddenImageCenter = hiddenImageCenter;
        mHiddenImageLeft = hiddenImageLeft;
        mImageCenter = imageCenter;
    }

    /**
     * Checks if the gesture has started. Even though start has been called, it might be still be
     * interpolating to a final position until it has "finished".
     * @return true if started; false otherwise
     */
    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Start the conversion gesture.
     *
     * @param images Image collection to work with.
     * @param screenX Initial screen x position of touch event
     * @param screenY Initial screen y position of touch event
     */
    public void start(final SlidingWindow images, final float screenX, final float screenY) {
        // setScreenDimensions must be called first. The anims also read the hidden states on
        // start, so setDestinationStates must precede this too.
        mTouchPoint.set(screenX, screenY, 0);
        float sensitivity = ROTATION_SENSITIVITY_PORTRAIT;
        final float w = mScreenRect.getWidth() * 0.5f;
        final float h = mScreenRect.getHeight() * 0.5f;
        // Squared half-diagonal, w² + h². For 1080x1920 this is 540² + 960² = 1213200.
        final float longestRadius = (float) Math.pow((float) Math.sqrt(w * w + h * h), 2);
        // Sensitivity grows with the squared distance of the touch from the screen origin. A touch
        // at (540, 960) on that screen gives 1213200 / 1213200 * 0.15 = 0.15.
        mSensitivity = (float) Math.pow(mTouchPoint.length(), FALLOFF_SENSITIVITY);
        mSensitivity = mSensitivity / longestRadius * sensitivity;
        // In landscape the value is scaled down by h / w, e.g. 540 / 960.
        if (w > h) {
            mSensitivity *= h / w;
        }
        mIsStarted = true;
        mHasDirection = false;
        mAccumulatedScroll.set(0, 0, 0);

        mListener.onProgress(0);
        mCurrentAnim.start(images.getCurrent());
        mNextAnim.start(images.getNext());
        mPrevAnim.start(images.getPrev());

        // Copied after the current anim is started. It is the fixed origin for interpolating the
        // current image, and its scale divides progress in doUpdate.
        mCurrentFromState = new ImageState(mCurrentAnim.getImage().getState());

        // The guard keeps the timer from being attached twice over repeated gestures.
        if (!images.hasController(mTimer)) {
            images.addController(mTimer);
        }
    }

    /**
     * Stops the animator, and starts interpolating to a destination state.
     *
     * @param usePendingUpdate true if accumulated movements should be considered before stopping
     */
    public void stop(final boolean usePendingUpdate) {
        // Clearing first means the forced update computes progress 0 and direction DIR_LEFT.
        mAccumulatedScroll.set(0, 0, 0);
        if (usePendingUpdate) {
            doUpdate(true);
        }
        mIsStarted = false;
        mHasDirection = false;
    }

    /**
     * Notifies a new scrolling event in screen coordinates. Coordinates will be only used together
     * with the timer update.
     * @see #doUpdate(boolean)
     *
     * @param xDiffInPixels From the latest
     *            {@link com.sonyericsson.album.fullscreen.presentation.TouchDirector
     *            #onFingerMoved(float, float) moved event}.
     * @param yDiffInPixels From the latest
     *            {@link com.sonyericsson.album.fullscreen.presentation.TouchDirector
     *            #onFingerMoved(float, float) moved event}.
     */
    public void scroll(final float xDiffInPixels, final float yDiffInPixels) {
        // mAccumulatedScroll spans the whole gesture and drives progress. mDeltaX and mDeltaY hold
        // only the movement since the last timer tick and drive rotation.
        mAccumulatedScroll.add(xDiffInPixels, yDiffInPixels, 0);
        mDeltaX += xDiffInPixels;
        mDeltaY += yDiffInPixels;
    }

    /**
     * @return true when continuous scroll events can estimate the final direction; false, when
     * there is no profitable (safe) gesture direction
     */
    public boolean hasDirection() {
        return mHasDirection;
    }

    /**
     * Applies the accumulated scroll movement to the animated images and reports the progress.
     *
     * @param force true to update regardless of pending data
     */
    private void doUpdate(final boolean force) {
        if (mIsStarted && (force || mDeltaX != 0 || mDeltaY != 0)) {
            // calcTime reads mDirection before it is reassigned below, so it uses the previous
            // update's direction. Dividing by scale slows progress on zoomed images: a scale of 2
            // halves it.
            final float time = calcTime() / mCurrentFromState.mScale;
            final int dir = getSignificantDirection();
            if (mHasDirection) {
                // Reset next and previous to their hidden states so the image of the abandoned
                // direction does not stay part way in.
                if (mDirection != dir) {
                    mListener.onDirectionChange(dir);
                    placeAtDefault();
                }
            } else {
                placeAtDefault();
                mListener.onInitialDirectionEstablished(dir);
                mHasDirection = true;
            }
            mDirection = dir;

            // At either end of the collection there is no neighbour. Nothing moves then, but
            // progress is still reported.
            if (mDirection == DIR_LEFT && mNextAnim.getImage() != null) {
                mCurrentAnim.moveLeftRight(time);
                mNextAnim.moveInOut(time);
            } else if (mDirection == DIR_RIGHT && mPrevAnim.getImage() != null) {
                mCurrentAnim.moveInOut(time);
                mPrevAnim.moveLeftRight(time);
            }

            // This must follow the moves: updateRotation treats mTouchPoint as the old point and
            // mTouchPoint plus the delta as the new one.
            mTouchPoint.add(mDeltaX, mDeltaY, 0);

            // Not clamped; it exceeds 1 once the scroll passes the reference distance.
            mListener.onProgress(time);

        }
    }


    /**
     * Signed angle between two vectors, the sign taken from the Z component of their cross product.
     *
     * @param vector1 The first vector
     * @param vector2 The second vector
     * @return angle in degrees
     */
    private float angleVectors(final Vector3 vector1, final Vector3 vector2) {
        mTmpVec3.set(vector1);
        mTmpVec3.cross(vector2);
        // Parallel vectors give sign 0, so the result is 0.
        float sign = Math.signum(mTmpVec3.z);

        float len1 = vector1.length();
        // A zero-length vector returns 0 instead of dividing by zero.
        if (len1 == 0) {
            return 0;
        }

        float len2 = vector2.length();
        if (len2 == 0) {
            return 0;
        }

        float v;
        v = vector1.dot(vector2) / (len1 * len2);
        // Rounding can push the cosine slightly outside [-1, 1], where acos returns NaN; those
        // cases yield 0. For example, (1,0,0) then (0,1,0) gives +90, and swapped gives -90.
        if (v <= 1 && v >= -1) {
            return (float) (sign * (Math.acos(v) * RAD2DEG));
        }
        return 0;
    }

    /**
     * Place the next and previous images at their hidden default positions.
     */
    private void placeAtDefault() {
        if (mNextAnim != null) {
            mNextAnim.update(0, mHiddenImageCenter);
        }
        if (mPrevAnim != null) {
            mPrevAnim.update(0, mHiddenImageLeft);
        }
    }

    /**
     * Decides the profitable direction.
     * @return direction to take ({@link #DIR_RIGHT} or {@link #DIR_LEFT}).
     */
    private int getSignificantDirection() {
        int direction = DIR_LEFT;
        // A finger moving right (positive x) reveals the previous image. Zero or negative counts
        // as left.
        if (mAccumulatedScroll.x > 0) {
            direction = DIR_RIGHT;
        }
        return direction;
    }

    /**
     * @return animation progress.
     */
    private float calcTime() {
        final float result;
        if (mDirection == DIR_LEFT) {
            // Progress is the scroll distance over the length of the adjusted left position, e.g.
            // 200 px over 800 gives 0.25.
            result = Math.abs(mAccumulatedScroll.x) / mCurrentAnim.getAdjustedLeft().mPosition
                    .length();
        } else {
            result = Math.abs(mAccumulatedScroll.x) / mPrevAnim.getAdjustedLeft().mPosition
                    .length();
        }
        return result;
    }

    /**
     * Callback that returns scrolling information.
     */
    public interface Listener {

        /**
         * Called when the first direction of the gesture has been established.
         * @param direction direction taken, either {@link #DIR_LEFT} or {@link #DIR_RIGHT}
         */
        void onInitialDirectionEstablished(int direction);

        /**
         * Called when direction changed, when scrolling in the contrary direction. For all effects,
         * placeAtDefault is invoked. This is the current gesture direction, not the converging one.
         * @param direction new direction taken, either {@link #DIR_LEFT} or {@link #DIR_RIGHT}
         */
        void onDirectionChange(int direction);

        /**
         * Gives an update on the progress of the scroll gesture.
         * @param progress percentage of the gesture
         */
        void onProgress(float progress);
    }

    /**
     * Timer to ask for updates in the scroll progress.
     */
    private class Timer implements NodeController {

        @Override
        public boolean update(final SceneNode node, final long timeReference, final float frameTime) {
            if (mIsStarted) {
                doUpdate(false);
                // Deltas are per tick. Clearing them after doUpdate keeps rotation from reapplying
                // the same movement.
                mDeltaX = 0;
                mDeltaY = 0;
            }
            // The result follows mIsStarted, so the timer reports false once stopped.
            return mIsStarted;
        }
    }

    private class CurrentTouchAnim extends TouchAnim {

        private final ImageState mTo = new ImageState();

        @Override
        public void start(final ImageNode image) {
            super.start(image);

            // The target is the hidden-left state shifted by half the spare width. For a 1080 view
            // and an 800 image, 140 is added; a NaN width skips the shift.
            mTo.set(mHiddenImageLeft);
            final ImageNode node = getImage();
            if (node != null) {
                float width = node.getWidth();
                if (!Float.isNaN(width)) {
                    float viewWidth = mScreenRect.getWidth();
                    mTo.mPosition.x += ((viewWidth - width) * 0.5f);
                }
            }
        }

        public ImageState getAdjustedLeft() {
            return mTo;
        }

        public void moveLeftRight(final float progress) {
            mInterpolator.interpolate(progress, mCurrentFromState, mTo, mResult);
            move();
        }

        public void moveInOut(final float progress) {
            mInterpolator.interpolate(progress, mCurrentFromState, mHiddenImageCenter, mResult);
            move();
        }

        private void move() {
            // Rotation only accumulates while the image is at or left of x 0 with z >= 0.
            // Otherwise the last angle is kept.
            if (mResult.mPosition.x <= 0
                    && mResult.mPosition.z >= 0) {
                updateRotation();
            }
            mResult.mRotation.mAngle = mRotation;

            update();
        }
    }

    private class NextTouchAnim extends TouchAnim {

        public void moveInOut(final float progress) {
            mInterpolator.interpolate(progress, mHiddenImageCenter, mImageCenter, mResult);

            update();
        }

    }

    private class PrevTouchAnim extends TouchAnim {

        private final ImageState mFrom = new ImageState();

        @Override
        public void start(final ImageNode image) {
            super.start(image);

            // The same half-spare-width shift as the current image's target, used here as the
            // starting state.
            mFrom.set(mHiddenImageLeft);
            final ImageNode node = getImage();
            if (node != null) {
                float width = node.getWidth();
                if (!Float.isNaN(width)) {
                    float viewWidth = mScreenRect.getWidth();
                    mFrom.mPosition.x += ((viewWidth - width) * 0.5f);
                }
            }
        }

        public ImageState getAdjustedLeft() {
            return mFrom;
        }

        public void moveLeftRight(final float progress) {
            mInterpolator.interpolate(progress, mFrom, mImageCenter, mResult);
            // Unlike the current image, rotation accumulates on every move.
            updateRotation();
            mResult.mRotation.mAngle = mRotation;

            update();
        }
    }

    private class TouchAnim extends InterruptibleImageStateAnimation {
        protected float mRotation;
        protected ImageState mResult = new ImageState();

        public void start(final ImageNode image) {
            // Rotation restarts from 0 for each gesture.
            mRotation = 0;
            set(image);
        }

        /**
         * Commit current result state, using interpolators.
         */
        protected void update() {
            update(0, mResult);
        }

        protected void updateRotation() {

            final Vector3 initialPos = getImage().getState().mPosition;
            // Angle between the touch-from-image vectors before and after this tick's delta. It is
            // scaled by sensitivity and clamped to ±MAX_ROTATION degrees.
            mTmpVec1.set(mTouchPoint);
            mTmpVec1.sub(initialPos);
            mTmpVec2.set(mTouchPoint);
            mTmpVec2.add(mDeltaX, mDeltaY, 0);
            mTmpVec2.sub(initialPos);

            float delta = angleVectors(mTmpVec1, mTmpVec2);
            mRotation += mSensitivity * delta;
            mRotation = MathUtil.clampValue(mRotation, -MAX_ROTATION, MAX_ROTATION);
        }

    }
}
