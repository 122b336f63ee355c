/*
 * Lays out adapter views in a horizontally scrolling row, with adapter position 0 at the right and
 * higher positions to the left: scroll X runs from 0 down to a negative minimum, and positions are
 * placed at multiples of -columnWidth. Touch input goes through a GestureDetector whose listener
 * moves mNextX or starts a Scroller fling, then asks the host for layout. Each layout() compares
 * mCurrentX with mNextX and shifts children by the difference. Each shift recycles children that
 * leave the screen, fills gaps from the adapter and positions children, enlarging the one under
 * the horizontal center. Optional loop mode wraps positions past either end, and EDGE or CENTER
 * snapping aligns the row when a gesture ends.
 */
package com.sonyericsson.album.common.widget.horizontallist;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * This controller extends basic horizontal scrolling controller by improving the fling gesture functionality with continuous scrolling in both left
 * and right directions.
 *
 */
class ControllerMirrored implements Controller {

    /**
     * Adapter position of the next view to add on the left side; after filling it is one past the
     * leftmost child's position.
     */
    private int mLeftViewIndex;
    /**
     * Adapter position of the next view to add on the right side, so the rightmost child holds
     * mRightViewIndex + 1; starts at -1 because position 0 comes first at the right.
     */
    private int mRightViewIndex;
    /**
     * Scroll X already applied to the children; mNextX is the target the next layout() moves them
     * to.
     */
    private int mCurrentX;
    private int mNextX;
    /**
     * Scroll bounds: mMaxX stays 0 and mMinX becomes negative once the last adapter item is laid
     * out, so only negative X reveals further positions.
     */
    private int mMinX;
    private int mMaxX;
    private Scroller mScroller;
    private GestureDetector mGesture;

    private final ChildViewOperator mChildViewOperator;
    private final Context mContext;
    private final int mColumnWidth;
    private OnScrollListener mOnScrollListener;

    private SnapController mSnapController;
    private final float mFocusedImageRatio;
    private final SnapMode mSnapMode;

    private final TapController mHorizontalListViewTapController;

    private boolean mIsDataChanged;
    /**
     * X coordinate of the leftmost child's left edge; positionItems lays children out side by side
     * from here.
     */
    private int mDisplayOffset;
    private boolean mIsLongClickEnabled;
    /**
     * Adapter position of the child under the container's horizontal center, updated in
     * positionItems.
     */
    private int mCenterViewIndex = INVALID_INDEX;
    /**
     * True until position 0 is first laid out, when mDisplayOffset gets its starting value from
     * getDisplayOffset.
     */
    private boolean mIsFirstDraw;
    private boolean mIsLoopMode;
    private static final int SNAP_DURATION = 500;
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(final MotionEvent e) {
            // A touch that lands on a running scroll stops it; the tap controller is told whether
            // the touch interrupted a scroll.
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
                mHorizontalListViewTapController.onDown(true);
            } else {
                mHorizontalListViewTapController.onDown(false);
            }

            if (mSnapController != null) {
                mSnapController.onScrollFinish();
            }
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e1, MotionEvent e2,
                final float velocityX, final float velocityY) {

            // Without a start event there is no direction to compare, so the fling is consumed and
            // ignored.
            if (e1 == null) {
                return true;
            }
            mHorizontalListViewTapController.onFling();
            // The fling starts from the pending X, not the applied one, and is clamped to the
            // current bounds; velocity is negated because X grows as the content moves left.
            mScroller.fling(mNextX, 0,
                    (int) -velocityX, 0, mMinX, mMaxX, 0, 0);
            // In CENTER mode the landing point is moved to a column boundary; Java's % keeps the
            // dividend's sign, so finalX -450 with width 200 gives -50, landing on -400 for a
            // leftward swipe and -600 otherwise.
            if (SnapMode.CENTER.equals(mSnapMode)) {
                int distanceLeft = mScroller.getFinalX() % mColumnWidth;
                if (e1.getX() > e2.getX()) {
                    mScroller.setFinalX(mScroller.getFinalX() - distanceLeft);
                } else {
                    mScroller.setFinalX(mScroller.getFinalX() - distanceLeft - mColumnWidth);
                }

            }
            mChildViewOperator.requestLayout();
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                final float distanceX, final float distanceY) {
            mHorizontalListViewTapController.onScroll();
            if (mSnapController != null) {
                mSnapController.onDrag(e1, e2, distanceX, distanceY);
            }
            // distanceX is positive when the finger moves left, so mNextX grows and the next
            // layout shifts children left by that amount.
            mNextX += distanceX;
            mChildViewOperator.requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Taps resolve against mLeftViewIndex, the adapter position one past the leftmost
            // child.
            return mHorizontalListViewTapController.onSingleTapConfirmed(e, mLeftViewIndex);
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            return mHorizontalListViewTapController.onDoubleTap(e, mLeftViewIndex);
        }

        @Override
        public void onShowPress(final MotionEvent e) {
            mHorizontalListViewTapController.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            mHorizontalListViewTapController.onSingleTapUp(e);
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            mHorizontalListViewTapController.onLongPress(e, mLeftViewIndex);
            super.onLongPress(e);
        }
    };
    /**
     * Posted by layout() while the scroller is running, so each frame asks for another layout and
     * the animation keeps advancing.
     */
    private final Runnable mScrollFinishRunnable = new Runnable() {

        @Override
        public void run() {
            mChildViewOperator.requestLayout();
        }
    };

    /**
     * Children removed from the screen wait here and are handed back to the adapter as convertView
     * when new positions are filled.
     */
    private final Queue<View> mRemovedViewQueue = new LinkedList<View>();
    private View mSelectedView;
    private static final int INVALID_INDEX = -1;

    /**
     * Controller constructor.
     *
     * @param context Context.
     * @param childViewOperator ChildViewOperator.
     * @param columnWidth Horizontal list view column width.
     * @param snapMode The current snapping mode.
     * @param focusedImageRatio The current ratio for the focused image.
     * @param isLongClickEnabled True if long clicks are enabled.
     */
    public ControllerMirrored(final Context context, final ChildViewOperator childViewOperator, final int columnWidth,
            final SnapMode snapMode, final float focusedImageRatio,
            final boolean isLongClickEnabled) {

        // Both collaborators are used throughout; a non-positive column width would break modulo
        // and position math.
        if (context == null || childViewOperator == null) {
            throw new IllegalArgumentException("Context and ChildViewOperator not allowed to be null.");
        }

        if (columnWidth <= 0) {
            throw new IllegalArgumentException("columnWidth not allowed to be zero and negative.");
        }
        mContext = context;
        mChildViewOperator = childViewOperator;
        mColumnWidth = columnWidth;
        mFocusedImageRatio = focusedImageRatio;
        mSnapMode = snapMode;
        // The tap controller shares the host operator so it can report clicks through the same
        // callbacks.
        mHorizontalListViewTapController = new TapController(mChildViewOperator, true);
        mIsLongClickEnabled = isLongClickEnabled;
        init();
    }

    @Override
    public View getSelectedView() {
        return mSelectedView;
    }

    @Override
    public void setSelection(final int position) {
        setSelection(position, false);
    }

    @Override
    public void setSelection(final int position, final boolean animate) {
        // Reuses the scroller's current duration value for the animated path.
        setSelection(position, animate, mScroller.getDuration());
    }

    @Override
    public void setSelection(final int position, final boolean animate, final int duration) {
        // Positions sit at multiples of -mColumnWidth; position 3 with a width of 200 maps to X
        // -600.
        int destination = -mColumnWidth * position;
        if (animate) {
            scrollTo(destination, 0, duration);
        } else {
            // Without animation only the target is set; the requested layout jumps there through
            // moveToDistanceX.
            mScroller.setFinalX(destination);
            mNextX = destination;
            mChildViewOperator.requestLayout();
        }
    }

    @Override
    public void layout() {
        if (mIsDataChanged) {
            // Reinitializing zeroes mCurrentX, so the old offset is kept in mNextX and the
            // following move rebuilds the children at the same scroll place.
            int oldCurrentX = mCurrentX;
            init();
            mChildViewOperator.removeAllViewsInLayout();
            mNextX = oldCurrentX;
            mIsDataChanged = false;
        }

        // While the scroller runs, its current X overrides any pending drag value.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }

        // Clamping stops the scroller so it does not keep pushing past an end; loop mode skips
        // this so X may leave the range and is wrapped below.
        if (!mIsLoopMode) {
            if (mNextX < mMinX) {
                mNextX = mMinX;
                mScroller.forceFinished(true);
            } else if (mNextX > mMaxX) {
                mNextX = mMaxX;
                mScroller.forceFinished(true);
            }
        }


        // Positive dx shifts children right and negative dx shifts them left; children are moved
        // by the difference, not placed at absolute X.
        int dx = mCurrentX - mNextX;

        int dxCopy = dx;



        // With one item or none nothing moves, though mCurrentX still takes the target value.
        if (mChildViewOperator.getItemCount() <= 1) {
            dxCopy = 0;
        }

        moveToDistanceX(dxCopy);

        mCurrentX = mNextX;

        // A running scroll posts another layout; once it has finished, snapping and loop wrapping
        // run instead.
        if (!mScroller.isFinished()) {
            mChildViewOperator.post(mScrollFinishRunnable);

        } else {
            if (mSnapController != null) {
                mSnapController.onScrollFinish();
            }

            if (mIsLoopMode) {
                // Loop mode folds X back by one full cycle of count * columnWidth; with 5 items of
                // 200, X 100 becomes -900 and X -1100 becomes -100, while X -300 gives 700 and is
                // left alone.
                int difference = 0;
                if (mCurrentX > 0) {
                    difference = mCurrentX - mChildViewOperator.getItemCount() * mColumnWidth;
                } else if (mCurrentX < 0) {
                    difference = mCurrentX + (mChildViewOperator.getItemCount() * mColumnWidth);
                }

                if (difference <= 0) {
                    mCurrentX = difference;
                    mNextX = mCurrentX;
                    mScroller.setFinalX(mCurrentX);
                }
            }
        }

        if (mOnScrollListener != null) {
            // The listener gets the rightmost child's position and the centered position.
            mOnScrollListener.onScroll(mRightViewIndex + 1, mCenterViewIndex);
        }
    }

    /**
     * Move view to specific x distance.
     * If distance is far away, then intermediate layouts are also made.
     *
     * @param distanceX Distance in pixels (left negative, right positive)
     */
    private void moveToDistanceX(int distanceX) {
        // Shifts larger than the container width are split into half-width steps so each step can
        // remove and fill views; with width 1000 and distance -2300 it lays out 0, then -500 four
        // times, then -300.
        int childWidth = mChildViewOperator.getWidth();
        if (Math.abs(distanceX) > childWidth) {
            layoutItems(0);
            int distance = childWidth / 2;
            while (Math.abs(distanceX) > distance) {
                if (distanceX < 0) {
                    layoutItems(-distance);
                    distanceX += distance;
                } else {
                    layoutItems(distance);
                    distanceX -= distance;
                }
            }
            layoutItems(distanceX);
        } else {
            layoutItems(distanceX);
        }
    }

    /**
     * Replaces the place of the items accordingly by adding new items, removing old items and updating their location.
     *
     * @param dx Distance in pixels (left negative, right positive)
     */
    private void layoutItems(final int dx) {

        //Removing non visible items
        removeNonVisibleItems(dx);
        //add views
        fillList(dx);
        //Configure position
        positionItems(dx);
    }

    /**
     * The y value is ignored; the scroll uses the Scroller's own default duration.
     */
    @Override
    public void scrollTo(final int x, final int y) {
        if (x == mCurrentX) {
            return;
        }

        mScroller.startScroll(mCurrentX, 0, x - mCurrentX, 0);
        mChildViewOperator.requestLayout();
    }

    @Override
    public void scrollTo(final int x, final int y, final int duration) {
        // A target equal to the applied X starts nothing, so no layout is requested.
        if (x == mCurrentX) {
            return;
        }

        mScroller.startScroll(mCurrentX, 0, x - mCurrentX, 0, duration);
        mChildViewOperator.requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        boolean handled = mGesture.onTouchEvent(ev);
        int action = ev.getAction();

        // EDGE snapping aligns to the current X on release; mSnapController is non-null in EDGE
        // mode because init creates it there.
        switch (mSnapMode) {
        case EDGE:
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSnapController.snap(mCurrentX);
            }
            break;
        case CENTER:
            // In CENTER mode a release the detector reports unconsumed animates the centered
            // position back to its column boundary.
            if (!handled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                setSelection(mCenterViewIndex, true, SNAP_DURATION);
            }
            break;
        default:
            break;
        }

        return handled;
    }

    @Override
    public void reset(final boolean suppressLayout) {
        // Clears scroll state, recycle queue and children; a later layout refills from position 0.
        init();
        mChildViewOperator.removeAllViewsInLayout();
        if (!suppressLayout) {
            mChildViewOperator.requestLayout();
        }
    }

    /**
     * Restores scroll state and rebuilds the Scroller, GestureDetector and SnapController, so the
     * snap controller always works on the current scroller. Loop mode, the listener and
     * mCenterViewIndex keep their values.
     */
    private void init() {
        mLeftViewIndex = 0;
        mRightViewIndex = -1;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = 0;
        // No lower bound until the last item is laid out in fillListLeft.
        mMinX = Integer.MIN_VALUE;
        mIsDataChanged = false;
        mSelectedView = null;
        mIsFirstDraw = true;

        mScroller = new Scroller(mContext);
        mGesture = new GestureDetector(mContext, mGestureListener);
        mGesture.setIsLongpressEnabled(mIsLongClickEnabled);
        mRemovedViewQueue.clear();

        if (SnapMode.EDGE.equals(mSnapMode)) {
            mSnapController = new SnapController(mScroller, mChildViewOperator, true);
        } else {
            mSnapController = null;
        }
    }

    /**
     * Adds and measures view at specific index.
     *
     * @param child New view to add to AdapterView.
     * @param viewPos Index of view.
     */
    private void addAndMeasureChildView(final View child, final int viewPos) {
        if (child == null) {
            throw new IllegalArgumentException("View not allowed to be null.");
        }
        // Views without layout params get MATCH_PARENT in both directions; the measure specs below
        // still cap their size.
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Adds without requesting layout, since this runs inside a layout pass.
        mChildViewOperator.addViewInLayout(child, viewPos, params, true);
        measureChild(child);
    }

    private void measureChild(final View child) {

        int childWidth = mColumnWidth;

        // Children are measured at most one column wide and at most the container's height.
        child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(mChildViewOperator.getHeight(), View.MeasureSpec.AT_MOST));
    }

    private void removeNonVisibleItems(final int dx) {
        removeNonVisibleItemsLeft(dx);

        removeNonVisibleItemsRight(dx);
    }

    private void removeNonVisibleItemsLeft(final int dx) {
        View child = mChildViewOperator.getChildViewAt(0);
        // The check uses the right edge after the pending shift, so a child is removed only if it
        // would be fully off the left side.
        while (child != null && child.getRight() + dx <= 0) {
            // Dropping the leftmost child moves the start of the row right by its width, keeping
            // the other children in place.
            mDisplayOffset += child.getMeasuredWidth();
            putViewToRecycleQueue(child);
            mChildViewOperator.removeViewInLayout(child);
            mLeftViewIndex--;

            // In loop mode the left index wraps from -1 to the last adapter position.
            if (mIsLoopMode && mLeftViewIndex == -1) {
                mLeftViewIndex = mChildViewOperator.getItemCount() - 1;
            }

            child = mChildViewOperator.getChildViewAt(0);
        }
    }

    private void removeNonVisibleItemsRight(final int dx) {
        View child = mChildViewOperator.getChildViewAt(mChildViewOperator.getChildViewCount() - 1);
        // A child is removed once its left edge after the shift reaches the container's right
        // edge; the right index then moves up by one.
        while (child != null && child.getLeft() + dx >= mChildViewOperator.getWidth()) {
            putViewToRecycleQueue(child);
            mChildViewOperator.removeViewInLayout(child);
            mRightViewIndex++;

            if (mIsLoopMode && mRightViewIndex == mChildViewOperator.getItemCount() - 1) {
                mRightViewIndex = -1;
            }

            child = mChildViewOperator.getChildViewAt(
                    mChildViewOperator.getChildViewCount() - 1);
        }
    }

    private void fillList(final int dx) {
        int containerWidth = mChildViewOperator.getWidth();
        // With no children both edges start at the right border, so fillListLeft builds the row
        // leftwards from there starting at position 0.
        int edgeLeft = containerWidth;
        int edgeRight = edgeLeft;
        if (mChildViewOperator.getChildViewCount() > 0) {
            View childLeft = mChildViewOperator.getChildViewAt(0);
            edgeLeft = childLeft.getLeft();
            View childRight = mChildViewOperator.getChildViewAt(
                    mChildViewOperator.getChildViewCount() - 1);
            edgeRight = childRight.getRight();
        }

        fillListLeft(edgeLeft, dx);
        fillListRight(edgeRight, dx);
    }

    private void fillListLeft(final int leftEdge, final int dx) {
        int edge = leftEdge;
        // Keeps adding views at child index 0 until the shifted left edge reaches 0 or the adapter
        // runs out; in loop mode a count past the end wraps to 0.
        while (edge + dx > 0) {
            if (mIsLoopMode && mLeftViewIndex == mChildViewOperator.getItemCount()
                    && mChildViewOperator.getItemCount() > 1) {
                mLeftViewIndex -= mChildViewOperator.getItemCount();
            } else if (mLeftViewIndex >= mChildViewOperator.getItemCount()) {
                return;
            }

            View newChild = mChildViewOperator.getView(mLeftViewIndex, getViewFromRecycleQueue());
            if (newChild == null) {
                break;
            }
            addAndMeasureChildView(newChild, 0);
            int childWidth = newChild.getMeasuredWidth();
            edge -= childWidth;

            // Position 0 fixes the upper bound at 0; on first draw it also sets the start offset,
            // and with one item mMinX equals mMaxX so nothing scrolls.
            if (mLeftViewIndex == 0) {
                mMaxX = 0;

                if (mIsFirstDraw) {
                    mDisplayOffset = getDisplayOffset(childWidth);
                    mIsFirstDraw = false;
                } else if (mIsLoopMode) {
                    mDisplayOffset -= newChild.getMeasuredWidth();
                }

                if (mChildViewOperator.getItemCount() == 1) {
                    mMinX = mMaxX;
                }
            } else if (mLeftViewIndex == mChildViewOperator.getItemCount() - 1) {
                // Reaching the last position sets the lower bound; 5 items of width 200 give -800,
                // the X that setSelection(4) targets when widths equal the column width.
                mMinX = -(childWidth * mLeftViewIndex);
                mDisplayOffset -= newChild.getMeasuredWidth();
            } else {
                // Each view added on the left moves the row's start left by its width.
                mDisplayOffset -= newChild.getMeasuredWidth();
            }

            mLeftViewIndex++;
        }
    }

    private void fillListRight(final int rightEdge, final int dx) {
        int edge = rightEdge;
        // Adds views at the end of the child list, counting positions down until the shifted right
        // edge covers the container or position 0 is passed; loop mode wraps -1 to the last
        // position.
        while (edge + dx < mChildViewOperator.getWidth()) {
            if (mIsLoopMode && mRightViewIndex == INVALID_INDEX && mChildViewOperator.getItemCount() > 1) {
                mRightViewIndex += mChildViewOperator.getItemCount();
            } else if (mRightViewIndex < 0) {
                return;
            }

            View newChild = mChildViewOperator.getView(mRightViewIndex, getViewFromRecycleQueue());
            if (newChild == null) {
                break;
            }

            addAndMeasureChildView(newChild, INVALID_INDEX);
            edge += newChild.getMeasuredWidth();
            mRightViewIndex--;
        }
    }

    /**
     * Configure position of each item on the list.
     *
     * @param dx Distance for mDisplayOffset.
     */
    private void positionItems(final int dx) {
        if (mChildViewOperator.getChildViewCount() > 0) {
            // The offset only changes when there are children; otherwise the shift is dropped.
            mDisplayOffset += dx;

            int left = mDisplayOffset;
            // A child whose span contains this center X is treated as focused.
            int centerX = (int) ((float) mChildViewOperator.getWidth() / 2);
            mSelectedView = null;


            for (int index = 0; index < mChildViewOperator.getChildViewCount(); index++) {
                View child = mChildViewOperator.getChildViewAt(index);
                if (child.isLayoutRequested()) {
                    measureChild(child);
                }

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Unfocused children are moved down by half of the height the focus ratio adds, so
                // they stay vertically centered against the enlarged child.
                int top = (int) ((childHeight * mFocusedImageRatio - childHeight) / 2);
                if (centerX >= left && centerX <= left + childWidth) {
                    // The focused child is scaled by the ratio and drawn from the top; later
                    // children start after its enlarged right edge.
                    childWidth *= mFocusedImageRatio;
                    childHeight *= mFocusedImageRatio;
                    mSelectedView = child;
                    // Children are ordered left to right while positions rise to the left; with 3
                    // children and mRightViewIndex -1 the leftmost child, index 0, is position 2.
                    int reverseIndex = mChildViewOperator.getChildViewCount() - 1 - index;
                    // Adjust index with missing views to the right side.
                    mCenterViewIndex = mRightViewIndex + 1 + reverseIndex;
                    top = 0;
                }
                int right = left + childWidth;
                int bottom = top + childHeight;
                child.layout(left, top, right, bottom);
                left = right;
            }
        }
    }

    private void putViewToRecycleQueue(final View view) {
        mRemovedViewQueue.offer(view);
    }

    @Nullable
    private View getViewFromRecycleQueue() {
        return mRemovedViewQueue.poll();
    }

    /**
     * The current view will adjust its location according to the snap mode;
     * If a snap controller exists, the current view is aligned to the right edge, otherwise it is centered.
     *
     * @param focusedViewwidth Width of current view
     * @return Initial display offset of the current view
     */
    private int getDisplayOffset(final int focusedViewwidth) {
        // With a ratio of 1.5, a 200-wide first view in a 1000-wide container starts at 700 when a
        // snap controller exists, flush with the right edge, and at 350 otherwise, centered.
        if (mSnapController != null) {
            return (int) (mChildViewOperator.getWidth() - focusedViewwidth * mFocusedImageRatio);
        } else {
            return (int) ((mChildViewOperator.getWidth() - focusedViewwidth * mFocusedImageRatio) / 2);
        }
    }

    @Override
    public void setOnScrollListener(final OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public int getFirstVisiblePosition() {
        // The rightmost child, the first one filled, holds this position.
        return mRightViewIndex + 1;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent ev) {
        boolean ret = false;
        int action = ev.getAction();
        int keyCode = ev.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            // Higher positions lie to the left, so DPAD_LEFT moves selection up by one and
            // DPAD_RIGHT down by one, from the centered position in CENTER mode and the first
            // visible one otherwise.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switch (mSnapMode) {
                case CENTER:
                    setSelection(getCenterVisiblePosition() + 1, true);
                    break;
                default:
                    setSelection(getFirstVisiblePosition() + 1, true);
                    break;
                }
                ret = true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (mSnapMode) {
                case CENTER:
                    setSelection(getCenterVisiblePosition() - 1, true);
                    break;
                default:
                    setSelection(getFirstVisiblePosition() - 1, true);
                    break;
                }
                ret = true;
                break;
            default:
                break;
            }
        } else if (action == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Enter or DPAD_CENTER on release reports a click and then a selection for the
            // centered position, and always consumes the event.
            mChildViewOperator.onItemClick(getSelectedView(), mCenterViewIndex,
                    mChildViewOperator.getItemId(mCenterViewIndex));
            mChildViewOperator.onItemSelected(getSelectedView(), mCenterViewIndex,
                    mChildViewOperator.getItemId(mCenterViewIndex));
            return true;
        }
        return ret;
    }

    @Override
    public void setLoopMode(final boolean isLoopMode) {
        mIsLoopMode = isLoopMode;
    }

    @Override
    public int getCenterChildViewPosition() {
        // The leftmost child holds position mLeftViewIndex - 1 and positions drop by one per child
        // to the right, so this difference is the centered child's index in the view group.
        return mLeftViewIndex - 1 - getCenterVisiblePosition();
    }

    @Override
    public int getCenterVisiblePosition() {
        return mCenterViewIndex;
    }

    @Override
    public void setDataChanged(final boolean isDataChanged) {
        mIsDataChanged = isDataChanged;
    }

}
