/*
 * Drives a horizontally scrolling row of fixed-width columns whose child views come from, and are
 * added to, a ChildViewOperator. Touch events go to a GestureDetector whose listener either moves
 * mNextX directly or starts a Scroller fling, then asks for a layout. layout() reads the scroller,
 * clamps the target, drops children that left the screen into a recycle queue and fills gaps from
 * it. It then places the children, enlarging the one under the horizontal centre. While the
 * scroller runs, layout() posts a runnable that requests another layout; loop mode wraps item
 * indexes around the item count, and an optional SnapController adjusts the final position.
 */
package com.sonyericsson.album.video.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The Horizontal list controller.
 *
 */
class HorizontalListControllerNormal implements HorizontalListController {

    private final Context mContext;
    /**
     * Decides whether init() creates a SnapController.
     */
    private final boolean mIsSnap;
    /**
     * Width of one item in pixels: the unit for converting a position to a scroll x, and the
     * maximum width a child is measured to. The constructor rejects zero and negative values.
     */
    private final int mColumnWidth;

    /**
     * Bounds for mNextX outside loop mode; mMaxX stays Integer.MAX_VALUE until the last item has
     * been added on the right.
     */
    private int mMinX;
    private int mMaxX;

    /**
     * Adapter index of the next item to add on the right, one past the rightmost child.
     */
    private int mRightViewIndex;

    /**
     * Left x of the first child; the other children are laid out rightwards from it.
     */
    private int mDisplayOffset;

    private Scroller mScroller;
    /**
     * mCurrentX is the scroll position of the last layout and mNextX the requested one; their
     * difference is how far the children move in the next layout.
     */
    private int mCurrentX;
    private int mNextX;

    private View mFocusedView;
    private final float mFocusedImageRatio;
    private boolean mIsDataChanged;

    private SnapController mSnapController;
    private GestureDetector mGesture;

    /**
     * FIFO of views removed from either edge, handed back to getView() as the view to reuse.
     */
    private final Queue<View> mRemovedViewQueue = new LinkedList<View>();

    private OnScrollListener mOnScrollListener;
    /**
     * Index of the item just left of the first child, so the first visible item is this plus one
     * and -1 means item 0 is first.
     */
    private int mLeftViewIndex;
    private int mCenterViewIndex;

    private final ChildViewOperator mChildViewOperator;

    private final HorizontalListViewTapController mHorizontalListViewTapController;
    private boolean mIsLoopMode;

    private static final int INVALID_INDEX = -1;
    /**
     * Lets fillListRight() compute the centring offset only once after each init().
     */
    private boolean mIsFirstDraw;

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Touching during a fling stops it, and the tap controller is told whether a running
            // scroll was interrupted by this touch.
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
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mHorizontalListViewTapController.onFling();
            // Velocity is negated because a finger moving right must lower the scroll x; the fling
            // is bounded by mMinX and mMaxX and has no vertical range.
            mScroller.fling(mNextX, 0, (int) -velocityX, 0, mMinX, mMaxX, 0, 0);
            mChildViewOperator.requestLayout();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mHorizontalListViewTapController.onScroll();
            if (mSnapController != null) {
                mSnapController.onDrag(e1, e2, distanceX, distanceY);
            }
            // distanceX is positive when the finger moves left, e.g. 300 to 280 gives 20, so
            // mNextX goes from 100 to 120 and the children shift 20 pixels left.
            mNextX = (int) (mNextX + distanceX);
            mChildViewOperator.requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return mHorizontalListViewTapController.onSingleTapConfirmed(e, mLeftViewIndex);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return mHorizontalListViewTapController.onDoubleTap(e, mLeftViewIndex);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            mHorizontalListViewTapController.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mHorizontalListViewTapController.onSingleTapUp(e);
            return super.onSingleTapUp(e);
        }

    };

    /**
     * Posted by layout() while the scroller is still running, so each frame requests the next
     * layout until the animation ends.
     */
    private final Runnable mScrollFinishRunnable = new Runnable() {
        @Override
        public void run() {
            mChildViewOperator.requestLayout();
        }
    };

    public HorizontalListControllerNormal(final Context context, final ChildViewOperator operator,
            final int columnWidth, final boolean isSnap, final float focusedImageRatio) {
        // Both are used unconditionally from init() onward, and a zero width would make every
        // position map to x 0.
        if (context == null || operator == null) {
            throw new IllegalArgumentException(
                    "Context and ChildViewOperator not allowed to be null.");
        }
        if (columnWidth <= 0) {
            throw new IllegalArgumentException(
                    "columnWidth not allowed to be zero and negative.");
        }
        mLeftViewIndex = INVALID_INDEX;
        mCenterViewIndex = INVALID_INDEX;
        mContext = context;
        mChildViewOperator = operator;
        mColumnWidth = columnWidth;
        mFocusedImageRatio = focusedImageRatio;
        mIsSnap = isSnap;
        mIsFirstDraw = true;

        mHorizontalListViewTapController = new HorizontalListViewTapController(operator, false);
        init();
    }

    @Override
    public View getSelectedView() {
        return mFocusedView;
    }

    @Override
    public void setSelection(final int position) {
        setSelection(position, false);
    }

    @Override
    public void setSelection(final int position, final boolean animate) {
        // Reuses the duration of the scroller's most recent scroll.
        setSelection(position, animate, mScroller.getDuration());
    }

    @Override
    public void setSelection(final int position, final boolean animate, final int duration) {
        // Example: position 3 with 200-pixel columns gives destX 600; without animation both the
        // scroller's end and mNextX jump there at once.
        int destX = position * mColumnWidth;
        if (animate) {
            scrollTo(destX, 0, duration);
        } else {
            mScroller.setFinalX(destX);
            mNextX = destX;
            mChildViewOperator.requestLayout();
        }
    }

    @Override
    public void layout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        // Rebuilds all state and children but carries the old scroll position into mNextX, so the
        // refill starts where the list was.
        if (mIsDataChanged) {
            int oldCurrentX = mCurrentX;
            init();
            mChildViewOperator.removeAllViewsInLayout();
            mNextX = oldCurrentX;
            mIsDataChanged = false;
        }

        // computeScrollOffset() advances the animation and returns true while it is still running.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }

        // In loop mode the position is left unbounded and wrapped later instead.
        if (!mIsLoopMode) {
            if (mNextX < mMinX) {
                mNextX = mMinX;
                mScroller.forceFinished(true);
            } else if (mNextX > mMaxX) {
                mNextX = mMaxX;
                mScroller.forceFinished(true);
            }
        }

        int dx = 0;
        // With one item or none, dx stays 0 so the children never shift.
        if (mChildViewOperator.getItemCount() > 1) {
            // Example: mCurrentX 100 and mNextX 130 give dx -30, moving every child 30 pixels
            // left.
            dx = mCurrentX - mNextX;
        }
        // Removal must run first so the views it frees can be reused by the fill; positioning runs
        // last because it applies dx to mDisplayOffset.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        mCurrentX = mNextX;

        if (!mScroller.isFinished()) {
            mChildViewOperator.post(mScrollFinishRunnable);
        } else {
            if (mSnapController != null) {
                mSnapController.onScrollFinish();
            }
            // Example with 5 items of 200 pixels: mCurrentX 1100 becomes 100 and -300 becomes 700,
            // while 300 would give -700 and is left unchanged.
            if (mIsLoopMode) {
                int newOffsetX = 0;
                if (mCurrentX > 0) {
                    newOffsetX = mCurrentX - (mChildViewOperator.getItemCount() * mColumnWidth);
                } else if (mCurrentX < 0) {
                    newOffsetX = mCurrentX + (mChildViewOperator.getItemCount() * mColumnWidth);
                }

                if (newOffsetX >= 0) {
                    mCurrentX = newOffsetX;
                    mNextX = mCurrentX;
                    mScroller.setFinalX(mCurrentX);
                }
            }
        }
        if (mOnScrollListener != null) {
            // Reports the first visible position and the index of the focused centre item.
            mOnScrollListener.onScroll(mLeftViewIndex + 1, mCenterViewIndex);
        }
    }

    @Override
    public void scrollTo(final int x, final int y) {
        // Animates from the current position with the scroller's default duration; y is ignored.
        mScroller.startScroll(mCurrentX, 0, x - mCurrentX, 0);
        mChildViewOperator.requestLayout();
    }

    @Override
    public void scrollTo(final int x, final int y, final int duration) {
        mScroller.startScroll(mCurrentX, 0, x - mCurrentX, 0, duration);
        mChildViewOperator.requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        boolean ret = mGesture.onTouchEvent(ev);
        if (mSnapController != null) {
            int action = ev.getAction();
            // On release or cancel, the snap controller is handed the current position to settle
            // from.
            if ((action == MotionEvent.ACTION_UP) || action == MotionEvent.ACTION_CANCEL) {
                mSnapController.snap(mCurrentX);
            }
        }
        return ret;
    }

    @Override
    public void reset() {
        // Drops every child and starts from scroll position 0.
        init();
        mChildViewOperator.removeAllViewsInLayout();
        mChildViewOperator.requestLayout();
    }

    /**
     * Resets scroll state and indexes and creates a new Scroller and GestureDetector on each call;
     * the SnapController must be created afterwards because it is bound to the new scroller.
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
        mScroller = new Scroller(mContext);
        mGesture = new GestureDetector(mContext, mGestureListener);
        mGesture.setIsLongpressEnabled(false);
        mRemovedViewQueue.clear();
        if (mIsSnap) {
            mSnapController = new SnapController(mScroller, mChildViewOperator, false);
        } else {
            mSnapController = null;
        }
    }

    private void addAndMeasureChildView(final View view, final int pos) {
        if (view == null) {
            throw new IllegalArgumentException("View not allowed to be null.");
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Children without layout params get MATCH_PARENT for both dimensions.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        mChildViewOperator.addViewInLayout(view, pos, params, true);
        measureChild(view);
    }

    private void measureChild(final View view) {
        // AT_MOST keeps each child within one column and the container's height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mColumnWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mChildViewOperator.getHeight(),
                View.MeasureSpec.AT_MOST);
        view.measure(widthSpec, heightSpec);

    }

    private void removeNonVisibleItems(final int dx) {
        removeNonVisibleItemsLeft(dx);
        removeNonVisibleItemsRight(dx);
    }

    private void removeNonVisibleItemsLeft(final int dx) {
        View child = mChildViewOperator.getChildViewAt(0);
        // Removes children whose right edge would be at or left of 0 after the shift, adding each
        // width to mDisplayOffset so the remaining children keep their place.
        while (child != null && child.getRight() + dx <= 0) {
            mDisplayOffset += child.getMeasuredWidth();
            putViewToRecycleQueue(child);
            mChildViewOperator.removeViewInLayout(child);
            mLeftViewIndex++;
            // In loop mode, removing the last item from the left means item 0 is now first, so the
            // index wraps back to -1.
            if (mIsLoopMode && (mLeftViewIndex == mChildViewOperator.getItemCount() - 1)) {
                mLeftViewIndex = -1;
            }
            child = mChildViewOperator.getChildViewAt(0);
        }
    }

    private void removeNonVisibleItemsRight(final int dx) {
        View child = mChildViewOperator.getChildViewAt(mChildViewOperator.getChildViewCount() - 1);
        // Removes children whose left edge would be at or past the container's right edge; in loop
        // mode the index wraps from -1 to the last item.
        while (child != null && child.getLeft() + dx >= mChildViewOperator.getWidth()) {
            putViewToRecycleQueue(child);
            mChildViewOperator.removeViewInLayout(child);
            mRightViewIndex--;
            if (mIsLoopMode && mRightViewIndex == -1) {
                mRightViewIndex = mChildViewOperator.getItemCount() - 1;
            }
            child = mChildViewOperator.getChildViewAt(mChildViewOperator.getChildViewCount() - 1);
        }
    }

    private void fillList(final int dx) {
        int edge = 0;
        int rightEdge = 0;
        // With no children both edges are 0, so the left fill adds nothing unless dx is positive
        // and the right fill starts from x 0.
        if (mChildViewOperator.getChildViewCount() > 0) {
            View child = mChildViewOperator.getChildViewAt(0);
            edge = child.getLeft();
            child = mChildViewOperator
                    .getChildViewAt(mChildViewOperator.getChildViewCount() - 1);
            rightEdge = child.getRight();
        }
        fillListLeft(edge, dx);
        fillListRight(rightEdge, dx);
    }

    private void fillListLeft(final int leftEdge, final int dx) {
        int edge = leftEdge;
        while (edge + dx > 0) {
            // In loop mode with more than one item, stepping left of item 0 wraps to the last
            // item; otherwise the fill stops at item 0.
            if (mIsLoopMode && (mLeftViewIndex == INVALID_INDEX)
                    && mChildViewOperator.getItemCount() > 1) {
                mLeftViewIndex += mChildViewOperator.getItemCount();
            } else if (mLeftViewIndex < 0) {
                return;
            }
            View child = mChildViewOperator.getView(mLeftViewIndex, getViewFromRecycleQueue());
            // A null view from getView() ends the fill on this side.
            if (child == null) {
                break;
            }
            addAndMeasureChildView(child, 0);
            edge -= child.getMeasuredWidth();
            mLeftViewIndex--;
            mDisplayOffset -= child.getMeasuredWidth();
        }
    }

    private void fillListRight(final int rightEdge, final int dx) {
        int edge = rightEdge;
        while (edge + dx < mChildViewOperator.getWidth()) {
            // In loop mode with more than one item, stepping past the last item wraps to item 0;
            // otherwise the fill stops at the end.
            if (mIsLoopMode && mRightViewIndex == mChildViewOperator.getItemCount()
                    && mChildViewOperator.getItemCount() > 1) {
                mRightViewIndex -= mChildViewOperator.getItemCount();
            } else if (mRightViewIndex >= mChildViewOperator.getItemCount()) {
                return;
            }

            View child = mChildViewOperator.getView(mRightViewIndex, getViewFromRecycleQueue());
            if (child == null) {
                break;
            }
            addAndMeasureChildView(child, -1);
            int childWidth = child.getMeasuredWidth();
            edge += childWidth;
            // Adding item 0 fixes mMinX and, on the first draw, the centring offset; a single item
            // also pins mMaxX to mMinX.
            if (mRightViewIndex == 0) {
                mMinX = 0;
                if (mIsFirstDraw) {
                    mDisplayOffset = getDisplayOffset(childWidth);
                    mIsFirstDraw = false;
                }

                if (mChildViewOperator.getItemCount() == 1) {
                    mMaxX = mMinX;
                }
            } else if (mRightViewIndex == mChildViewOperator.getItemCount() - 1) {
                // Example: 10 items of 200 pixels give mMaxX 1800, the position at which the last
                // item sits where item 0 sits at x 0.
                mMaxX = mRightViewIndex * childWidth;
            }
            mRightViewIndex++;
        }
    }

    private void positionItems(final int dx) {
        if (mChildViewOperator.getChildViewCount() > 0) {
            // Applies this layout's shift to the first child's left edge before the children are
            // laid out from it.
            mDisplayOffset += dx;
            int left = mDisplayOffset;
            int selectorLeft = (int) (mChildViewOperator.getWidth() / 2.0f);
            mFocusedView = null;
            for (int i = 0; i < mChildViewOperator.getChildViewCount(); i++) {
                View child = mChildViewOperator.getChildViewAt(i);
                if (child.isLayoutRequested()) {
                    measureChild(child);
                }
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Unfocused children sit lower by half the extra height of a focused one, e.g.
                // height 100 with ratio 1.2 gives top 10, level with a focused child spanning 0 to
                // 120.
                int childTop = (int) ((childHeight * mFocusedImageRatio - childHeight) / 2.0f);
                // The child spanning the container's centre is enlarged by the ratio, and its
                // wider width pushes the following children right; if no child spans the centre,
                // mFocusedView stays null and mCenterViewIndex keeps its old value.
                if (selectorLeft >= left && selectorLeft <= (left + childWidth)) {
                    childWidth = (int) (childWidth * mFocusedImageRatio);
                    childHeight = (int) (childHeight * mFocusedImageRatio);
                    childTop = 0;
                    mFocusedView = child;
                    mCenterViewIndex = mLeftViewIndex + 1 + i;
                }

                child.layout(left, childTop, left + childWidth, childTop
                        + childHeight);
                left += childWidth;
            }
        }
    }

    private void putViewToRecycleQueue(final View view) {
        mRemovedViewQueue.offer(view);
    }

    private View getViewFromRecycleQueue() {
        return mRemovedViewQueue.poll();
    }

    /**
     * Calculates the display offset to centre the first item. If snap is enabled the offset
     * is zero.
     */
    private int getDisplayOffset(final int childWidth) {
        // Example: container 1080, child 300 and ratio 1.2 give (1080 - 360) / 2 = 360, centring
        // the enlarged first item.
        return mSnapController != null ? 0 : (int) ((mChildViewOperator.getWidth()
                - childWidth * mFocusedImageRatio) / 2.0f);
    }

    @Override
    public void setOnScrollListener(final OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public int getFirstVisiblePosition() {
        return mLeftViewIndex + 1;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        int action = event.getAction();
        int code = event.getKeyCode();
        boolean ret = false;
        // Left and right keys animate the selection one position either side of the first visible
        // item; Enter, on release, reports a click and a selection for the centre item.
        if (action == KeyEvent.ACTION_DOWN) {
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    setSelection(getFirstVisiblePosition() + 1, true);
                    ret = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    setSelection(getFirstVisiblePosition() - 1, true);
                    ret = true;
                    break;

                default:
                    break;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            switch (code) {
                case KeyEvent.KEYCODE_ENTER:
                    mChildViewOperator.onItemClick(getSelectedView(), mCenterViewIndex,
                            mChildViewOperator.getItemId(mCenterViewIndex));
                    mChildViewOperator.onItemSelected(getSelectedView(), mCenterViewIndex,
                            mChildViewOperator.getItemId(mCenterViewIndex));
                    ret = true;
                    break;
                default:
                    break;
            }

        }
        return ret;
    }

    @Override
    public void setLoopMode(final boolean loopMode) {
        // Read during layout and fill, so it takes effect on the next layout.
        mIsLoopMode = loopMode;
    }
}
