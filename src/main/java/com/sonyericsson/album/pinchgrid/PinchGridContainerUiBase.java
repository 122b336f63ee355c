/*
 * Implements pinch-to-zoom for a grid by turning the distance between two fingers into a
 * fractional column count that the layout animates toward, then snapping to a whole count with a
 * spring when the fingers lift. A gesture runs handleBeginMultiTouch, then handlePinch for each
 * move (the first call sets up state), then handleEndMultiTouch. Each settled column count picks
 * an image quality and cache limit, and is saved in the shared layout settings so pause, resume
 * and orientation changes can restore it. In landscape, counts are converted to and from a
 * portrait-equivalent value with mLandscapeColumnScaleFactor. A second animation lifts and rotates
 * the item under the fingers, and pinching past one column opens that item through the click
 * listener.
 */
package com.sonyericsson.album.pinchgrid;

import android.content.Context;
import android.view.MotionEvent;

import com.sonyericsson.album.SelectionMode;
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
 * Base class for pinch grid container supporting layout that supports multi touch layout
 * level change.
 */
public class PinchGridContainerUiBase extends ScrollContainerUiBase implements
        AnimationPathListener {

    /**
     * An upper bound for the pinch fling time.
     */
    private static final int PINCH_FLING_THRESHOLD = 500;

    /**
     * Sentinel for "not set yet", used for the magnify factor, column counts, column limits and
     * the landscape factor; handlePinch compares mMagnifyFactor with it to spot the first move of
     * a gesture.
     */
    private static final int PINCH_NOT_STARTED = -1;

    /**
     * The minimum number of columns before we start adjusting image quality.
     */
    private static final int NBR_OF_COLUMNS_WHEN_MEDIUM_QUALITY_BEGINS = 2;

    /**
     * The minimum number of columns when adjusting image quality should go from medium to low.
     */
    private static final int NBR_OF_COLUMNS_WHEN_MEDIUM_LOW_QUALITY_BEGINS = 4;

    /**
     * The minimum number of columns before low quality images must be used.
     */
    private static final int NBR_OF_COLUMNS_WHEN_LOW_QUALITY_BEGINS = 6;

    /**
     * Cache limits that resetContainer pairs with each quality level; the lower quality levels
     * allow more cached items.
     */
    private static final int CACHE_LIMIT_WHEN_IN_HIGH_QUALITY = 10;

    private static final int CACHE_LIMIT_WHEN_IN_MEDIUM_QUALITY = 50;

    private static final int CACHE_LIMIT_WHEN_IN_MEDIUM_LOW_QUALITY = 50;

    private static final int CACHE_LIMIT_WHEN_IN_LOW_QUALITY = 100;

    private static final String PINCH_SNAP_ANIMATION_NAME = "PinchSnapAnimation";

    /**
     * Moves the layout's column position on every frame while a pinch or fling is in progress, and
     * reports EVENT_STOPPED to onEvent when it settles.
     */
    private final PinchAnimation mPinchAnimation;

    private final GroupLayout mPinchGridLayout;

    /**
     * Raw column count times finger span, captured on the first pinch move; dividing it by a later
     * span gives the new count. Example: 3 columns at span 200 gives 600, so a span of 300 means 2
     * columns.
     */
    private float mMagnifyFactor;

    /**
     * Target column count during a pinch, which may be fractional; it stays -1 until the first
     * move so handleEndMultiTouch can tell whether a pinch really happened.
     */
    private float mCurrentNumberOfColumns = PINCH_NOT_STARTED;

    /**
     * The last two pinch timestamps; their gap decides in handleEndMultiTouch whether release
     * rounds to nearest or carries on in the pinch direction.
     */
    private long mPreviousPinchTime;

    private long mCurrentPinchTime;

    /**
     * True when the latest move lowered or kept the column count, which means items are growing;
     * release then floors instead of ceiling.
     */
    private boolean mIsExpanding;

    /**
     * Focus Y of the previous move; the change is passed to adjustFollowItem so a vertical drag
     * during the pinch also scrolls.
     */
    private float mCurrentFocusY;

    /**
     * Largest column count for the current orientation, kept by updateMaxNbrOfColumns; a pinch may
     * overshoot it by one column before it is clamped.
     */
    private int mCurrentMaxNbrOfColumns = PINCH_NOT_STARTED;

    private int mCurrentMinNbrOfColumns = PINCH_NOT_STARTED;

    /**
     * Ratio between landscape and portrait column counts, set in init from the surface aspect
     * ratio (the ratio itself in landscape, its inverse otherwise). Landscape counts are the
     * portrait counts multiplied by it, and normalizing divides by it. It must be set before any
     * conversion, so init computes it first.
     */
    private float mLandscapeColumnScaleFactor = PINCH_NOT_STARTED;

    /**
     * Reused for each hit test at the pinch focus point.
     */
    private final Ray mRay = new Ray();

    private final UiHelper mExtraHelper = new UiHelper(this);

    private final PinchFocusAnimation mPinchFocusAnimation;

    /**
     * Set when pause interrupts a running pinch or focus animation, so resume rebuilds the layout
     * from the saved column count.
     */
    private boolean mWasForcedToPause;

    /**
     * Set by onUp and cleared by handleEndMultiTouch, so a fling that arrives before a later onUp
     * is passed to the scroll container instead of changing columns.
     */
    private boolean mRecievedAllOnUpAfterMultiTouch;

    /**
     * Constructor.
     *
     * @param context Context
     * @param pinchLayout The used layout
     */
    public PinchGridContainerUiBase(Context context, GroupLayout pinchLayout) {
        super(context);
        mPinchGridLayout = pinchLayout;
        // Zero duration is fine because the path loops until update calls stopAnimation.
        mPinchAnimation = new PinchAnimation(PINCH_SNAP_ANIMATION_NAME, 0);
        mCurrentMinNbrOfColumns = mPinchGridLayout.getMinNbrColumns();
        mPinchFocusAnimation = new PinchFocusAnimation("PINCH_FOCUS_ANIMATION", 300f);
        // Both animations report EVENT_STOPPED to onEvent, which tells them apart by identity.
        mPinchFocusAnimation.setEventListener(this, EVENT_STOPPED);
        mPinchAnimation.setEventListener(this, EVENT_STOPPED);
    }

    @Override
    protected int pause(int pauseMode) {
        // A pinch cut off by pause saves its current normalized count, clamped to the max, so
        // resume starts from that level instead of a half-finished zoom.
        if (isPinchAnimationRunning()) {
            int nbrOfColumns = getCurrentNbrOfColumnsNormalized();
            if (nbrOfColumns > mCurrentMaxNbrOfColumns) {
                nbrOfColumns = mCurrentMaxNbrOfColumns;
            }
            mDefaultStuff.mLayoutSettings.mPersistedStartNbrOfColumns = nbrOfColumns;
            mWasForcedToPause = true;
            removeAnimationPath(mPinchAnimation);
        }

        if (mPinchFocusAnimation.isAnimationRunning()) {
            mWasForcedToPause = true;
            // Hides the fade so the dimming from an interrupted focus animation does not
            // persist.
            mFadeController.hide();
        }
        return super.pause(pauseMode);
    }

    @Override
    protected int resume(int resumeMode) {
        // The focus animation is always dropped on resume, which clears the item's overlay and
        // aspect-ratio overrides.
        mPinchFocusAnimation.remove();
        // Rebuilds the grid when pause interrupted an animation or when the saved count no longer
        // matches the layout's normalized count.
        if (mWasForcedToPause || isLayoutLevelChanged()) {
            stopFollowItem();
            float startValue = mDefaultStuff.mLayoutSettings.mPersistedStartNbrOfColumns;
            int nbrOfColumnsRounded = Math.round(startValue);
            // The saved count is portrait-normalized, so landscape scales it back up. Example:
            // saved 3 with factor 1.5 gives round(4.5) = 5 columns.
            if (mIsInLandscape) {
                float landscapeStartValue = startValue * mLandscapeColumnScaleFactor;
                nbrOfColumnsRounded = Math.round(landscapeStartValue);
            }
            float roundedLayoutZoomLevel = 0;
            // If the value rounds to the -1 sentinel, the layout keeps its position and invalidate
            // gets zoom level 0.
            if (nbrOfColumnsRounded != PINCH_NOT_STARTED) {
                mPinchGridLayout.setPosition(nbrOfColumnsRounded);
                roundedLayoutZoomLevel = nbrOfColumnsRounded;
            }
            int quality = convertColumnsToQuality(Math.round(mPinchGridLayout.getRawColumns()));
            resetContainer(quality);
            mWasForcedToPause = false;
            invalidate(INVALIDATE_REASON_DEFAULT, Math.round(roundedLayoutZoomLevel));
        }
        return super.resume(resumeMode);
    }

    /**
     * Resetting both sentinels makes the next handlePinch call take the first-move branch.
     */
    void handleBeginMultiTouch() {
        mMagnifyFactor = PINCH_NOT_STARTED;
        mCurrentNumberOfColumns = PINCH_NOT_STARTED;
        mScrollbar.hide();
    }

    void handlePinch(UiMultiTouchEvent multiTouchEvent) {
        MotionEvent pinchEvent = multiTouchEvent.getEvent().getEvent();
        // calculateSpan and the focus helpers read pointer indices 0 and 1, so the event must
        // carry at least two pointers.
        float pinchSpan = calculateSpan(pinchEvent);
        if (mMagnifyFactor == PINCH_NOT_STARTED) {
            mCurrentPinchTime = System.currentTimeMillis();
            mCurrentFocusY = calculateFocusY(pinchEvent);
            // Quality is set for the maximum column count at the start, since the gesture may zoom
            // all the way out.
            int quality = convertColumnsToQuality(mCurrentMaxNbrOfColumns);
            resetContainer(quality);
            mCurrentNumberOfColumns = mPinchGridLayout.getRawColumns();
            // A snap still running from an earlier gesture is removed, and the animation restarts
            // from the current raw position.
            if (isPinchAnimationRunning()) {
                removeAnimationPath(mPinchAnimation);
            }
            mPinchAnimation.reset(mCurrentNumberOfColumns);
            mMagnifyFactor = mPinchGridLayout.getRawColumns() * pinchSpan;
            // Casts a ray through the focus point and takes the first hit that is not the
            // container itself; followItem keeps that item anchored as the layout zooms, and only
            // highlightable grid items get the focus animation.
            Camera camera = mRoot.findCamera();
            if (camera != null) {
                camera.calculateHitRayScreen(calculateFocusX(pinchEvent), mCurrentFocusY, mRay);
                ArrayList<UiBase> allHits = mExtraHelper.getHit().findUiHits(mRay);
                UiBase focusedUiItem = null;
                int nbrOfAllHits = allHits.size();
                for (int i = 0; focusedUiItem == null && i < nbrOfAllHits; ++i) {
                    focusedUiItem = allHits.get(i);
                    if (focusedUiItem == PinchGridContainerUiBase.this) {
                        focusedUiItem = null;
                    }
                }
                UiItem uiItem = followItem(focusedUiItem);
                if (uiItem != null && uiItem.isHighlightable()
                        && focusedUiItem instanceof GridItem) {
                    mPinchFocusAnimation.reset((GridItem) uiItem);
                }
            }
        } else {
            // On later moves, timestamps shift, rotation and focus X go to the focus animation,
            // and the column target is recomputed from the span.
            mPreviousPinchTime = mCurrentPinchTime;
            mCurrentPinchTime = System.currentTimeMillis();
            mPinchFocusAnimation.updateValues((int) calculateFocusX(pinchEvent),
                    multiTouchEvent.getRotateDegrees());
            final float focusY = calculateFocusY(pinchEvent);
            final int diffY = (int) (mCurrentFocusY - focusY);
            adjustFollowItem(diffY);
            mCurrentFocusY = focusY;
            float nbrOfColums = mMagnifyFactor / pinchSpan;
            // The minimum is enforced only when it is not 1; with a minimum of 1 the count can
            // drop below 1, and that is what drives the magnify-to-open behaviour below.
            if (nbrOfColums < mCurrentMinNbrOfColumns && mCurrentMinNbrOfColumns != 1) {
                nbrOfColums = mCurrentMinNbrOfColumns;
            }
            mIsExpanding = nbrOfColums <= mCurrentNumberOfColumns;
            mCurrentNumberOfColumns = nbrOfColums;
            // Below one column the layout stays at 1, but the raw value reaches moveTowardsCenter.
            // Example: 0.8 lifts the item to a magnifier of 1.2.
            if (mCurrentNumberOfColumns < 1) {
                mCurrentNumberOfColumns = 1;
                mPinchFocusAnimation.moveTowardsCenter(nbrOfColums);
            } else if (mCurrentNumberOfColumns > mCurrentMaxNbrOfColumns + 1) {
                mCurrentNumberOfColumns = mCurrentMaxNbrOfColumns + 1;
                mMagnifyFactor = mPinchGridLayout.getRawColumns() * pinchSpan;
            }
            // The animation eases toward this target rather than the layout jumping to it.
            mPinchAnimation.updateValues(mCurrentNumberOfColumns);
        }
    }

    @Override
    public void onUp(UiTouchEvent touchEvent) {
        mRecievedAllOnUpAfterMultiTouch = true;
        super.onUp(touchEvent);
    }

    @Override
    public void onFling(UiTouchEvent touchEvent, float velocityX, float velocityY) {
        MotionEvent sourceEvent = touchEvent.getEvent();
        // After a completed touch sequence, a horizontal fling steps exactly one column: rightward
        // (positive velocity) removes one, leftward adds one. Example: raw 3.4 with a leftward
        // fling gives 4.4, which rounds to 4 if the max is above that; values at or beyond a limit
        // snap to that limit.
        if (isHorizontalMove(sourceEvent.getX(), sourceEvent.getY())
                && mRecievedAllOnUpAfterMultiTouch) {
            if (isPinchAnimationRunning()) {
                removeAnimationPath(mPinchAnimation);
            }
            float columns = mPinchGridLayout.getRawColumns();
            float newColumns;

            if (velocityX > 0) {
                newColumns = columns - 1;
            } else {
                newColumns = columns + 1;
            }

            int maxNumberOfColumns = mCurrentMaxNbrOfColumns;
            int minNumberOfColumns = mCurrentMinNbrOfColumns;
            if (newColumns >= maxNumberOfColumns) {
                newColumns = maxNumberOfColumns;
            } else if (newColumns < minNumberOfColumns) {
                newColumns = minNumberOfColumns;
            } else {
                newColumns = Math.round(newColumns);
            }
            // The fling has no focus point, so item following is turned off, and the spring runs
            // from the current raw position to the new whole count.
            followItem(null);
            mPinchAnimation.reset(columns);
            mPinchAnimation.finish(newColumns);
            mCurrentNumberOfColumns = newColumns;
            mScrollbar.hide();
        } else {
            super.onFling(touchEvent, velocityX, velocityY);
        }
    }

    @Override
    public void onEvent(int eventType, AnimationPathBase animation) {
        if (eventType == EVENT_STOPPED) {
            // When the snap ends, the layout is set to the rounded count, which is saved
            // normalized, redrawn, given its quality and cache limit, and the max is recomputed
            // for the settled state.
            if (animation == mPinchAnimation) {
                stopFollowItem();
                int roundedZoomLevel = Math.round(mPinchGridLayout.getRawColumns());
                float roundedColumns = roundedZoomLevel;
                mPinchGridLayout.setPosition(roundedColumns);
                mDefaultStuff.mLayoutSettings.mPersistedStartNbrOfColumns =
                    getCurrentNbrOfColumnsNormalized();
                invalidate(INVALIDATE_REASON_DEFAULT, roundedZoomLevel);
                int quality = convertColumnsToQuality(roundedColumns);
                resetContainer(quality);
                updateMaxNbrOfColumns();
                removeAnimationPath(mPinchAnimation);
            } else if (animation == mPinchFocusAnimation) {
                // A focus animation that ended its move to the centre opens the item by index
                // through the click listener; the clicked item is cleared before the call and set
                // to the focused one after it.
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

    private boolean isLayoutLevelChanged() {
        final float currentNbrOfColumns = getCurrentNbrOfColumnsNormalized();
        final float persistedNbrOfColumns = mDefaultStuff.mLayoutSettings.mPersistedStartNbrOfColumns;
        // Compares the integer normalized count with the saved float exactly, so a saved
        // fractional value always counts as changed.
        return Float.compare(currentNbrOfColumns, persistedNbrOfColumns) != 0;
    }

    /**
     * Euclidean distance between the first two pointers, in screen pixels.
     */
    private float calculateSpan(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    private float calculateFocusX(MotionEvent event) {
        return (event.getX(0) + event.getX(1)) / 2;
    }

    private float calculateFocusY(MotionEvent event) {
        return (event.getY(0) + event.getY(1)) / 2;
    }

    /**
     * Order matters: the layout position is set first, then quality, then the layout level is
     * recorded.
     */
    private void setNbrColumns(int nbrOfColumns) {
        mPinchGridLayout.setPosition(nbrOfColumns);
        int quality = convertColumnsToQuality(nbrOfColumns);
        resetContainer(quality);
        setCurrentLayoutLevel(nbrOfColumns);
    }

    /**
     * Each known quality comes with its cache limit; any other value leaves the cache as it is.
     */
    private void resetContainer(int quality) {
        switch (quality) {
            case UiItem.QUALITY_HIGH:
                resetCacheLimitAndQuality(CACHE_LIMIT_WHEN_IN_HIGH_QUALITY, UiItem.QUALITY_HIGH);
                break;
            case UiItem.QUALITY_MEDIUM:
                resetCacheLimitAndQuality(CACHE_LIMIT_WHEN_IN_MEDIUM_QUALITY,
                        UiItem.QUALITY_MEDIUM);
                break;
            case UiItem.QUALITY_MEDIUM_LOW:
                resetCacheLimitAndQuality(CACHE_LIMIT_WHEN_IN_MEDIUM_LOW_QUALITY,
                        UiItem.QUALITY_MEDIUM_LOW);
                break;
            case UiItem.QUALITY_LOW:
                resetCacheLimitAndQuality(CACHE_LIMIT_WHEN_IN_LOW_QUALITY, UiItem.QUALITY_LOW);
                break;
            default:
                // No other qualities to handle.
        }
    }

    /**
     * Landscape counts are first turned into portrait equivalents. Bands: below 2 high, 2 up to 4
     * medium, 4 up to 6 medium-low, 6 and above low. Example: 6 landscape columns with factor 1.5
     * is 4, so medium-low.
     */
    private int convertColumnsToQuality(float columns) {
        int qualityLevel;
        if (mIsInLandscape) {
            // In landscape we divide by the factor.
            columns = columns / mLandscapeColumnScaleFactor;
        }
        if (columns < NBR_OF_COLUMNS_WHEN_MEDIUM_QUALITY_BEGINS) {
            qualityLevel = UiItem.QUALITY_HIGH;
        } else if (columns >= NBR_OF_COLUMNS_WHEN_MEDIUM_LOW_QUALITY_BEGINS
                && columns < NBR_OF_COLUMNS_WHEN_LOW_QUALITY_BEGINS) {
            qualityLevel = UiItem.QUALITY_MEDIUM_LOW;
        } else if (columns >= NBR_OF_COLUMNS_WHEN_LOW_QUALITY_BEGINS) {
            qualityLevel = UiItem.QUALITY_LOW;
        } else {
            qualityLevel = UiItem.QUALITY_MEDIUM;
        }
        return qualityLevel;
    }

    /**
     * Takes the max from settings, scales it for landscape, and caps it by the layout's cap unless
     * that cap is -1; the layout is told only when the value changes. Example: 5 × 1.7 rounds to
     * 9, and a cap of 8 gives 8.
     */
    private void updateMaxNbrOfColumns() {
        int maxNbrOfColumns = mDefaultStuff.mLayoutSettings.mMaxNbrOfColumns;
        if (mIsInLandscape) {
            maxNbrOfColumns = Math.round(maxNbrOfColumns * mLandscapeColumnScaleFactor);
        }
        int maxNbrColumnsCap = mPinchGridLayout.getMaxNbrColumnsCap();
        if (maxNbrColumnsCap != -1 && maxNbrOfColumns > maxNbrColumnsCap) {
            maxNbrOfColumns = maxNbrColumnsCap;
        }
        if (mCurrentMaxNbrOfColumns != maxNbrOfColumns) {
            mCurrentMaxNbrOfColumns = maxNbrOfColumns;
            mPinchGridLayout.setMaxNbrOfColumns(mCurrentMaxNbrOfColumns);
        }
    }

    @Override
    protected void reInitAndStartScrollNode(int scrollValue) {
        // Running animations would keep moving the layout while the scroll node is rebuilt, so
        // they are stopped first.
        removeAnimationsIfRunning();
        super.reInitAndStartScrollNode(scrollValue);
    }

    @Override
    public void surfaceChanged() {
        if (mFadeController != null) {
            mFadeController.hide();
        }
        super.surfaceChanged();
    }

    @Override
    protected void handleOrientationChanged() {
        // nbrOfColumns needs to be changed to take account for
        // layouts with a little higher or lower aspect ratio.
        removeAnimationsIfRunning();
        // The max is updated first so the converted count is clamped against the limit for the new
        // orientation.
        updateMaxNbrOfColumns();
        float minNbrOfColumn = 1f;
        float columns = mPinchGridLayout.getRawColumns();
        float newColumns = columns;

        // A single column stays single. Other counts are scaled up into landscape or down out of
        // it, and the result is clamped to 1 and to the max. A conversion that lands on exactly 1
        // from a count other than 1 keeps the old count. The int cast then drops any fraction.
        if (columns == minNbrOfColumn) {
            newColumns = columns;
        } else if (mIsInLandscape) {
            newColumns = Math.round(columns * mLandscapeColumnScaleFactor);
        } else {
            newColumns = Math.round(columns / mLandscapeColumnScaleFactor);
        }
        if (newColumns < minNbrOfColumn) {
            columns = minNbrOfColumn;
        } else if (columns == minNbrOfColumn || newColumns != minNbrOfColumn) {
            if (newColumns > mCurrentMaxNbrOfColumns) {
                columns = mCurrentMaxNbrOfColumns;
            } else {
                columns = newColumns;
            }
        }
        setNbrColumns((int) columns);
        mDefaultStuff.mLayoutSettings.mPersistedStartNbrOfColumns =
                getCurrentNbrOfColumnsNormalized();
    }

    @Override
    protected void init(DefaultStuff defaultStuff) {
        // The landscape factor is computed before updateMaxNbrOfColumns and the start count, since
        // both depend on it.
        super.init(defaultStuff);
        if (mIsInLandscape) {
            mLandscapeColumnScaleFactor = mDefaultStuff.mLayoutSettings.mSurfaceAspectRatio;
        } else {
            mLandscapeColumnScaleFactor = 1 / mDefaultStuff.mLayoutSettings.mSurfaceAspectRatio;
        }
        updateMaxNbrOfColumns();
        int nbrColums = mPinchGridLayout.getStartValue();
        if (mIsInLandscape) {
            nbrColums = Math.round(nbrColums * mLandscapeColumnScaleFactor);
        }
        setNbrColumns(nbrColums);
    }

    @Override
    protected void reStart() {
        // The layout's start value is a portrait count, so landscape scales it before it is
        // applied.
        int nbrColums = mPinchGridLayout.getStartValue();
        if (mIsInLandscape) {
            nbrColums = Math.round(nbrColums * mLandscapeColumnScaleFactor);
        }
        setNbrColumns(nbrColums);
        super.reStart();
    }

    /**
     * Turns the raw count into a portrait-equivalent whole number, at least 1 in landscape.
     * Example: raw 5 with factor 1.5 gives 3.33, which rounds to 3.
     */
    int getCurrentNbrOfColumnsNormalized() {
        float raw = mPinchGridLayout.getRawColumns();
        if (mIsInLandscape) {
            raw = Math.round((raw / mLandscapeColumnScaleFactor));
            if (raw <= 0) {
                raw = 1;
            }
        }
        return Math.round(raw);
    }

    private void removeAnimationsIfRunning() {
        if (isPinchAnimationRunning()) {
            // Stopping the pinch animation this way leaves the layout wherever the animation last
            // put it.
            mPinchAnimation.stopAnimation();
        }
        mPinchFocusAnimation.remove();
    }

    private boolean isPinchAnimationRunning() {
        return isAnimationActive(PINCH_SNAP_ANIMATION_NAME);
    }

    void handleEndMultiTouch() {
        mRecievedAllOnUpAfterMultiTouch = false;
        // Runs only if a pinch move happened. If the last two moves were more than
        // PINCH_FLING_THRESHOLD ms apart the target is rounded to the nearest count; otherwise the
        // count carries on in the pinch direction. Example: at 2.3, a slow release gives 2, a
        // quick expanding release gives 2, and a quick contracting release gives 3.
        if (mCurrentNumberOfColumns != PINCH_NOT_STARTED) {
            float targetColumns;
            if (mCurrentPinchTime - mPreviousPinchTime > PINCH_FLING_THRESHOLD) {
                targetColumns = Math.round(mCurrentNumberOfColumns);
            } else {
                if (mIsExpanding) {
                    targetColumns = (float) Math.floor(mCurrentNumberOfColumns);
                } else {
                    targetColumns = (float) Math.ceil(mCurrentNumberOfColumns);
                }
            }
            // Brings back the allowed one-column overshoot past the max.
            if (targetColumns > mCurrentMaxNbrOfColumns) {
                targetColumns = mCurrentMaxNbrOfColumns;
            }
            mPinchAnimation.finish(targetColumns);
            mCurrentNumberOfColumns = targetColumns;
            mPinchFocusAnimation.stopFocusItem();
        }
    }

    /**
     * Has two phases: while the fingers are down it eases the layout toward each new target, and
     * after finish a spring carries it to a whole count, where it stops.
     */
    private class PinchAnimation extends AnimationPathBase {

        private static final float SPRING_FRICTION = 16f;

        private static final float SPRING_K = 100f;

        private static final int MAX_INERTIA = 25;

        private static final int MIN_INERTIA = 5;

        /**
         * The attachment point is the target count and the tip is the displayed count.
         */
        private final Spring mSpring = new Spring(SPRING_K, SPRING_FRICTION);

        private float mCurrent;

        private float mRequestedNbrOfColumns;

        /**
         * Direction of travel toward the target; the spring stops once the tip reaches or passes
         * the target, so it never oscillates around it.
         */
        private boolean mIsIncreasingNbrOfCols;

        private boolean mIsFinishing;

        /**
         * Divisor for the following phase; larger values follow the target more slowly.
         */
        private float mCurrentInertia;

        /*
         * Nothing is performed here, the work is done in
         * update(SceneNode node, float v, float deltaTime).
         */
        @Override
        public void updatePath(SceneNode node, float alpha) {
            // No need to work here.
        }

        /**
         * @param name Name
         * @param duration Duration for the animation path.
         */
        public PinchAnimation(String name, float duration) {
            super(name, duration);
            setLoop(true);
        }

        @Override
        protected void update(SceneNode node, float v, float deltaTime) {
            if (mIsFinishing) {
                mSpring.step(deltaTime);
                mCurrent = mSpring.getSpringTip();
                float abs = Math.abs(mCurrent - mRequestedNbrOfColumns);
                // The snap ends when within 0.01 of the target or once it crosses the target in
                // its direction of travel, and the exact target is then applied.
                if (abs < 0.01f || mIsIncreasingNbrOfCols && mCurrent >= mRequestedNbrOfColumns
                        || !mIsIncreasingNbrOfCols && mCurrent <= mRequestedNbrOfColumns) {
                    mPinchGridLayout.setPosition(mRequestedNbrOfColumns);
                    PinchGridContainerUiBase.this.invalidate(INVALIDATE_REASON_DEFAULT,
                            Math.round(mRequestedNbrOfColumns));
                    stopAnimation();
                } else {
                    mPinchGridLayout.setPosition(mCurrent);
                    PinchGridContainerUiBase.this.invalidate(INVALIDATE_REASON_DEFAULT, 0);
                }
            } else {
                // Closes 1/inertia of the remaining gap on each update, whatever deltaTime is.
                // Example: current 3, target 2.5, inertia 12.5 gives a step of -0.04.
                mCurrent += (mRequestedNbrOfColumns - mCurrent) / mCurrentInertia;

                mPinchGridLayout.setPosition(mCurrent);
                PinchGridContainerUiBase.this.invalidate(INVALIDATE_REASON_DEFAULT, 0);
            }
        }

        /**
         * Starts a follow phase resting at the given count and registers this path with the
         * container.
         */
        private void reset(float currentColumnNumber) {
            mSpring.set(SPRING_K, SPRING_FRICTION);
            mCurrent = currentColumnNumber;
            mRequestedNbrOfColumns = currentColumnNumber;
            mIsFinishing = false;
            mSpring.setAttachmentPoint(mRequestedNbrOfColumns);
            mSpring.setStretch(0);
            mCurrentInertia = MIN_INERTIA;
            mPinchAnimation.startAnimation();
            PinchGridContainerUiBase.this.addAnimationPath(this);
        }

        private void updateValues(float currentColumnNumber) {
            mIsIncreasingNbrOfCols = currentColumnNumber > mCurrent;
            mRequestedNbrOfColumns = currentColumnNumber;
            // decrease the inertia if we increase a big number of columns
            float abs = Math.abs(mRequestedNbrOfColumns - mCurrent);
            if (abs > 1) {
                abs = 1;
            }
            mCurrentInertia = MAX_INERTIA * (1 - abs);

            if (mCurrentInertia < MIN_INERTIA) {
                mCurrentInertia = MIN_INERTIA;
            }
        }

        private void finish(float requestedNumberOfCols) {
            // The spring starts from the displayed count so the snap carries on smoothly from
            // where following stopped.
            mSpring.setAttachmentPoint(requestedNumberOfCols);
            mSpring.setSpringTip(mCurrent);
            mRequestedNbrOfColumns = requestedNumberOfCols;
            mIsFinishing = true;
            mIsIncreasingNbrOfCols = requestedNumberOfCols >= mCurrent;
        }
    }

    /**
     * While pinching, it keeps the focused item under the fingers horizontally, inside the visible
     * surface, and applies rotation plus a z lift that grows as the count drops below one column.
     * After release it either eases the item back or, when magnified enough, moves it to the
     * centre and scales it to fill the screen.
     */
    private class PinchFocusAnimation extends UiItemAnimationPath {

        private static final float MIN_MAGNIFIER = 1.1f;

        private static final float MAX_MAGNIFIER = 1.4f;

        private static final float ROTATE_ENABLED_THRESHOLD = 3.1f;

        private static final int PINCH_FOCUS_ANIMATION_TIME = 300;

        private static final float MIN_Z_OFFSET = 0.015f;

        private static final float ITEM_CLICKED_Z_ADJUSTMENT = 0.1f;

        private static final float Z_TRANSLATION_AND_IMAGE_OFFSET_COMPENSATION = 0.95f;

        /**
         * Item being animated; it also supplies the index passed to the click listener.
         */
        private GridItem mGridItem;

        /**
         * Horizontal offset between the item's laid-out position and where the fingers want it; it
         * decays to zero after release.
         */
        private float mXCurrentDiff;

        /**
         * Magnifier from moveTowardsCenter: 1 means no lift, MAX_MAGNIFIER is the most.
         */
        private float mTowardsCenter;

        private float mRotateDegrees;

        private int mStartFocusX;

        private int mCurrentFocusX;

        private float mScaleFactor;

        private float mSurfaceCenterX;

        private float mHalfSurfaceWidth;

        /**
         * World X of the item when the gesture started, used as the base for finger movement.
         */
        private float mStartX;

        /**
         * Vertical distance to the centre, used only while moving to the centre.
         */
        private float mYDiff;

        /**
         * Fade level between 0 and 1, applied to the background and, inverted, to the item's frame
         * and overlay.
         */
        private float mFadeToBlack;

        private boolean mIsFirstUpdate;

        /**
         * True while the fingers are down; false selects the release branch of updatePath.
         */
        private boolean mFocusItem;

        private boolean mIsMovingTowardsCenter;

        private boolean mIsRunning;

        private Transform mFocusedItemRootTransform;

        private final Vector3 mScrollPos = new Vector3();

        /**
         * Constructor.
         * @param name Name
         * @param duration Duration for the animation path.
         */
        public PinchFocusAnimation(String name, float duration) {
            super(name, duration);
            setTimePosFunc(AnimationTimePosFunctions.sEaseOutTimePosFunc);
        }

        @Override
        public void updatePath(float alpha) {
            // Finger movement since the start, scaled by pixel density, is added to the start X.
            // Any part of the item beyond the surface edges is subtracted so the item stays fully
            // visible.
            if (mFocusItem) {
                mFocusedItemRootTransform.getMatrix().getTranslate(mScrollPos);
                float itemWidthHalf = mGridItem.getWidth() / 2;
                float xFocusedCurrentDiff = (mCurrentFocusX - mStartFocusX) * mPixelDensity;
                float itemSurfaceOutOfBounds = 0;
                if (mStartX - itemWidthHalf + xFocusedCurrentDiff < mSurfaceCenterX
                        - mHalfSurfaceWidth) {
                    itemSurfaceOutOfBounds = mSurfaceCenterX - mHalfSurfaceWidth
                            - (mStartX - itemWidthHalf + xFocusedCurrentDiff);
                } else if (mStartX + itemWidthHalf + xFocusedCurrentDiff > mSurfaceCenterX
                        + mHalfSurfaceWidth) {
                    itemSurfaceOutOfBounds = mSurfaceCenterX + mHalfSurfaceWidth
                            - (mStartX + itemWidthHalf + xFocusedCurrentDiff);
                }
                mXCurrentDiff = mScrollPos.x - mStartX - xFocusedCurrentDiff
                        - itemSurfaceOutOfBounds;

                float zDiff = MIN_Z_OFFSET;
                if (mTowardsCenter > 1) {
                    zDiff += mTowardsCenter - 1;
                }
                if (SelectionMode.NONE == mSelectionMode) {
                    mFadeController.setAlphaLevel(mFadeToBlack);
                    mGridItem.setFrameTransparency(1.0f - mFadeToBlack);
                    mGridItem.setOverlayTransparency(1.0f - mFadeToBlack);
                }

                pathTransform.setIdentity().translate(-mXCurrentDiff, 0, zDiff);
                pathTransform.rotate(mRotateDegrees, 0, 0, 1);
            } else {
                // Alpha goes from 0 to 1 with ease-out, so the offset and rotation shrink to zero
                // while the y offset grows.
                float restAlpha = 1 - alpha;
                float zDiff = MIN_Z_OFFSET;
                if (mIsMovingTowardsCenter) {
                    // Moving to the centre lowers z from the current magnifier to MIN_MAGNIFIER,
                    // and the item blends its overlay and aspect ratio and scales toward
                    // mScaleFactor; otherwise the fade is cleared and z falls back to
                    // MIN_Z_OFFSET.
                    float rest = MIN_MAGNIFIER + restAlpha * (mTowardsCenter - MIN_MAGNIFIER);
                    zDiff = rest - 1;
                } else {
                    if (SelectionMode.NONE == mSelectionMode) {
                        mFadeController.hide();
                        mGridItem.setFrameTransparency(1.0f);
                        mGridItem.setOverlayTransparency(1.0f);
                    }
                    zDiff += restAlpha * (mTowardsCenter - 1);
                }

                pathTransform.setIdentity().translate(-mXCurrentDiff * restAlpha,
                               mYDiff * alpha, zDiff);
                pathTransform.rotate(mRotateDegrees * restAlpha, 0, 0, 1);
                if (mIsMovingTowardsCenter) {
                    mGridItem.setOverrideOverlay(alpha);
                    mGridItem.setOverrideLayoutAspectRatio(alpha);
                    float scale = 1 + (mScaleFactor - 1) * alpha;
                    pathTransform.scale(scale, scale, 1);
                }
            }
        }

        private void reset(GridItem gridItem) {
            // Only one item is animated at a time; the previous item's overrides are cleared
            // first.
            if (mGridItem != null) {
                remove();
            }
            mFadeToBlack = 0;
            mIsFirstUpdate = true;
            setLoop(true);
            mIsRunning = true;
            // The magnifier starts at 1 (no lift) and rotation at 0.
            mRotateDegrees = mTowardsCenter = 1;
            mRotateDegrees = 0;

            mStartFocusX = mCurrentFocusX = 0;
            mScaleFactor = 1;
            mFocusItem = true;
            mIsMovingTowardsCenter = false;
            mGridItem = gridItem;
            mFocusedItemRootTransform = mGridItem.getRoot().getWorldTransform();
            mFocusedItemRootTransform.getMatrix().getTranslate(mScrollPos);
            mStartX = mScrollPos.x;
            float surfaceWidth = PinchGridContainerUiBase.this.getWidth();
            // Half of a slightly narrowed surface width; this sets the bounds the item is kept
            // within.
            mHalfSurfaceWidth = surfaceWidth * 0.985f / 2f;
            mSurfaceCenterX = PinchGridContainerUiBase.this.getViewportCenterX();

            mPinchFocusAnimation.startAnimation();
            mGridItem.addAnimationPath(mPinchFocusAnimation);
        }

        private void remove() {
            mIsRunning = false;
            mIsMovingTowardsCenter = false;
            if (mGridItem != null) {
                mGridItem.setOverrideLayoutAspectRatio(0);
                mGridItem.setOverrideOverlay(0);
                mGridItem.removeAnimationPath(this);
            }
        }

        /**
         * Updates focus related values.
         *
         * @param fx The x pos of the pinch focus.
         * @param deltaRot The delta degree rotation change.
         */
        public void updateValues(final int fx, float deltaRot) {
            // The first move after reset fixes the start focus X so later moves give the
            // horizontal offset.
            if (mIsFirstUpdate) {
                mRotateDegrees = 0;
                mStartFocusX = fx;
                mCurrentFocusX = fx;
                mIsFirstUpdate = false;
            } else {
                mCurrentFocusX = fx;
            }

            // Rotation only starts below the threshold, once started it continues.
            if (mCurrentNumberOfColumns >= ROTATE_ENABLED_THRESHOLD && mRotateDegrees == 0) {
                return;
            } else if (deltaRot < 90 && deltaRot > -90) {
                mRotateDegrees += deltaRot;
            }
        }

        private boolean isAnimationRunning() {
            return mIsRunning;
        }

        private void stopFocusItem() {
            // Moves to the centre only when magnified by at least MIN_MAGNIFIER and no selection
            // mode is active; otherwise it eases back in place. Looping stops so the 300 ms
            // release run ends with EVENT_STOPPED.
            if (mIsRunning) {
                mFocusItem = false;
                setLoop(false);
                mIsMovingTowardsCenter = mTowardsCenter >= MIN_MAGNIFIER
                        && SelectionMode.NONE == mSelectionMode;
                if (mIsMovingTowardsCenter) {
                    calculateTowardsCenterAnimation();
                } else {
                    mYDiff = 0;
                }
                startAnimation(PINCH_FOCUS_ANIMATION_TIME);
            }
        }

        private void calculateTowardsCenterAnimation() {
            mFocusedItemRootTransform.getMatrix().getTranslate(mScrollPos);

            // Negating the item's world Y gives the offset that brings it to the vertical centre.
            mYDiff = -mScrollPos.y;
            float aspectRatio = mGridItem.getAspectRatio();
            float imageWidth = mGridItem.getWidth();
            float imageHeight = mGridItem.getHeight();
            final float screenRatio = mDefaultStuff.mLayoutSettings.mGLSurfaceWidth /
                    mDefaultStuff.mLayoutSettings.mGLSurfaceHeight;
            // A square cell is reshaped to the image's aspect ratio before the fit is computed.
            if (Math.abs(imageWidth - imageHeight) < 0.001) {
                // Handle square dimensions
                if (aspectRatio > 1) {
                    imageHeight /= aspectRatio;
                } else {
                    imageWidth *= aspectRatio;
                }
            }

            // The fit limited by width or by height is chosen by comparing image and screen aspect
            // ratios. Example: an image ratio of 2 on a screen ratio of 1.6 fills the width, and
            // the result is scaled by 0.95.
            if (aspectRatio > screenRatio) {
                mScaleFactor = mDefaultStuff.mLayoutSettings.mGLSurfaceWidth / imageWidth;
            } else {
                mScaleFactor = mDefaultStuff.mLayoutSettings.mGLSurfaceHeight / imageHeight;
            }
            mScaleFactor = mScaleFactor * Z_TRANSLATION_AND_IMAGE_OFFSET_COMPENSATION;
        }

        // Limits the scale to MAX_MAGNIFIER
        public void moveTowardsCenter(float currentNbrOfColumns) {
            // The magnifier is 2 minus the column count, capped at MAX_MAGNIFIER. The fade reaches
            // 1 at MIN_MAGNIFIER. Example: 0.95 columns gives 1.05 and a fade of 0.5.
            mTowardsCenter = 1 - currentNbrOfColumns + 1;
            if (mTowardsCenter > MAX_MAGNIFIER) {
                mTowardsCenter = MAX_MAGNIFIER;
            }
            final float fade = (mTowardsCenter - 1) / (MIN_MAGNIFIER - 1);
            mFadeToBlack = Math.max(0f, Math.min(1f, fade));
        }
    }
}
