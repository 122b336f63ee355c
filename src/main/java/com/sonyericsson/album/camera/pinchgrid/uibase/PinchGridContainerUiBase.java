/*
 * Runs a scrollable grid whose column count changes with a two-finger pinch or a mostly horizontal
 * fling, and shows the pinch as a smooth, fractional change. handleBeginMultiTouch clears the
 * pinch state. handlePinch turns the finger span into a fractional column count and passes it to
 * PinchAnimation, which eases the layout toward it every frame. handleEndMultiTouch picks a whole
 * column count that a spring then settles on. PinchFocusAnimation lifts the grid item under the
 * pinch midpoint so it follows the fingers. If the pinch goes past one column, that item is opened
 * through the click listener when its animation stops. Column counts set item quality and cache
 * limits, and landscape counts are scaled by a factor computed in init.
 */
package com.sonyericsson.album.camera.pinchgrid.uibase;

import android.content.Context;
import android.view.MotionEvent;

import com.sonyericsson.album.scenic.component.scroll.AnimationTimePosFunctions;
import com.sonyericsson.album.scenic.component.scroll.ScrollContainerUiBase;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.component.scroll.UiItemAnimationPath;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.GridItem;
import com.sonyericsson.album.ui.layout.GroupLayout;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.controller.AnimationPathBase;
import com.sonyericsson.scenic.controller.AnimationPathListener;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.physics.Spring;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiMultiTouchEvent;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;
import com.sonyericsson.scenic.ui.util.UiHelper;

import java.util.ArrayList;

/**
 * Listens for EVENT_STOPPED from both of its animations, which the constructor registers, and
 * handles them in onEvent.
 */
public class PinchGridContainerUiBase extends ScrollContainerUiBase implements AnimationPathListener {

    /**
     * The same name is given to PinchAnimation and used by isPinchAnimationRunning, so the two
     * must stay equal.
     */
    private static final String PINCH_SNAP_ANIMATION_NAME = "PinchSnapAnimation";

    /**
     * A time in milliseconds between the last two pinch moves. If the gap is longer,
     * handleEndMultiTouch rounds to the nearest column count instead of flooring or ceiling in the
     * direction the fingers were moving.
     */
    private static final int PINCH_FLING_THRESHOLD = 500;

    public static final float MAX_LANDSCAPE_COLUMN_SCALE_FACTOR = 2f;

    /**
     * These cache limits pair with quality levels 10, 5, 3 and 1 in resetContainer. The highest
     * quality gets the smallest limit.
     */
    private static final int CACHE_LIMIT_WHEN_IN_HIGH_QUALITY = 10;

    private static final int CACHE_LIMIT_WHEN_IN_MEDIUM_LOW_QUALITY = 50;

    private static final int CACHE_LIMIT_WHEN_IN_MEDIUM_QUALITY = 50;

    private static final int CACHE_LIMIT_WHEN_IN_LOW_QUALITY = 100;

    /**
     * Column thresholds used by convertColumnsToQuality. In landscape they are compared after the
     * count is divided by mLandscapeColumnScaleFactor.
     */
    private static final int NBR_OF_COLUMNS_WHEN_LOW_QUALITY_BEGINS = 6;

    private static final int NBR_OF_COLUMNS_WHEN_MEDIUM_LOW_QUALITY_BEGINS = 4;

    private static final int NBR_OF_COLUMNS_WHEN_MEDIUM_QUALITY_BEGINS = 2;

    /**
     * This -1 sentinel in mMagnifyFactor and mCurrentNumberOfColumns marks that no pinch move has
     * arrived since handleBeginMultiTouch.
     */
    private static final int PINCH_NOT_STARTED = -1;

    /**
     * This sentinel stays in place until init and updateMaxNbrOfColumns set the real values.
     */
    private static final int NOT_INITIATED = -1;

    /**
     * Set at pinch start to raw columns times finger span. Each move divides it by the new span.
     * For example, 3 columns at a span of 300 px give 900, and a span of 450 then gives 2 columns.
     */
    private float mMagnifyFactor;

    /**
     * These two timestamps belong to the two latest pinch moves. Their difference picks the
     * rounding rule in handleEndMultiTouch.
     */
    private long mCurrentPinchTime;

    private long mPreviousPinchTime;

    /**
     * The focus Y of the previous move. handlePinch scrolls the followed item by the change in
     * this value.
     */
    private float mCurrentFocusY;

    /**
     * Holds a fractional count while pinching and the whole-number target after a fling or pinch
     * end. It is -1 before the first move.
     */
    private float mCurrentNumberOfColumns = PINCH_NOT_STARTED;

    /**
     * The maximum column count for the current orientation. In landscape it is scaled by
     * mLandscapeColumnScaleFactor.
     */
    private int mCurrentMaxNbrOfColumns = NOT_INITIATED;

    /**
     * The ratio used to convert column counts between portrait and landscape.
     */
    private float mLandscapeColumnScaleFactor = NOT_INITIATED;

    /**
     * True when the latest pinch move kept or lowered the column count. handleEndMultiTouch then
     * floors the count instead of ceiling it.
     */
    private boolean mIsExpanding;

    /**
     * Set when pause interrupts an animation, so that resume can snap the layout back to a whole
     * column count.
     */
    private boolean mWasForcedToPause;

    /**
     * The touch-down position. onFling compares it with the fling end to find out whether the
     * gesture was horizontal.
     */
    private float mInitialX;

    private float mInitialY;

    private GroupLayout mPinchGridLayout;

    /**
     * Cleared when a multi-touch ends and set again by onUp. Until then, flings go to the base
     * class instead of changing columns.
     */
    private boolean mRecievedAllOnUpAfterMultiTouch;

    private PinchAnimation mPinchAnimation;

    private PinchFocusAnimation mPinchFocusAnimation;

    /**
     * A ray reused for every hit test at pinch start.
     */
    private Ray mRay = new Ray();

    /**
     * A separate helper whose hit lookup finds the item under the pinch midpoint.
     */
    private UiHelper mExtraHelper = new UiHelper(this);

    public PinchGridContainerUiBase(Context context, GroupLayout pinchGridLayout) {
        super(context);
        mPinchGridLayout = pinchGridLayout;
        mPinchAnimation = new PinchAnimation(PINCH_SNAP_ANIMATION_NAME, 0);
        mPinchFocusAnimation = new PinchFocusAnimation("PINCH_FOCUS_ANIMATION", 300);
        mPinchFocusAnimation.setEventListener(this, EVENT_STOPPED);
        mPinchAnimation.setEventListener(this, EVENT_STOPPED);
    }

    /**
     * Moves the layout to the count, resets cache and quality for it, and records it as the layout
     * level.
     */
    protected void setNbrColumns(int newNbrColumns) {
        mPinchGridLayout.setPosition(newNbrColumns);
        resetContainer(convertColumnsToQuality(newNbrColumns));
        setCurrentLayoutLevel(newNbrColumns);
    }

    /**
     * The first move after handleBeginMultiTouch sets up the pinch and picks the item to lift.
     * Each later move updates the column target and the lifted item.
     */
    void handlePinch(UiMultiTouchEvent mte) {
        MotionEvent event = mte.getEvent().getEvent();
        float currentSpan = calculateSpan(event);

        if (mMagnifyFactor == PINCH_NOT_STARTED) {
            mCurrentPinchTime = System.currentTimeMillis();
            mCurrentFocusY = calculateFocusY(event);
            // Quality is set for the maximum column count before the count starts to change.
            resetContainer(convertColumnsToQuality(mCurrentMaxNbrOfColumns));
            mCurrentNumberOfColumns = mPinchGridLayout.getRawColumns();
            // If a snap is still settling, it is removed and restarted from the current raw column
            // count.
            if (isPinchAnimationRunning()) {
                removeAnimationPath(mPinchAnimation);
            }
            mPinchAnimation.reset(mCurrentNumberOfColumns);
            mMagnifyFactor = mPinchGridLayout.getRawColumns() * currentSpan;
            // Casts a ray through the midpoint between the fingers and takes the first hit other
            // than this container.
            Camera camera = mRoot.findCamera();
            if (camera != null) {
                camera.calculateHitRayScreen(calculateFocusX(event), mCurrentFocusY, mRay);
                ArrayList<UiBase> hits = mExtraHelper.getHit().findUiHits(mRay);
                UiBase foundItem = null;
                int i = 0;
                int size = hits.size();
                // First hit that is not the container itself
                while (foundItem == null && i < size) {
                    foundItem = hits.get(i++);
                    if (foundItem == this) {
                        foundItem = null;
                    }
                }
                // The result of followItem is lifted only when it can be highlighted and the hit
                // is a GridItem.
                UiItem foundUiItem = followItem(foundItem);
                if (foundUiItem != null
                        && foundUiItem.isHighlightable()
                        && foundItem instanceof GridItem) {

                    mPinchFocusAnimation.reset((GridItem)foundUiItem);
                }
            }
        } else {
            mPreviousPinchTime = mCurrentPinchTime;
            mCurrentPinchTime = System.currentTimeMillis();
            mPinchFocusAnimation.updateValues(
                    (int)calculateFocusX(event), mte.getRotateDegrees());
            float newFocusY = calculateFocusY(event);
            // The followed item moves by the focus Y change in pixels, which is positive when the
            // fingers move up.
            adjustFollowItem((int)(mCurrentFocusY - newFocusY));
            mCurrentFocusY = newFocusY;
            float newNumberOfColumns = mMagnifyFactor / currentSpan;
            // Spreading the fingers lowers the count. For example, 900 / 450 = 2 is below the
            // previous 3, so mIsExpanding becomes true.
            mIsExpanding = newNumberOfColumns <= mCurrentNumberOfColumns;
            mCurrentNumberOfColumns = newNumberOfColumns;
            // Below one column, the count is held at 1. The value before clamping goes to
            // moveTowardsCenter, so pinching further magnifies the focused item instead.
            if (mCurrentNumberOfColumns < 1) {
                mCurrentNumberOfColumns = 1f;
                mPinchFocusAnimation.moveTowardsCenter(newNumberOfColumns);
            } else if (mCurrentNumberOfColumns > mCurrentMaxNbrOfColumns + 1) {
                mCurrentNumberOfColumns = mCurrentMaxNbrOfColumns + 1;
                mMagnifyFactor = mPinchGridLayout.getRawColumns() * currentSpan;
            }
            mPinchAnimation.updateValues(mCurrentNumberOfColumns);
        }
    }

    void handleDown(UiTouchEvent te) {
        MotionEvent mEvent = te.getEvent();
        mInitialX = mEvent.getX();
        mInitialY = mEvent.getY();
    }

    @Override
    public void onFling(UiTouchEvent te, float x, float y) {
        MotionEvent mEvent = te.getEvent();
        // A fling changes columns only if its horizontal travel is more than twice its vertical
        // travel and onUp has arrived since the last multi-touch. Any other fling scrolls as
        // usual.
        if (Math.abs(mEvent.getX() - mInitialX) > Math.abs(mEvent.getY() - mInitialY) * 2
                && mRecievedAllOnUpAfterMultiTouch) {
            if (isPinchAnimationRunning()) {
                removeAnimationPath(mPinchAnimation);
            }
            float startColumns = mPinchGridLayout.getRawColumns();
            float endColumns = startColumns;
            // A positive x velocity removes a column and a negative one adds a column.
            if (x > 0) {
                endColumns--;
            } else {
                endColumns++;
            }
            // The result is clamped to [1, max] and otherwise rounded, because the raw count can
            // be fractional. For example, raw 3.4 with x > 0 becomes 2.4, which rounds to 2.
            if (endColumns >= mCurrentMaxNbrOfColumns) {
                endColumns = mCurrentMaxNbrOfColumns;
            } else if (endColumns < 1) {
                endColumns = 1;
            } else {
                endColumns = Math.round(endColumns);
            }
            followItem(null);
            // The spring starts at rest on the current count, and finish then pulls it toward the
            // end count.
            mPinchAnimation.reset(startColumns);
            mPinchAnimation.finish(endColumns);
            mCurrentNumberOfColumns = endColumns;
        } else {
            super.onFling(te, x, y);
        }
    }

    @Override
    public void onUp(UiTouchEvent te) {
        mRecievedAllOnUpAfterMultiTouch = true;
        super.onUp(te);
    }

    /**
     * Removes a running snap and hides the fade overlay of a running focus animation. The flag
     * records this so resume can restore a whole-column layout.
     */
    @Override
    protected int pause(int reason) {
        if (isPinchAnimationRunning()) {
            mWasForcedToPause = true;
            removeAnimationPath(mPinchAnimation);
        }

        if (mPinchFocusAnimation.isAnimationRunning()) {
            mWasForcedToPause = true;
            mFadeController.hide();
        }

        return super.pause(reason);
    }

    @Override
    protected int resume(int reason) {
        // The focus animation is always taken off its item on resume, whether or not anything was
        // interrupted.
        mPinchFocusAnimation.remove();

        if (mWasForcedToPause) {
            stopFollowItem();
            int nbrColumns = 0;
            // After handleBeginMultiTouch with no move, the count rounds to -1. In that case the
            // layout is left as is and 0 is passed to invalidate.
            int currentNumberOfColumnsInt = Math.round(mCurrentNumberOfColumns);
            if (currentNumberOfColumnsInt != NOT_INITIATED) {
                nbrColumns = currentNumberOfColumnsInt;
                mPinchGridLayout.setPosition(currentNumberOfColumnsInt);
            }
            resetContainer(convertColumnsToQuality(Math.round(mPinchGridLayout.getRawColumns())));
            mWasForcedToPause = false;
            invalidate(1, nbrColumns);
        }

        return super.resume(reason);
    }

    /**
     * Marks the pinch as not started, so the next handlePinch call runs its setup branch.
     */
    void handleBeginMultiTouch() {
        mMagnifyFactor = PINCH_NOT_STARTED;
        mCurrentNumberOfColumns = PINCH_NOT_STARTED;
    }

    /**
     * Picks a whole column count. For example, 2.6 becomes 3 after a slow final move, 2 after a
     * fast spreading move, and 3 after a fast closing move.
     */
    void handleEndMultiTouch() {
        mRecievedAllOnUpAfterMultiTouch = false;
        if (mCurrentNumberOfColumns != PINCH_NOT_STARTED) {

            float endValue;
            if (mCurrentPinchTime - mPreviousPinchTime > PINCH_FLING_THRESHOLD) {
                endValue = Math.round(mCurrentNumberOfColumns);
            } else if (mIsExpanding) {
                endValue = (float)Math.floor(mCurrentNumberOfColumns);
            } else {
                endValue = (float)Math.ceil(mCurrentNumberOfColumns);
            }

            // A pinch can reach the maximum plus one, so the end value is clamped back. The lower
            // bound of 1 is already enforced in handlePinch.
            if (endValue > mCurrentMaxNbrOfColumns) {
                endValue = mCurrentMaxNbrOfColumns;
            }

            mPinchAnimation.finish(endValue);

            mCurrentNumberOfColumns = endValue;

            // Lets the lifted item either go to the center or drop back.
            mPinchFocusAnimation.stopFocusItem();
        }
    }

    /**
     * Returns the Euclidean distance between pointers 0 and 1, so the event must carry two
     * pointers.
     */
    private float calculateSpan(MotionEvent event) {
        float diffSpanX = event.getX(1) - event.getX(0);
        float diffSpanY = event.getY(1) - event.getY(0);
        return (float)Math.sqrt((diffSpanX * diffSpanX)
                + (diffSpanY * diffSpanY));
    }

    private float calculateFocusX(MotionEvent event) {
        return (event.getX(0) + event.getX(1)) / 2;
    }

    private float calculateFocusY(MotionEvent event) {
        return (event.getY(0) + event.getY(1)) / 2;
    }

    /**
     * convertColumnsToQuality only returns 1, 3, 5 or 10, and each of these has a case here.
     */
    private void resetContainer(int itemQuality) {
        switch (itemQuality) {
        case 1:
            resetCacheLimitAndQuality(CACHE_LIMIT_WHEN_IN_LOW_QUALITY, 1);
            break;
        case 3:
            resetCacheLimitAndQuality(CACHE_LIMIT_WHEN_IN_MEDIUM_LOW_QUALITY, 3);
            break;
        case 5:
            resetCacheLimitAndQuality(CACHE_LIMIT_WHEN_IN_MEDIUM_QUALITY, 5);
            break;
        case 10:
            resetCacheLimitAndQuality(CACHE_LIMIT_WHEN_IN_HIGH_QUALITY, 10);
            break;
        }
    }

    // Fewer columns give a higher item quality
    private int convertColumnsToQuality(float nbrColumns) {
        // Counts in [2, 4) keep the default of 5. For example, 8 landscape columns with a factor
        // of 2 become 4, which gives quality 3.
        int result = 5;
        if (mIsInLandscape) {
            nbrColumns /= mLandscapeColumnScaleFactor;
        }
        if (nbrColumns < NBR_OF_COLUMNS_WHEN_MEDIUM_QUALITY_BEGINS) {
            result = 10;
        } else if (nbrColumns >= NBR_OF_COLUMNS_WHEN_MEDIUM_LOW_QUALITY_BEGINS
                && nbrColumns < NBR_OF_COLUMNS_WHEN_LOW_QUALITY_BEGINS) {
            result = 3;
        } else if (nbrColumns >= NBR_OF_COLUMNS_WHEN_LOW_QUALITY_BEGINS) {
            result = 1;
        }
        return result;
    }

    /**
     * Computes the maximum column count for the current orientation and passes it to the layout
     * only when it has changed.
     */
    private void updateMaxNbrOfColumns() {
        int newMaxValue = mDefaultStuff.mLayoutSettings.mMaxNbrOfColumns;
        if (mIsInLandscape) {
            newMaxValue = Math.round(newMaxValue * mLandscapeColumnScaleFactor);
        }
        if (mCurrentMaxNbrOfColumns != newMaxValue) {
            mCurrentMaxNbrOfColumns = newMaxValue;
            mPinchGridLayout.setMaxNbrOfColumns(mCurrentMaxNbrOfColumns);
        }
    }

    /**
     * Stops both animations before the base class rebuilds the scroll node.
     */
    @Override
    protected void reInitScrollNode(int totalNbrOfItems) {
        removeAnimationsIfRunning();
        super.reInitScrollNode(totalNbrOfItems);
    }

    /**
     * Converts the column count between orientations with the scale factor computed in init, then
     * clamps it to [1, max]. For example, 3 columns with a factor of 1.7 become round(5.1) = 5. A
     * single column stays single.
     */
    @Override
    protected void handleOrientationChanged() {
        mFadeController.hide();
        removeAnimationsIfRunning();
        updateMaxNbrOfColumns();
        float savedNbrOfColumns = mPinchGridLayout.getRawColumns();
        float newNumberOfColumns;
        if (savedNbrOfColumns == 1) {
            newNumberOfColumns = savedNbrOfColumns;
        } else if (mIsInLandscape) {
            newNumberOfColumns = Math.round(mLandscapeColumnScaleFactor * savedNbrOfColumns);
        } else {
            newNumberOfColumns = Math.round(savedNbrOfColumns / mLandscapeColumnScaleFactor);
        }

        if (newNumberOfColumns < 1) {
            newNumberOfColumns = 1;
        } else if (newNumberOfColumns > mCurrentMaxNbrOfColumns) {
            newNumberOfColumns = mCurrentMaxNbrOfColumns;
        }

        setNbrColumns((int)newNumberOfColumns);
    }

    /**
     * The factor in landscape is the surface aspect ratio, or, in tablet mode, the width minus the
     * left margin divided by the height. In portrait it is the inverse of the aspect ratio.
     */
    @Override
    protected void init(DefaultStuff defaultStuff) {
        super.init(defaultStuff);
        if (mIsInLandscape) {
            if (mPinchGridLayout.getTabletModeEnabled()) {
                mLandscapeColumnScaleFactor =
                        (mDefaultStuff.mLayoutSettings.mGLSurfaceWidth
                                - mDefaultStuff.mLayoutSettings.mGLTabletModeMarginLeft)
                                / mDefaultStuff.mLayoutSettings.mGLSurfaceHeight;
            } else {
                mLandscapeColumnScaleFactor = mDefaultStuff.mLayoutSettings.mSurfaceAspectRatio;
            }
        } else {
            mLandscapeColumnScaleFactor = 1 / mDefaultStuff.mLayoutSettings.mSurfaceAspectRatio;
        }

        updateMaxNbrOfColumns();
        // The layout's start value is scaled by the factor in landscape, as in reStart.
        int setItem = mPinchGridLayout.getStartValue();
        if (mIsInLandscape) {
            setItem = Math.round(setItem * mLandscapeColumnScaleFactor);
        }
        setNbrColumns(setItem);
    }

    @Override
    protected void reStart() {
        int startValue = mPinchGridLayout.getStartValue();
        if (mIsInLandscape) {
            startValue = Math.round(startValue * mLandscapeColumnScaleFactor);
        }
        setNbrColumns(startValue);
        super.reStart();
    }

    /**
     * Returns the count in portrait terms by dividing landscape counts by the scale factor and
     * rounding.
     */
    int getCurrentNbrOfColumnsNormalized() {
        float currentNbrOfColumns = mPinchGridLayout.getRawColumns();
        if (mIsInLandscape) {
            currentNbrOfColumns = Math.round(currentNbrOfColumns / mLandscapeColumnScaleFactor);
        }
        return Math.round(currentNbrOfColumns);
    }

    private void removeAnimationsIfRunning() {
        if (isPinchAnimationRunning()) {
            mPinchAnimation.stopAnimation();
        }
        mPinchFocusAnimation.remove();
    }

    private boolean isPinchAnimationRunning() {
        return isAnimationActive(PINCH_SNAP_ANIMATION_NAME);
    }

    /**
     * When the snap stops, the layout is pinned to the rounded count, quality and the maximum are
     * restored, and the path is removed. When the focus animation stops, the item is either opened
     * or released.
     */
    @Override
    public void onEvent(int eventType, AnimationPathBase aPath) {
        if (eventType == EVENT_STOPPED) {
            if (aPath == mPinchAnimation) {
                stopFollowItem();
                int nbrOfColumns = Math.round(mPinchGridLayout.getRawColumns());
                mPinchGridLayout.setPosition(nbrOfColumns);
                invalidate(1, nbrOfColumns);
                resetContainer(convertColumnsToQuality(nbrOfColumns));
                updateMaxNbrOfColumns();
                removeAnimationPath(mPinchAnimation);
            } else if (aPath == mPinchFocusAnimation) {
                if (mPinchFocusAnimation.mIsMovingTowardsCenter) {
                    setClickedItem(null);
                    mClickListener.onItemClicked(mPinchFocusAnimation.mGridItem.getIndex());
                    setClickedItem(mPinchFocusAnimation.mGridItem);
                } else {
                    mPinchFocusAnimation.remove();
                }
            }
        }
    }

    /**
     * A looping path with two phases: it eases toward a moving target while fingers are down, then
     * runs a spring onto the final count after finish.
     */
    private class PinchAnimation extends AnimationPathBase {
        /**
         * Bounds on the divisor for easing. Each frame covers 1/inertia of the remaining gap.
         */
        private static final int MAX_INERTIA = 25;

        private static final int MIN_INERTIA = 5;

        private static final float SPRING_FRICTION = 16;

        private static final float SPRING_K = 100;

        private Spring mSpring;

        private float mRequestedNbrOfColumns;

        private float mCurrent;

        private boolean mIsFinishing;

        private float mCurrentInertia;

        private boolean mIsIncreasingNbrOfCols;

        public PinchAnimation(String aName, float normalDurationSeconds) {
            super(aName, normalDurationSeconds);
            mSpring = new Spring(SPRING_K, SPRING_FRICTION);
            setLoop(true);
        }

        /**
         * Puts the spring at rest on startValue, returns to the tracking phase and adds the path
         * to the container.
         */
        private void reset(float startValue) {
            mSpring.set(SPRING_K, SPRING_FRICTION);
            mCurrent = startValue;
            mRequestedNbrOfColumns = startValue;
            mIsFinishing = false;
            mSpring.setAttachmentPoint(mRequestedNbrOfColumns);
            mSpring.setStretch(0);
            mCurrentInertia = MIN_INERTIA;
            startAnimation();
            PinchGridContainerUiBase.this.addAnimationPath(this);
        }

        /**
         * A larger gap gives a smaller inertia, so the count catches up faster. For example, a gap
         * of 0.4 gives 25 × 0.6 = 15, and any gap of 0.8 or more gives the floor of 5.
         */
        private void updateValues(float newNumberOfColumns) {
            mIsIncreasingNbrOfCols = newNumberOfColumns > mCurrent;
            mRequestedNbrOfColumns = newNumberOfColumns;
            float diff = Math.abs(mRequestedNbrOfColumns - mCurrent);
            if (diff > 1) {
                diff = 1;
            }
            mCurrentInertia = MAX_INERTIA * (1 - diff);
            if (mCurrentInertia < MIN_INERTIA) {
                mCurrentInertia = MIN_INERTIA;
            }
        }

        /**
         * Anchors the spring at endValue with its tip at the current count, and records the
         * direction so update can detect the target being reached or crossed.
         */
        private void finish(float endValue) {
            mSpring.setAttachmentPoint(endValue);
            mSpring.setSpringTip(mCurrent);
            mRequestedNbrOfColumns = endValue;
            mIsFinishing = true;
            mIsIncreasingNbrOfCols = endValue >= mCurrent;
        }

        /**
         * All movement is done in update, so this is empty.
         */
        @Override
        public void updatePath(SceneNode node, float pathPos) {
        }

        @Override
        protected void update(SceneNode node, float absoluteTime, float tpf) {
            if (mIsFinishing) {
                mSpring.step(tpf);
                mCurrent = mSpring.getSpringTip();
                // Ends within 0.01 of the target or once the target is crossed in the direction of
                // travel. The final position is set exactly to the target.
                if (Math.abs(mCurrent - mRequestedNbrOfColumns) < 0.01f
                        || (mIsIncreasingNbrOfCols && mCurrent >= mRequestedNbrOfColumns)
                        || (!mIsIncreasingNbrOfCols && mCurrent <= mRequestedNbrOfColumns)) {
                    mPinchGridLayout.setPosition(mRequestedNbrOfColumns);
                    PinchGridContainerUiBase.this.invalidate(1, Math.round(mRequestedNbrOfColumns));
                    stopAnimation();
                } else {
                    mPinchGridLayout.setPosition(mCurrent);
                    PinchGridContainerUiBase.this.invalidate(1, 0);
                }
            } else {
                // For example, a current count of 3, a requested count of 2 and inertia 5 give 3 +
                // (2 − 3) / 5 = 2.8.
                mCurrent = mCurrent + (mRequestedNbrOfColumns - mCurrent) / mCurrentInertia;
                mPinchGridLayout.setPosition(mCurrent);
                PinchGridContainerUiBase.this.invalidate(1, 0);
            }
        }
    }

    /**
     * Lifts one grid item toward the viewer, moves it with the fingers' X position and rotation,
     * and on release either scales it to fill the surface or animates it back into place.
     */
    private class PinchFocusAnimation extends UiItemAnimationPath {

        private static final float MAX_MAGNIFIER = 1.4f;

        private static final float MIN_MAGNIFIER = 1.1f;

        private static final int PINCH_FOCUS_ANIMATION_TIME = 300;

        private static final float Z_TRANSLATION_AND_IMAGE_OFFSET_COMPENSATION = 0.95477384f;

        private static final float ITEM_CLICKED_Z_ADJUSTMENT = 0.1f;

        private static final float MIN_Z_OFFSET = 0.015f;

        /**
         * Rotation starts only while the column count is below this threshold. Once it has
         * started, it continues at any count.
         */
        private static final float ROTATE_ENABLED_THRESHOLD = 3.10f;

        private final Vector3 mScrollPos = new Vector3();

        /**
         * A magnification that is 1 at rest and grows as the pinch goes below one column, capped
         * at MAX_MAGNIFIER.
         */
        private float mTowardsCenter;

        private GridItem mGridItem;

        private int mStartFocusX;

        private int mCurrentFocusX;

        private boolean mFocusItem;

        private float mStartX;

        private float mRotateDegrees;

        private boolean mIsFirstUpdate;

        private Transform mFocusedItemRootTransform;

        /**
         * An alpha value from 0 to 1, passed to the fade controller and used for the item's frame
         * transparency.
         */
        private float mFadeToBlack;

        private float mHalfSurfaceWidth;

        private float mScaleFactor;

        private boolean mIsMovingTowardsCenter;

        private boolean mIsRunning;

        private float mYDiff;

        private float xCurrentDiff;

        public PinchFocusAnimation(String aName, float normalDurationSeconds) {
            super(aName, normalDurationSeconds);
            setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
        }

        /**
         * Releases any item that is already lifted, then records the new item's world X as its
         * start point. The horizontal bound is 98.5% of the container width, halved.
         */
        private void reset(GridItem aGridItem) {
            if (mGridItem != null) {
                remove();
            }
            mFadeToBlack = 0;
            mIsFirstUpdate = true;
            setLoop(true);
            mIsRunning = true;
            mTowardsCenter = 1;
            mRotateDegrees = 0;
            mStartFocusX = 0;
            mCurrentFocusX = 0;
            mScaleFactor = 1;
            mFocusItem = true;
            mIsMovingTowardsCenter = false;
            mGridItem = aGridItem;
            mFocusedItemRootTransform = mGridItem.getRoot().getWorldTransform();
            mFocusedItemRootTransform.getMatrix().getTranslate(mScrollPos);
            mStartX = mScrollPos.x;
            mHalfSurfaceWidth = (PinchGridContainerUiBase.this.getWidth() * 0.985f) / 2;
            mPinchFocusAnimation.startAnimation();
            mGridItem.addAnimationPath(mPinchFocusAnimation);
        }

        /**
         * Clears the overlay and aspect-ratio overrides and detaches the path from its item.
         */
        private void remove() {
            mIsRunning = false;
            mIsMovingTowardsCenter = false;
            if (mGridItem != null) {
                mGridItem.setOverrideLayoutAspectRatio(0);
                mGridItem.setOverrideOverlay(0);
                mGridItem.removeAnimationPath(this);
            }
        }

        private boolean isAnimationRunning() {
            return mIsRunning;
        }

        /**
         * Turns the looping follow phase into one run of PINCH_FOCUS_ANIMATION_TIME. The item goes
         * to the center only if it has been magnified to at least MIN_MAGNIFIER outside selection
         * mode.
         */
        private void stopFocusItem() {
            if (mIsRunning) {
                mFocusItem = false;
                setLoop(false);
                float duration = PINCH_FOCUS_ANIMATION_TIME;
                mIsMovingTowardsCenter = mTowardsCenter >= MIN_MAGNIFIER && !mInSelectionMode;
                if (mIsMovingTowardsCenter) {
                    calculateTowardsCenterAnimation();
                } else {
                    mYDiff = 0f;
                }
                startAnimation(duration);
            }
        }

        /**
         * mYDiff moves the item to y = 0. A square cell is first reduced to the image's aspect
         * ratio, then fitted by width or height. For example, aspect 1.5 on a 1.78 surface fits by
         * height.
         */
        private void calculateTowardsCenterAnimation() {
            mFocusedItemRootTransform.getMatrix().getTranslate(mScrollPos);
            mYDiff = -mScrollPos.y;
            float aspectRatio = mGridItem.getAspectRatio();
            float itemWidth = mGridItem.getWidth();
            float itemHeight = mGridItem.getHeight();
            float surfaceAspectRatio = mDefaultStuff.mLayoutSettings.mGLSurfaceWidth
                    / mDefaultStuff.mLayoutSettings.mGLSurfaceHeight;
            if (Math.abs(itemWidth - itemHeight) < 0.001) {
                if (aspectRatio > 1) {
                    itemHeight /= aspectRatio;
                } else {
                    itemWidth *= aspectRatio;
                }
            }
            if (aspectRatio > surfaceAspectRatio) {
                mScaleFactor = mDefaultStuff.mLayoutSettings.mGLSurfaceWidth / itemWidth;
            } else {
                mScaleFactor = mDefaultStuff.mLayoutSettings.mGLSurfaceHeight / itemHeight;
            }
            mScaleFactor *= Z_TRANSLATION_AND_IMAGE_OFFSET_COMPENSATION;
        }

        /**
         * For example, a column value of 0.8 gives 1.2 and a fade of 2, which is clamped to 1. A
         * value of 0.95 gives 1.05 and a fade of 0.5.
         */
        public void moveTowardsCenter(float newMagnification) {
            mTowardsCenter = 1 - newMagnification + 1;
            if (mTowardsCenter > MAX_MAGNIFIER) {
                mTowardsCenter = MAX_MAGNIFIER;
            }
            mFadeToBlack = Math.max(0, Math.min(1,
                    (mTowardsCenter - 1) / (MIN_MAGNIFIER - 1)));
        }

        /**
         * The first call records the start X. Rotation adds up the per-event deltas but ignores
         * any delta of 90 degrees or more in either direction.
         */
        public void updateValues(int newFocusX, float rotateDegrees) {
            if (mIsFirstUpdate) {
                mRotateDegrees = 0;
                mStartFocusX = newFocusX;
                mCurrentFocusX = newFocusX;
                mIsFirstUpdate = false;
            } else {
                mCurrentFocusX = newFocusX;
            }
            if ((mCurrentNumberOfColumns < ROTATE_ENABLED_THRESHOLD || mRotateDegrees != 0)
                    && rotateDegrees < 90 && rotateDegrees > -90) {
                mRotateDegrees += rotateDegrees;
            }
        }

        @Override
        public void updatePath(float pathPos) {
            // Follow phase. The item tracks the finger movement in X, and the offset is limited so
            // its edges stay within ±mHalfSurfaceWidth.
            if (mFocusItem) {
                mFocusedItemRootTransform.getMatrix().getTranslate(mScrollPos);
                float halfWidth = mGridItem.getWidth() / 2;
                float diffDistance = (mCurrentFocusX - mStartFocusX) * mPixelDensity;
                float limitDiffX = 0;
                if (mStartX - halfWidth + diffDistance < -mHalfSurfaceWidth) {
                    limitDiffX = -mHalfSurfaceWidth - (mStartX - halfWidth + diffDistance);
                } else if (mStartX + halfWidth + diffDistance > mHalfSurfaceWidth) {
                    limitDiffX = mHalfSurfaceWidth - (mStartX + halfWidth + diffDistance);
                }
                // Subtracting the scroll drift since reset keeps the item under the fingers even
                // while the grid scrolls.
                xCurrentDiff = -diffDistance
                        + mScrollPos.x - mStartX - limitDiffX;
                float currentMagnifier;
                // The lift along Z never goes below MIN_Z_OFFSET.
                if (mTowardsCenter <= 1) {
                    currentMagnifier = MIN_Z_OFFSET;
                } else {
                    currentMagnifier = mTowardsCenter + MIN_Z_OFFSET
                            - 1;
                }
                if (!mInSelectionMode) {
                    mFadeController.setAlphaLevel(mFadeToBlack);
                    mGridItem.setFrameTransparency(1 - mFadeToBlack);
                }
                pathTransform.setIdentity().translate(-xCurrentDiff, 0, currentMagnifier);
                pathTransform.rotate(mRotateDegrees, 0, 0, 1);
            } else {
                // itemPos runs from 1 down to 0 as pathPos advances, which unwinds the X offset
                // and the rotation.
                float itemPos = 1 - pathPos;
                float currentMagnifier;
                if (mIsMovingTowardsCenter) {
                    // Going to the center, the Z lift goes from mTowardsCenter − 1 down to
                    // MIN_MAGNIFIER − 1.
                    currentMagnifier = (mTowardsCenter - MIN_MAGNIFIER) * itemPos
                            + MIN_MAGNIFIER - 1;
                } else {
                    if (!mInSelectionMode) {
                        mFadeController.hide();
                        mGridItem.setFrameTransparency(1);
                    }
                    // When dropping back, the lift returns to MIN_Z_OFFSET.
                    currentMagnifier = MIN_Z_OFFSET + (mTowardsCenter - 1) * itemPos;
                }
                pathTransform.setIdentity().translate(-xCurrentDiff * itemPos, mYDiff
                        * pathPos, currentMagnifier);
                pathTransform.rotate(mRotateDegrees * itemPos, 0, 0, 1);
                // The overlay, the aspect-ratio override and the scale all follow pathPos, with
                // the scale growing from 1 to mScaleFactor.
                if (mIsMovingTowardsCenter) {
                    mGridItem.setOverrideOverlay(pathPos);
                    mGridItem.setOverrideLayoutAspectRatio(pathPos);
                    float scale = (1 + (mScaleFactor - 1) * pathPos);
                    pathTransform.scale(
                            scale,
                            scale, 1);
                }
            }
        }
    }
}
