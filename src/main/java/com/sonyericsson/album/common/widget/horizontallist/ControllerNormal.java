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
 * This class handles the layout for a HorizontalListView
 */
class ControllerNormal implements Controller {
    /**
     * Milliseconds for the snap to the centered item.
     */
    private static final int SNAP_DURATION = 500;

    private static final int INVALID_INDEX = -1;

    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    // A touch stops any running fling, and the tap controller is told whether one
                    // was interrupted.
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
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                    // Without the down event the fling direction cannot be known, so the fling is
                    // consumed and ignored.
                    if (e1 == null) {
                        return true;
                    }

                    mHorizontalListViewTapController.onFling();
                    // Velocity is negated because a leftward finger motion has negative velocity
                    // but must increase the scroll position. The fling is bounded by mMinX..mMaxX.
                    mScroller.fling(mNextX, 0, (int) -velocityX, 0,
                            mMinX, mMaxX, 0, 0);
                    if (Controller.SnapMode.CENTER.equals(mSnapMode)) {
                        // Rounds the fling end to a column boundary: up for a leftward fling, down
                        // otherwise. With column width 200 and final X 530, the offset is 130, so
                        // the result is 600 or 400.
                        int speedOffset = mScroller.getFinalX() % mColumnWidth;
                        if (e1.getX() > e2.getX()) {
                            mScroller.setFinalX(
                                    mScroller.getFinalX() - speedOffset + mColumnWidth);
                        } else {
                            mScroller.setFinalX(mScroller.getFinalX() - speedOffset);
                        }
                    }
                    mChildViewOperator.requestLayout();
                    return true;
                }

                /**
                 *
                 * @param e1 The motion event that moves from. May be null.
                 * @param e2 The motion event that moves to.
                 * @param distanceX The drag distance on width direction.
                 * @param distanceY The drag distance on height direction.
                 * @return true if the event is consumed, false otherwise
                 */
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    mHorizontalListViewTapController.onScroll();
                    if (mSnapController != null) {
                        mSnapController.onDrag(e1, e2, distanceX, distanceY);
                    }
                    // GestureDetector reports distanceX as previous minus current, so a leftward
                    // drag is positive and advances the position. The cast drops the fractional
                    // part on every event.
                    mNextX = (int) (mNextX + distanceX);
                    mChildViewOperator.requestLayout();
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return mHorizontalListViewTapController.onSingleTapConfirmed(e, mLeftViewIndex);
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    return mHorizontalListViewTapController.onDoubleTap(event, mLeftViewIndex);
                }

                @Override
                public void onShowPress(MotionEvent event) {
                    mHorizontalListViewTapController.onShowPress(event);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    mHorizontalListViewTapController.onSingleTapUp(event);
                    return super.onSingleTapUp(event);
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    mHorizontalListViewTapController.onLongPress(event, mLeftViewIndex);
                    super.onLongPress(event);
                }
            };

    private final Runnable mScrollFinishRunnable = new Runnable() {

        @Override
        public void run() {
            mChildViewOperator.requestLayout();
        }
    };
    /**
         * The queue of removed views. This is associated with onLayout() method to recycle the
         * removed items. The removed views should be positioned at the two sides of the list(left
         * nad right).
         *
         * When the downsteam retrieval view is called 'getView()', there should be positioned a
         * view at the two sides of the list(left or right), in this case this view is this removed
         * view. The newly-retrieved view is set as the view of this removed view, in order to avoid
         * to create all the views.
         */
    private final Queue<View> mRemovedViewQueue = new LinkedList<View>();

    private final Context mContext;
    private final ChildViewOperator mChildViewOperator;
    private final int mColumnWidth;
    private final SnapMode mSnapMode;
    private final float mFocusedImageRatio;
    private final TapController mHorizontalListViewTapController;

    /**
     * mLeftViewIndex is the item just left of the first child. mRightViewIndex is the next item to
     * add on the right.
     */
    private int mLeftViewIndex = -1;
    private int mRightViewIndex = 0;
    private int mCenterViewIndex = -1;

    private int mCurrentX;
    private int mNextX;
    /**
     * mMaxX stays Integer.MAX_VALUE until the last item has been added.
     */
    private int mMaxX;
    private int mMinX;
    private Scroller mScroller;
    private GestureDetector mGesture;
    private View mFocusedView;
    private OnScrollListener mOnScrollListener;

    /*
     * The left position of the first child view.
     */
    private int mDisplayOffset = 0;
    private boolean mIsDataChanged;
    private SnapController mSnapController;

    /*
     * true until the first child is laid out; init() sets it to true again.
     */
    private boolean mIsFirstDraw = true;
    private boolean mIsLoopMode;
    private boolean mIsLongClickEnabled;

    /**
     * Create ControllerNormal.
     * @param context The Context.
     * @param childViewOperator The {@link ChildViewOperator}.
     * @param columnWidth The column width. Note that this value must be greater than zero.
     * @param snapMode The SnapMode.
     * @param focusedImageRatio The focused image ratio. Note that this value must be grater than
     *            zero.
     * @param isLongClickable true if you want to enable long click.
     */
    public ControllerNormal(final Context context, final ChildViewOperator childViewOperator,
            final int columnWidth, final SnapMode snapMode, final float focusedImageRatio,
            final boolean isLongClickable) {
        if (context == null || childViewOperator == null) {
            throw new IllegalArgumentException(
                    "Context and ChildViewOperator not allowed to be null.");
        }
        // columnWidth is a divisor in onFling, so zero would throw ArithmeticException there.
        if (columnWidth <= 0) {
            throw new IllegalArgumentException("columnWidth not allowed to be zero and negative.");
        }
        mContext = context;
        mChildViewOperator = childViewOperator;
        mColumnWidth = columnWidth;
        mFocusedImageRatio = focusedImageRatio;
        mSnapMode = snapMode;
        mHorizontalListViewTapController = new TapController(childViewOperator, false);
        mIsLongClickEnabled = isLongClickable;
        // init() runs last because it reads mContext, mSnapMode and mIsLongClickEnabled.
        init();
    }

    @Override
    public View getSelectedView() {
        return mFocusedView;
    }

    @Override
    public void setSelection(int position) {
        setSelection(position, false);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Reuses the duration of the scroller's last scroll.
        setSelection(position, animate, mScroller.getDuration());
    }

    @Override
    public void setSelection(int position, boolean animate, int duration) {
        // Position maps to columnWidth * position. Position 3 with width 200 gives 600.
        int x = mColumnWidth * position;
        if (animate) {
            scrollTo(x, 0, duration);
        } else {
            mScroller.setFinalX(x);
            mNextX = x;
            mChildViewOperator.requestLayout();
        }
    }

    @Override
    public void layout() {
        // mCurrentX is saved before init() zeroes it, then restored as the target. The next move
        // then re-lays the list from 0 out to the old position.
        if (mIsDataChanged) {
            int oldCurrentX = mCurrentX;
            init();
            mChildViewOperator.removeAllViewsInLayout();
            mNextX = oldCurrentX;
            mIsDataChanged = false;
        }

        // Returns true while an animation is still running.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }

        // Outside loop mode the target is clamped, and the animation stops at the edge.
        if (!mIsLoopMode) {
            if (mNextX < mMinX) {
                mNextX = mMinX;
                mScroller.forceFinished(true);
            } else if (mNextX > mMaxX) {
                mNextX = mMaxX;
                mScroller.forceFinished(true);
            }
        }

        // dx is current minus next, so scrolling forward gives a negative dx and shifts children
        // left. With one item or none, nothing moves.
        int dx = mChildViewOperator.getItemCount() > 1 ? mCurrentX - mNextX : 0;
        moveToDistanceX(dx);

        mCurrentX = mNextX;
        if (!mScroller.isFinished()) {
            // Each layout pass advances the scroller and posts another pass until the animation
            // finishes.
            mChildViewOperator.post(mScrollFinishRunnable);
        } else {
            if (mSnapController != null) {
                mSnapController.onScrollFinish();
            }

            int currentX = 0;
            // After scrolling stops in loop mode, one full period (itemCount * columnWidth) is
            // removed or added, and the result is kept only if it is not negative. With 5 items of
            // width 200, 1200 becomes 200 and -300 becomes 700.
            if (mIsLoopMode) {
                if (mCurrentX > 0) {
                    currentX = mCurrentX - mChildViewOperator.getItemCount() * mColumnWidth;
                } else if (mCurrentX < 0) {
                    currentX = mCurrentX + mChildViewOperator.getItemCount() * mColumnWidth;
                }
                if (currentX >= 0) {
                    mCurrentX = currentX;
                    mNextX = mCurrentX;
                    mScroller.setFinalX(mCurrentX);
                }
            }
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(mLeftViewIndex + 1, mCenterViewIndex);
        }
    }

    /**
     * move child item to the specific distance on horizontal.
     * @param distanceX The distance to move view
     */
    private void moveToDistanceX(int distanceX) {
        int childViewContainerWidth = mChildViewOperator.getWidth();
        // A jump wider than the container would remove every child and refill from stale edges. So
        // the move is split into half-width steps, and each step only adds and removes views near
        // the edges. For example, with width 1000 and distanceX -2300 this runs layoutItems(0),
        // then four steps of -500, then -300.
        if (Math.abs(distanceX) > childViewContainerWidth) {
            // means have big gap, need to calculate pieces
            layoutItems(0);

            int piecesMoveDistanceX = childViewContainerWidth / 2;
            while (Math.abs(distanceX) > piecesMoveDistanceX) {
                if (distanceX < 0) {
                    layoutItems(-piecesMoveDistanceX);
                    distanceX += piecesMoveDistanceX;
                } else {
                    layoutItems(piecesMoveDistanceX);
                    distanceX -= piecesMoveDistanceX;
                }
            }

            layoutItems(distanceX);
        } else { // transfer once
            layoutItems(distanceX);
        }
    }

    /**
     * This function controls the removing of non visible items & adding of visible items in the
     * list, and repositioning them
     *
     * @param dx
     *            mCurrentX - mNextX OR 0, When dx = 0, dislocation didn't
     *            happening, (e.g.: first layout, dataChanged)
     */
    private void layoutItems(int dx) {
        // remove the non visible item
        removeNonVisibleItems(dx);
        // fill the empty space with item
        fillList(dx);
        // reset horizontal position for each view
        positionItems(dx);
    }

    @Override
    public void scrollTo(int x, int y) {
        // y is ignored, and the scroll uses the scroller's default duration.
        if (x == mCurrentX) {
            return;
        }
        mScroller.startScroll(mCurrentX, 0, x - mCurrentX, 0);
        mChildViewOperator.requestLayout();
    }

    @Override
    public void scrollTo(int x, int y, int duration) {
        if (x == mCurrentX) {
            return;
        }
        mScroller.startScroll(mCurrentX, 0, x - mCurrentX, 0, duration);
        mChildViewOperator.requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        boolean handled = mGesture.onTouchEvent(event);

        int action = event.getAction();
        switch (mSnapMode) {
        case CENTER:
            // In CENTER mode, a lift or cancel not consumed as a fling or tap animates to the
            // centered item.
            if (!handled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                setSelection(mCenterViewIndex, true, SNAP_DURATION);
            }
            break;

        case EDGE:
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // mSnapController is set exactly when the mode is EDGE, so it is non-null here.
                mSnapController.snap(mCurrentX);
            }
            break;

        default:
            break;
        }
        return handled;
    }

    @Override
    public void reset(final boolean isClear) {
        init();
        mChildViewOperator.removeAllViewsInLayout();
        // With isClear the list stays empty until something else requests layout.
        if (!isClear) {
            mChildViewOperator.requestLayout();
        }
    }

    /**
     * Reset all data of the class
     */
    private void init() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = Integer.MAX_VALUE;
        mMinX = 0;
        mIsDataChanged = false;
        mFocusedView = null;
        mIsFirstDraw = true;
        // A new Scroller drops any running animation. The snap controller below is rebuilt because
        // it holds this scroller.
        mScroller = new Scroller(mContext);
        mGesture = new GestureDetector(mContext, mGestureListener);
        mGesture.setIsLongpressEnabled(mIsLongClickEnabled);
        mRemovedViewQueue.clear();
        if (SnapMode.EDGE.equals(mSnapMode)) {
            mSnapController = new SnapController(mScroller, mChildViewOperator, false);
        } else {
            mSnapController = null;
        }
    }

    /**
     * Add a child view to this list
     *
     * @param childView
     *            The view to add
     * @param index
     *            The position index of this child in all visible views. 0 adds
     *            it to the left side, -1 adds it to the right side.
     */
    private void addAndMeasureChildView(final View childView, final int index) {
        if (childView == null) {
            throw new IllegalArgumentException("View not allowed to be null.");
        }
        ViewGroup.LayoutParams params = childView.getLayoutParams();
        // Children without params fill the list, and measureChild then caps them at one column and
        // the list height.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Index 0 prepends and -1 appends.
        mChildViewOperator.addViewInLayout(childView, index, params, true);
        measureChild(childView);
    }

    /**
     * Measures a child view according to the follow rules:
     *
     * <ul>
     *     <li>Its width is at most {@link #mColumnWidth}.</li>
     *     <li>Its height is at most the height of the list.
     * </ul>
     *
     * @param childView The child view to measure.
     */
    private void measureChild(final View childView) {
        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(mColumnWidth, View.MeasureSpec.AT_MOST);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                mChildViewOperator.getHeight(), View.MeasureSpec.AT_MOST);
        childView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Remove all the non visible items, both the left and right side
     *
     * @param dx
     *            The distance horizontally. when {@code dx = 0}, dislocation
     *            didn't happening, (e.g.: first layout, dataChanged), at this
     *            moment, try to get the left positon of the first item, and the
     *            right position of the last item
     */
    private void removeNonVisibleItems(final int dx) {
        // remove item not showing on the screen on the left side of the list
        removeNonVisibleItemsLeft(dx);
        // remove item not showing on the screen on the right side of the list
        removeNonVisibleItemsRight(dx);
    }

    /**
     * Remove non visible items on the left of screen.
     *
     * @param dx
     *            The distance horizontally.
     */
    private void removeNonVisibleItemsLeft(final int dx) {
        View firstChild = mChildViewOperator.getChildViewAt(0);
        // A child whose right edge, after dx, is at or left of 0 is fully hidden. Its width moves
        // into mDisplayOffset so the remaining children keep their positions.
        while (firstChild != null && (
                firstChild.getRight() + dx <= 0)) {
            // the child is over the left of list.
            mDisplayOffset += firstChild.getMeasuredWidth();
            putViewToRecycleQueue(firstChild);
            mChildViewOperator.removeViewInLayout(firstChild);
            mLeftViewIndex++;
            // In loop mode, when the item just left of the first child becomes the last item, the
            // first child is item 0. Resetting to -1 keeps getFirstVisiblePosition at 0.
            if (mIsLoopMode && mLeftViewIndex == mChildViewOperator.getItemCount() - 1) {
                mLeftViewIndex = INVALID_INDEX;
            }
            // try more!
            firstChild = mChildViewOperator.getChildViewAt(0);
        }
    }

    /**
     * Remove non visible items on the right of screen.
     *
     * @param dx
     *            The distance horizontally.
     */
    private void removeNonVisibleItemsRight(final int dx) {
        View lastChild = mChildViewOperator.getChildViewAt(mChildViewOperator.getChildViewCount()
                - 1);
        while (lastChild != null && (
                lastChild.getLeft()
                + dx >= mChildViewOperator.getWidth())) {
            // the child is over the right of list.
            putViewToRecycleQueue(lastChild);
            mChildViewOperator.removeViewInLayout(lastChild);
            mRightViewIndex--;
            // In loop mode, the next item to add on the right wraps from -1 to the last item.
            if (mIsLoopMode && mRightViewIndex == INVALID_INDEX) {
                mRightViewIndex = mChildViewOperator.getItemCount() - 1;
            }
            // try more!
            lastChild = mChildViewOperator.getChildViewAt(
                    mChildViewOperator.getChildViewCount() - 1);
        }
    }

    /**
     * Fill the empty space with item, both at the left and right side
     *
     * @param dx
     *            The distance horizontally.
     */
    private void fillList(final int dx) {
        int leftEdge = 0;
        int rightEdge = 0;
        if (mChildViewOperator.getChildViewCount() > 0) {
            leftEdge = mChildViewOperator.getChildViewAt(0).getLeft();
            rightEdge = mChildViewOperator.getChildViewAt(mChildViewOperator.getChildViewCount() - 1)
                    .getRight();
        }
        // fill the empty space on the left side of the list
        fillListLeft(leftEdge, dx);

        // fill the empty space on the right side of the list
        fillListRight(rightEdge, dx);
    }

    /**
     * Get child view for left side.
     *
     * @param leftEdge
     *            The edge of list to start draw the child view, related with
     *            dislocation.
     * @param dx
     *            The distance horizontally.
     */
    private void fillListLeft(int leftEdge, final int dx) {
        while (leftEdge + dx > 0) {
            // In loop mode with more than one item, index -1 wraps to the last item. Otherwise a
            // negative index means the start of the data was reached.
            if (mIsLoopMode && (mLeftViewIndex == INVALID_INDEX)
                    && mChildViewOperator.getItemCount() > 1) {
                mLeftViewIndex += mChildViewOperator.getItemCount();
            } else if (mLeftViewIndex < 0) {
                // if is finish index
                return;
            }
            // A recycled view is offered for reuse. It is null when the queue is empty.
            View newChild = mChildViewOperator.getView(mLeftViewIndex, getViewFromRecycleQueue());
            if (newChild == null) {
                break;
            }
            addAndMeasureChildView(newChild, 0);
            leftEdge -= newChild.getMeasuredWidth();
            mLeftViewIndex--;
            mDisplayOffset -= newChild.getMeasuredWidth();
        }
    }

    /**
     * Get child view for right side.
     *
     * @param rightEdge
     *            The edge of list to start draw the child view, related with
     *            dislocation.
     * @param dx
     *            The distance horizontally.
     */
    private void fillListRight(int rightEdge, final int dx) {
        while (rightEdge + dx < mChildViewOperator.getWidth()) {
            if (mIsLoopMode && (mRightViewIndex == mChildViewOperator.getItemCount())
                    && mChildViewOperator.getItemCount() > 1) {
                mRightViewIndex -= mChildViewOperator.getItemCount();
            } else if (mRightViewIndex >=
                    mChildViewOperator.getItemCount()) {
                return;
            }
            View newChild = mChildViewOperator.getView(mRightViewIndex, getViewFromRecycleQueue());
            if (newChild == null) {
                break;
            }
            addAndMeasureChildView(newChild, -1);
            int childWidth = newChild.getMeasuredWidth();
            rightEdge += childWidth;
            if (mRightViewIndex == 0) {
                mMinX = 0;
                // The first layout offsets item 0 so its enlarged copy is centered. Width 1080,
                // child 200 and ratio 1.5 give (1080 - 300) / 2 = 390. In EDGE mode the offset is
                // 0.
                if (mIsFirstDraw) {
                    mDisplayOffset = getDisplayOffset(childWidth);
                    mIsFirstDraw = false;
                }
                // A single item leaves no scroll range.
                if (mChildViewOperator.getItemCount() == 1) {
                    mMaxX = mMinX;
                }
            } else if (mRightViewIndex ==
                    mChildViewOperator.getItemCount() - 1) {
                // The scroll range ends where the last item starts, taking its width as the width
                // of every item. Ten items of width 200 give 1800.
                mMaxX = childWidth * mRightViewIndex;
            }
            mRightViewIndex++;
        }
    }

    /**
     * Reset the poisition of child view with the new center position
     *
     * @param dx
     *            The distance horizontally.
     */
    private void positionItems(final int dx) {
        if (mChildViewOperator.getChildViewCount() > 0) {
            // X coordinate of the next child view will start
            int left = mDisplayOffset += dx;
            int listCenter = (int) (mChildViewOperator.getWidth() / 2F);
            mFocusedView = null;

            for (int i = 0; i < mChildViewOperator.getChildViewCount(); ++i) {
                View child = mChildViewOperator.getChildViewAt(i);
                if (child.isLayoutRequested()) {
                    measureChild(child);
                }
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                // Unfocused children are moved down by half the extra height the focused child
                // gets, so all share one vertical center. Height 200 and ratio 1.5 give top 50,
                // and the focused child is 300 tall at top 0.
                float focuseHeight =
                        (childHeight * mFocusedImageRatio - childHeight) / 2F;
                int top = (int) focuseHeight;
                // Both bounds are inclusive, so on a shared edge the later child becomes the
                // focused one.
                if (listCenter >= left && listCenter <= left + childWidth) {
                    childWidth *= mFocusedImageRatio;
                    childHeight *= mFocusedImageRatio;
                    top = 0;
                    mFocusedView = child;
                    mCenterViewIndex = mLeftViewIndex + 1 + i;
                }
                child.layout(left, top, left + childWidth, childHeight + top);
                // Advancing by the scaled width pushes children after the focused one to the
                // right.
                left += childWidth;
            }
        }
    }

    private void putViewToRecycleQueue(final View viewToRecycle) {
        mRemovedViewQueue.offer(viewToRecycle);
    }

    @Nullable
    private View getViewFromRecycleQueue() {
        return mRemovedViewQueue.poll();
    }

    private int getDisplayOffset(final int childWidth) {
        if (mSnapController != null) {
            return 0;
        }
        return (int) ((mChildViewOperator.getWidth() - childWidth * mFocusedImageRatio) / 2F);
    }

    @Override
    public void setOnScrollListener(final OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    @Override
    public int getFirstVisiblePosition() {
        return mLeftViewIndex + 1;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switch (mSnapMode) {
                case CENTER:
                    // DPAD keys step one item from the centered item in CENTER mode, otherwise
                    // from the first visible item.
                    setSelection(getCenterVisiblePosition() - 1, true);
                    break;
                default:
                    setSelection(getFirstVisiblePosition() - 1, true);
                    break;
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (mSnapMode) {
                case CENTER:
                    setSelection(getCenterVisiblePosition() + 1, true);
                    break;
                default:
                    setSelection(getFirstVisiblePosition() + 1, true);
                    break;
                }
                handled = true;
                break;
            default:
                break;
            }
        } else if ((action == KeyEvent.ACTION_UP)
                && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                || (keyCode == KeyEvent.KEYCODE_ENTER))) {
            // Releasing center or enter reports both a click and a selection for the centered
            // item.
            mChildViewOperator.onItemClick(getSelectedView(),
                    mCenterViewIndex, mChildViewOperator.getItemId(mCenterViewIndex));
            mChildViewOperator.onItemSelected(getSelectedView(),
                    mCenterViewIndex, mChildViewOperator.getItemId(mCenterViewIndex));
            handled = true;
        }
        return handled;
    }

    @Override
    public void setLoopMode(boolean isLoopMode) {
        mIsLoopMode = isLoopMode;
    }

    @Override
    public int getCenterChildViewPosition() {
        // Index of the centered item among the child views.
        return getCenterVisiblePosition() - getFirstVisiblePosition();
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
