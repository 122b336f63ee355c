/*
 * Lays out a horizontally scrolling list whose adapter order runs right to left: position 0 sits
 * at the right, higher positions extend leftward, and the child covering the screen center is
 * enlarged by mFocusedImageRatio. Gestures, key presses and selection calls only change the target
 * scroll X (mNextX) or start the Scroller, then request a layout. layout() does the real work: it
 * compares mNextX with mCurrentX, moves children that left the screen into a recycle queue, fills
 * gaps from the adapter, and positions what remains. ChildViewOperator is the only channel to the
 * host view group and adapter. While the Scroller runs, layout() posts another layout request, so
 * each animation frame is one layout pass.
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
 * Class to handle HorizontalListView Mirrored gestures manipulations in pure code.
 */
class HorizontalListControllerMirrored implements HorizontalListController {

    /**
     * Means there is no next item on the right side; mRightViewIndex starts here because nothing
     * lies to the right of position 0.
     */
    private static final int INVALID_INDEX = -1;

    private final ChildViewOperator mChildViewOperator;
    private final Context mContext;
    /**
     * Width in pixels of each column; it caps child measurement and turns a position into a scroll
     * X, where position p maps to -p * mColumnWidth.
     */
    private final int mColumnWidth;
    private final boolean mIsSnap;
    /**
     * Rebuilt by init() together with mScroller because it drives that Scroller; null when
     * snapping is off.
     */
    private SnapController mSnapController;
    private final HorizontalListViewTapController mHorizontalListViewTapController;
    /**
     * Scale applied to the width and height of the centered child; the other children are shifted
     * down so they stay vertically centered against that larger height.
     */
    private final float mFocusedImageRatio;

    /**
     * init() does not touch this, so it survives reset() and data changes; only setLoopMode
     * changes it.
     */
    private boolean mIsLoopMode;

    private boolean mIsDataChanged;

    // mLeft/RightViewIndex : the left/right end adapter view's index.
    //      Note: This left and right is the left and right side in UI display,
    //      not the original index concept a list.
    private int mLeftViewIndex;
    /**
     * Adapter index of the next item to add at the right edge, so the rightmost child has index
     * mRightViewIndex + 1.
     */
    private int mRightViewIndex;
    /**
     * Adapter index of the child that covered the screen center in the last positionItems pass; it
     * is passed to the item click and select callbacks.
     */
    private int mCenterViewIndex;
    // mDisplayOffset : the left end adapter view's left
    private int mDisplayOffset;
    // mCurrentX : current x position compare to view that's focused
    private int mCurrentX;
    // mNextX : next x position compare to centered view
    private int mNextX;
    /**
     * Scroll bounds: mMaxX is 0, which is position 0. mMinX stays Integer.MIN_VALUE, so there is
     * no lower clamp, until the last adapter item has been laid out once.
     */
    private int mMaxX;
    private int mMinX;

    private Scroller mScroller;
    private GestureDetector mGesture;
    private HorizontalListController.OnScrollListener mOnScrollListener;
    /**
     * Views removed from either edge wait here and go back to the adapter as convertView when the
     * list is filled again.
     */
    private final Queue<View> mRemovedViewQueue = new LinkedList<>();
    private View mFocusedView;

    /**
     * True until item 0 is first placed; that first placement sets mDisplayOffset from
     * getDisplayOffset instead of shifting it by a child width.
     */
    private boolean mIsFirstDraw = true;

    public HorizontalListControllerMirrored(Context context, ChildViewOperator operator, int columnWidth, boolean isSnap, float focusedImageRatio) {
        if (context == null || operator == null) {
            throw new IllegalArgumentException("Context and ChildViewOperator not allowed to be null.");
        }
        if (columnWidth <= 0) {
            throw new IllegalArgumentException("columnWidth not allowed to be zero and negative.");
        }

        // init() sets mRightViewIndex again, but mCenterViewIndex is set only here and in
        // positionItems, so it reads -1 until a child covers the screen center.
        mCenterViewIndex = -1;
        mRightViewIndex = -1;
        mContext = context;
        mChildViewOperator = operator;
        mColumnWidth = columnWidth;
        mFocusedImageRatio = focusedImageRatio;
        mIsSnap = isSnap;
        mHorizontalListViewTapController = new HorizontalListViewTapController(operator, true);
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
        // Reuses the duration of the Scroller's most recent scroll.
        setSelection(position, animate, mScroller.getDuration());
    }

    @Override
    public void setSelection(int position, boolean animate, int duration) {
        // Positions grow to the left, so scroll X falls as the position rises; with a column width
        // of 200, position 3 gives -600.
        int destX = (-mColumnWidth * position);
        if (animate) {
            scrollTo(destX, 0, duration);
        } else {
            // Without animation the target goes straight into mNextX and the next layout pass
            // jumps there in one step; setFinalX moves the Scroller's end point to match.
            mScroller.setFinalX(destX);
            mNextX = destX;
            mChildViewOperator.requestLayout();
        }
    }

    @Override
    public void layout(boolean changed, int l, int t, int r, int b) {
        // A data change rebuilds the list but keeps the scroll position: init() zeroes mCurrentX,
        // and putting the old value into mNextX makes the first rebuild pass shift the new
        // children by the old offset.
        if (mIsDataChanged) {
            int oldCurrentX = mCurrentX;
            init();
            mChildViewOperator.removeAllViewsInLayout();
            mNextX = oldCurrentX;
            mIsDataChanged = false;
        }

        // While an animation runs, its current X is the target for this pass.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }

        // Outside loop mode the target is clamped to the known bounds, and any running fling or
        // scroll stops at the edge.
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
        // dx = the difference value of before and after slide view
        if (mChildViewOperator.getItemCount() > 1) {
            // Positive dx moves the children right and brings higher positions in from the left;
            // scrolling from 0 to -200 gives dx 200.
            dx = mCurrentX - mNextX;
        }

        // Order matters: removal first frees views into the recycle queue for fillList. Both steps
        // read the children's old bounds plus dx, so positionItems runs last and applies dx to
        // mDisplayOffset.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);

        mCurrentX = mNextX;

        // Each layout pass draws one animation frame, so while the Scroller is running the posted
        // runnable asks for the next pass.
        if (!mScroller.isFinished()) {
            mChildViewOperator.post(mScrollFinishRunnable);
        } else {
            if (mSnapController != null) {
                mSnapController.onScrollFinish();
            }
            // When scrolling ends in loop mode, scroll X is shifted by one full list width so it
            // stays near zero. The children do not move because mCurrentX, mNextX and the Scroller
            // change together. With 5 items of 100 px, -520 becomes -20 and 50 becomes -450.
            if (mIsLoopMode) {
                int listWidthOffset = 0;

                if (mCurrentX > 0) {
                    listWidthOffset = mCurrentX - (mChildViewOperator.getItemCount() * mColumnWidth);
                } else if (mCurrentX < 0) {
                    listWidthOffset = mCurrentX + (mChildViewOperator.getItemCount() * mColumnWidth);
                }

                // A result still above zero is left alone; for example, -300 would give +200.
                if (listWidthOffset > 0) {
                    // Do not loop it if this offset is not normalized
                } else {
                    mCurrentX = listWidthOffset;
                    mNextX = mCurrentX;
                    mScroller.setFinalX(mCurrentX);
                }
            }
        }

        // The first value is the adapter index of the rightmost child, which is the first visible
        // item in this mirrored order.
        if (null != mOnScrollListener) {
            mOnScrollListener.onScroll(mRightViewIndex + 1, mCenterViewIndex);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Starts from the current scroll X with the Scroller's default duration; y is not used.
        // The requested layout then follows the Scroller frame by frame.
        mScroller.startScroll(mCurrentX, 0 /* ignored for start */, x - mCurrentX, 0 /* ignored */);
        mChildViewOperator.requestLayout();
    }

    @Override
    public void scrollTo(int x, int y, int duration) {
        mScroller.startScroll(mCurrentX, 0 /* ignored for start */, x - mCurrentX, 0 /* ignored */, duration);
        mChildViewOperator.requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees the event first, so any fling it starts already exists before
        // the snap below.
        boolean ret = mGesture.onTouchEvent(ev);
        if (mSnapController != null) {
            final int action = ev.getAction();
            // When the touch ends or is cancelled, the snap controller receives the current scroll
            // X.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                int sor = (mCurrentX);
                mSnapController.snap(sor);
            }
        }
        return ret;
    }

    @Override
    public void reset() {
        // Clears all scroll and index state and the recycle queue, removes every child, and asks
        // for a fresh layout, which refills from position 0.
        init();
        mChildViewOperator.removeAllViewsInLayout();
        mChildViewOperator.requestLayout();
    }

    /**
     * Creates a new Scroller and GestureDetector on every call, so any running animation is
     * dropped; the SnapController is rebuilt because it holds the Scroller it steers.
     */
    private void init() {
        mLeftViewIndex = 0;
        mRightViewIndex = INVALID_INDEX;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = 0;
        // The lower bound stays unknown until fillListLeft measures the last item.
        mMinX = Integer.MIN_VALUE;
        mIsDataChanged = false;
        mFocusedView = null;
        mIsFirstDraw = true;
        mScroller = new Scroller(mContext);
        mGesture = new GestureDetector(mContext, mGestureListener);
        // Long-press detection is off, so no onLongPress callback is produced.
        mGesture.setIsLongpressEnabled(false);
        mRemovedViewQueue.clear();
        if (mIsSnap) {
            mSnapController = new SnapController(mScroller, mChildViewOperator, true);
        } else {
            mSnapController = null;
        }
    }

    private void addAndMeasureChildView(View child, int viewPos) {
        if (child == null) {
            throw new IllegalArgumentException("View not allowed to be null.");
        }

        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Children without layout params get MATCH_PARENT; their actual size still comes from
        // measureChild.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // No new layout is requested because this runs inside a layout pass. Position 0 puts the
        // child at the left end, and -1 appends it at the right end.
        mChildViewOperator.addViewInLayout(child, viewPos, params, true);
        measureChild(child);
    }

    private void measureChild(View child) {
        // A child may be at most one column wide and as tall as the host view.
        int childWidth = View.MeasureSpec.makeMeasureSpec(mColumnWidth, View.MeasureSpec.AT_MOST);
        int childHeight = View.MeasureSpec.makeMeasureSpec(mChildViewOperator.getHeight(), View.MeasureSpec.AT_MOST);
        child.measure(childWidth, childHeight);
    }

    /**
     * Remove the offscreen adapter views, put the specified adapter view into unused views's queue
     *
     * @param dx difference in x from last layout.
     */
    private void removeNonVisibleItems(int dx) {
        removeNonVisibleItemsLeft(dx);
        removeNonVisibleItemsRight(dx);
    }

    // Remove the offscreen adapter views in left part of display
    private void removeNonVisibleItemsLeft(int dx) {
        View child = mChildViewOperator.getChildViewAt(0);
        // A child is off the left edge once its right side, moved by dx, is at or left of 0. The
        // next child becomes leftmost, so mDisplayOffset moves right by the removed width.
        while (child != null && child.getRight() + dx <= 0) {
            mDisplayOffset += child.getMeasuredWidth();
            putViewToRecycleQueue(child);
            mChildViewOperator.removeViewInLayout(child);
            // The removed child's index becomes the next one to add on the left; in loop mode,
            // dropping below 0 wraps to the last item.
            mLeftViewIndex--;
            if (mIsLoopMode && mLeftViewIndex == INVALID_INDEX) {
                mLeftViewIndex = mChildViewOperator.getItemCount() - 1;
            }
            child = mChildViewOperator.getChildViewAt(0);
        }
    }

    // Remove the offscreen adapter views in right part of display
    private void removeNonVisibleItemsRight(int dx) {
        View child = mChildViewOperator.getChildViewAt(mChildViewOperator.getChildViewCount() - 1);
        // A child is off the right edge once its left side, moved by dx, reaches the host width.
        while (child != null && child.getLeft() + dx >= mChildViewOperator.getWidth()) {
            putViewToRecycleQueue(child);
            mChildViewOperator.removeViewInLayout(child);
            // Its index becomes the next one to add on the right. In loop mode, reaching the last
            // item is stored as INVALID_INDEX, which fillListRight turns back into the last item
            // before use.
            mRightViewIndex++;
            if (mIsLoopMode && mRightViewIndex == mChildViewOperator.getItemCount() - 1) {
                mRightViewIndex = INVALID_INDEX;
            }
            child = mChildViewOperator.getChildViewAt(mChildViewOperator.getChildViewCount() - 1);
        }
    }

    private void fillList(final int dx) {
        // With no children both edges start at the host's right side, so fillListLeft fills right
        // to left starting from position 0.
        int edgeLeft = mChildViewOperator.getWidth();
        int edgeRight = mChildViewOperator.getWidth();

        if (mChildViewOperator.getChildViewCount() > 0) {
            edgeLeft = mChildViewOperator.getChildViewAt(0).getLeft();
            edgeRight = mChildViewOperator.getChildViewAt(mChildViewOperator.getChildViewCount() - 1).getRight();
        }

        fillListLeft(edgeLeft, dx);
        fillListRight(edgeRight, dx);
    }

    private void fillListLeft(int leftEdge, final int dx) {
        // Keeps adding items on the left until the left edge, moved by dx, reaches 0 or passes it.
        while (leftEdge + dx > 0) {
            // In loop mode with more than one item, running past the last index wraps to 0;
            // otherwise filling stops once every item has been added.
            if (mIsLoopMode && mLeftViewIndex == mChildViewOperator.getItemCount()
                    && mChildViewOperator.getItemCount() > 1) {
                mLeftViewIndex -= mChildViewOperator.getItemCount();
            } else if (mLeftViewIndex >= mChildViewOperator.getItemCount()) {
                return;
            }

            View child = mChildViewOperator.getView(mLeftViewIndex, getViewFromRecycleQueue());
            if (child == null) {
                break;
            }

            addAndMeasureChildView(child, 0);
            int childWidth = child.getMeasuredWidth();
            leftEdge -= childWidth;
            // Placing position 0 fixes the upper bound; on the first draw it also puts that item
            // where the focused child is shown (see getDisplayOffset) instead of shifting the
            // offset left.
            if (mLeftViewIndex == 0) {
                mMaxX = 0;
                if (mIsFirstDraw) {
                    mDisplayOffset = getDisplayOffset(childWidth);
                    mIsFirstDraw = false;
                } else if (mIsLoopMode) {
                    mDisplayOffset -= child.getMeasuredWidth();
                }
                // With one item both bounds are 0, so the list cannot scroll.
                if (mChildViewOperator.getItemCount() == 1) {
                    mMinX = mMaxX;
                }
            } else if (mLeftViewIndex == mChildViewOperator.getItemCount() - 1) {
                // Reaching the last item sets the lower bound; with 5 items 200 px wide, the last
                // has index 4 and mMinX is -800, the same X as setSelection(4).
                mMinX = -(mLeftViewIndex * childWidth);
                mDisplayOffset -= child.getMeasuredWidth();
            } else {
                // Each new leftmost child moves the start of the row left by its width.
                mDisplayOffset -= child.getMeasuredWidth();
            }

            mLeftViewIndex++;
        }
    }

    // Fill the left slide blank to screen from right
    private void fillListRight(int rightEdge, final int dx) {
        // Adds items at the right end until the right edge, moved by dx, reaches the host width.
        while (rightEdge + dx < mChildViewOperator.getWidth()) {
            // In loop mode with more than one item, INVALID_INDEX wraps to the last item;
            // otherwise nothing lies right of position 0, so filling stops.
            if (mIsLoopMode && mRightViewIndex == INVALID_INDEX && mChildViewOperator.getItemCount() > 1) {
                mRightViewIndex += mChildViewOperator.getItemCount();
            } else if (mRightViewIndex < 0) {
                return;
            }

            View child = mChildViewOperator.getView(mRightViewIndex, getViewFromRecycleQueue());
            if (child == null) {
                break;
            }

            addAndMeasureChildView(child, -1);
            int childWidth = child.getMeasuredWidth();
            rightEdge += childWidth;
            mRightViewIndex--;
        }
    }

    private void positionItems(final int dx) {
        if (mChildViewOperator.getChildViewCount() > 0) {
            // Applies this pass's shift once; the row starts at mDisplayOffset and each child
            // follows its left neighbour.
            mDisplayOffset += dx;
            int left = mDisplayOffset;

            int childLayout = 0;

            // Center view x (Screen center)
            int centerX = (int) (mChildViewOperator.getWidth() / 2.0F);

            mFocusedView = null;
            for (int index = 0; index < mChildViewOperator.getChildViewCount(); index++) {
                View child = mChildViewOperator.getChildViewAt(index);

                // Children that asked for a layout are measured again before their sizes are read.
                if (child.isLayoutRequested()) {
                    measureChild(child);
                }
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Children that are not focused get a top offset of half the height the focused
                // child gains; a height of 200 with ratio 1.2 gives 20.
                childLayout = (int) ((childHeight * mFocusedImageRatio - childHeight) / 2);
                // Detect the focused view center and the screen center status
                if (centerX >= left && centerX <= left + childWidth) {
                    // The child covering the screen center is scaled by the ratio and drawn from
                    // the top. Because left then advances by the scaled width, every child to its
                    // right shifts over too.
                    childWidth = (int) (childWidth * mFocusedImageRatio);
                    childHeight = (int) (childHeight * mFocusedImageRatio);
                    childLayout = 0;
                    mFocusedView = child;
                    // Children are stored left to right while adapter indexes grow right to left,
                    // so the index is counted from the right end; with 3 children and
                    // mRightViewIndex 4, child 0 is position 7.
                    int reverseIndex = mChildViewOperator.getChildViewCount() - 1 - index;
                    mCenterViewIndex = mRightViewIndex + 1 + reverseIndex;
                }
                child.layout(left, childLayout, left + childWidth, childLayout + childHeight);
                left += childWidth;
            }
        }
    }

    private void putViewToRecycleQueue(View view) {
        mRemovedViewQueue.offer(view);
    }

    /**
     * Returns null when the queue is empty, so the adapter then gets a null convertView.
     */
    private View getViewFromRecycleQueue() {
        return mRemovedViewQueue.poll();
    }

    /**
     * Turns touch gestures into scroll targets and forwards tap events to the tap controller; each
     * handler that moves the list ends by requesting a layout.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during a scroll stops it at once, and the tap controller is told whether a
            // scroll was interrupted.
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
                mHorizontalListViewTapController.onDown(true);
            } else {
                mHorizontalListViewTapController.onDown(false);
            }

            if (mSnapController != null) {
                mSnapController.onScrollFinish();
            }

            // Returning true makes dispatchTouchEvent report the down event as handled.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mHorizontalListViewTapController.onFling();
            // Velocity is negated so the row follows the finger: a rightward fling lowers X and
            // brings higher positions in from the left. The fling is limited to mMinX and mMaxX.
            mScroller.fling(mNextX,    // X Start
                    0, // Y Start
                    (int) -velocityX, // X Velocity
                    0, // Y Velocity
                    mMinX, // Min X
                    mMaxX, // Max X
                    0, // Min Y Ignored?
                    0); // Max Y Ignored?
            mChildViewOperator.requestLayout();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mHorizontalListViewTapController.onScroll();
            if (mSnapController != null) {
                mSnapController.onDrag(e1, e2, distanceX, distanceY);
            }
            // distanceX is positive when the finger moves left, which raises mNextX toward
            // position 0 and shifts the children left.
            mNextX += distanceX;
            mChildViewOperator.requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps are passed mLeftViewIndex, the next index to add on the left.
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
            // The base listener returns false here.
            return super.onSingleTapUp(e);
        }

    };

    /**
     * In snap mode the enlarged item 0 sits flush with the host's right edge; otherwise it is
     * centered. A host of 1080, a child of 300 and a ratio of 1.2 give 720 or 360.
     */
    private int getDisplayOffset(int childWidth) {
        return mSnapController != null
                ? (int) (mChildViewOperator.getWidth() - (childWidth * mFocusedImageRatio))
                : (int) ((mChildViewOperator.getWidth() - (childWidth * mFocusedImageRatio)) / 2);
    }

    /**
     * Posted by layout() while a scroll runs, so the next frame gets its own layout pass.
     */
    private final Runnable mScrollFinishRunnable = new Runnable() {
        @Override
        public void run() {
            mChildViewOperator.requestLayout();
        }
    };

    @Override
    public void setOnScrollListener(HorizontalListController.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public int getFirstVisiblePosition() {
        // The rightmost child is the first visible item in mirrored order.
        return mRightViewIndex + 1;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        boolean isHandled = false;

        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Higher adapter indexes lie to the left, so DPAD_LEFT moves to the next position
                // and DPAD_RIGHT to the previous one. Both report the event as handled.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Steps are counted from the rightmost visible child, not from
                    // mCenterViewIndex, and animate with the Scroller's last duration.
                    setSelection(getFirstVisiblePosition() + 1, true);
                    isHandled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    setSelection(getFirstVisiblePosition() - 1, true);
                    isHandled = true;
                    break;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    // Enter acts on key release and reports the centered child first as clicked,
                    // then as selected.
                    mChildViewOperator.onItemClick(getSelectedView(), mCenterViewIndex, mChildViewOperator.getItemId(mCenterViewIndex));
                    mChildViewOperator.onItemSelected(getSelectedView(), mCenterViewIndex, mChildViewOperator.getItemId(mCenterViewIndex));
                    isHandled = true;
                    break;
            }
        }
        // Other keys and other actions return false.
        return isHandled;
    }

    @Override
    public void setLoopMode(boolean isLoopMode) {
        // Takes effect on the next layout pass and is not cleared by reset().
        mIsLoopMode = isLoopMode;
    }
}
