/*
 * An AdapterView that hands layout, scrolling, selection, touch and key handling to a Controller
 * chosen at construction. The Controller is mirrored when the locale is right-to-left and forceLtr
 * is off, and normal otherwise. The controller reaches the view and the adapter only through the
 * ChildViewOperator object, which forwards child add/remove calls, size and position queries and
 * adapter calls, and passes item clicks, long clicks and selections on to the registered
 * listeners. Adapter changes reach the controller through a DataSetObserver, and a width change in
 * onLayout resets it while keeping the centered position. When children are clickable, touches
 * also pass through a TouchCancelController, which cancels the children's touch once a drag
 * starts.
 */
package com.sonyericsson.album.common.widget.horizontallist;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.sonyericsson.album.common.R;
import com.sonyericsson.album.common.util.BidiUtil;

/**
 * A view that shows items in a horizontal scrolling list.
 * All children are assumed to have the same width.
 * You may set the width of the children using XML
 */
public class HorizontalListView extends AdapterView<BaseAdapter> {
    /**
     * Fallback when the columnWidth attribute is absent, and the width used by the code-only
     * constructor. The XML constructors log an error whenever the resolved width equals this
     * value, so a real width of exactly 10 pixels is reported as well.
     */
    private final static int DEFAULT_COLUMN_WIDTH = 10;
    /**
     * Focus image scale passed to the controller when the focusImageScale attribute is absent, and
     * by the code-only constructor.
     */
    private static final float DEFAULT_FOCUSED_IMAGE_RATIO = 1;

    // XML attrs
    private static final int[] ATTRIBUTE_NAMES = new int[] {
            android.R.attr.columnWidth, R.attr.snap, R.attr.focusImageScale, R.attr.childClickable,
            R.attr.forceLtr, R.attr.longClickable
    };

    /**
     * Each index is the position of its attribute in ATTRIBUTE_NAMES, and TypedArray reads by that
     * same position. Reordering the array without updating these constants reads the wrong
     * attribute.
     */
    private static final int ATTR_INDEX_COLUMN_WIDTH = 0;
    private static final int ATTR_INDEX_SNAP = 1;
    private static final int ATTR_INDEX_FOCUS_IMAGE_SCALE = 2;
    private static final int ATTR_INDEX_CHILD_CLICKABLE = 3;
    private static final int ATTR_INDEX_FORCE_LTR = 4;
    private static final int ATTR_INDEX_LONG_CLICKABLE = 5;
    // XML attrs end

    private final boolean mChildClickable;

    /**
     * Kept here instead of being passed to the base View. onTouchEvent calls it directly.
     */
    private View.OnClickListener mOnClickListener;

    public interface OnScrollListener {

        /**
         * Called when the scroll position changes.
         * @param view The HorizontalListView that the caller interface is
         * attached to.
         * @param scrollX The current horizontal scroll origin.
         * @param scrollY The current vertical scroll origin.
         * @param visibleCount The number of children in the list that were visible in this pass.
         * @param totalCount The number of children in the list.
         */
        void onScroll(HorizontalListView view, int scrollX, int scrollY,
                int visibleCount, int totalCount);
    }

    private BaseAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;

    private OnItemSelectedListener mOnItemSelectedListener;

    private OnItemLongClickListener mOnItemLongClickListener;

    /**
     * Fixed at construction, so its direction (normal or mirrored) does not follow a later locale
     * change.
     */
    private final Controller mHorizontalListController;

    private final Controller.SnapMode mSnapMode;

    /**
     * Width seen at the last layout, where 0 means no layout has happened yet. onLayout compares
     * against it to detect a size change.
     */
    private int mLastChildLayoutWidth;

    /**
     * The controller's only route back to this view and its adapter. Each adapter query returns 0
     * or null when no adapter is set, so the controller sees an empty list instead of failing.
     */
    private final ChildViewOperator mChildViewOperator = new ChildViewOperator() {

        @Override
        public int getItemCount() {
            return (mAdapter != null ? mAdapter.getCount() : 0);
        }

        @Override
        public long getItemId(int index) {
            return (mAdapter != null ? mAdapter.getItemId(index) : 0);
        }

        @Override
        public View getView(int position, View convertView) {
            return (mAdapter != null ? mAdapter.getView(position, convertView, HorizontalListView.this) : null);
        }

        @Override
        public void requestLayout() {
            HorizontalListView.this.requestLayout();
        }

        @Override
        public void invalidate() {
            HorizontalListView.this.invalidate();
        }

        @Override
        public int getChildViewCount() {
            return HorizontalListView.this.getChildCount();
        }

        @Override
        public View getChildViewAt(int index) {
            return HorizontalListView.this.getChildAt(index);
        }

        @Override
        public void removeAllViewsInLayout() {
            HorizontalListView.this.removeAllViewsInLayout();
        }

        @Override
        public void removeViewInLayout(View view) {
            HorizontalListView.this.removeViewInLayout(view);
        }

        @Override
        public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
            return HorizontalListView.this.addViewInLayout(child, index, params, preventRequestLayout);
        }

        @Override
        public boolean post(Runnable action) {
            return HorizontalListView.this.post(action);
        }

        @Override
        public int getWidth() {
            return HorizontalListView.this.getWidth();
        }

        @Override
        public int getHeight() {
            return HorizontalListView.this.getHeight();
        }

        @Override
        public float getX() {
            return HorizontalListView.this.getX();
        }

        @Override
        public void onItemClick(View view, int position, long itemId) {
            // The click sound plays only when a listener is registered, so a tap with no listener
            // is silent.
            if (mOnItemClickListener != null) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                mOnItemClickListener.onItemClick(HorizontalListView.this, view, position, itemId);
            }
        }

        @Override
        public void onItemSelected(View view, int position, long itemId) {
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(HorizontalListView.this, view, position, itemId);
            }
        }

        @Override
        public void onItemLongClick(View view, int position, long itemId) {
            if (mOnItemLongClickListener != null) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                mOnItemLongClickListener.onItemLongClick(HorizontalListView.this, view, position, itemId);
            }
        }

        @Override
        public boolean isClickable() {
            // When false, TapController's hit test finds no child, so no child is pressed, clicked
            // or selected by touch.
            return mChildClickable;
        }

        @Override
        public int indexOfChild(View view) {
            return HorizontalListView.this.indexOfChild(view);
        }
    };

    /**
     * onChanged marks the controller's data dirty and requests a new layout, so children are
     * rebuilt in the next layout pass. onInvalidated only calls reset(false) on the controller.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mHorizontalListController.setDataChanged(true);
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mHorizontalListController.reset(false);
        }
    };

    private TouchCancelController mTouchCancelController;

    /**
     * Once a drag passes the horizontal touch slop, ancestors are stopped from intercepting the
     * gesture. ACTION_UP lifts that block again.
     */
    private TouchCancelController.Listener mTouchCancelControllerListener = new TouchCancelController.Listener() {
        @Override
        public void onMoveOverTouchSlopX() {
            requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public void onActionUp() {
            requestDisallowInterceptTouchEvent(false);
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        // This constructor always uses DEFAULT_COLUMN_WIDTH, so it logs the width message at debug
        // level. Children are not clickable here, so the TouchCancelController built below is
        // never consulted in dispatchTouchEvent.
        Log.d("Album-widget", "Column width is invalid.");
        mChildClickable = false;
        mTouchCancelController = new TouchCancelController(ViewConfiguration.get(context).getScaledTouchSlop());
        mTouchCancelController.setListener(mTouchCancelControllerListener);
        mSnapMode = Controller.SnapMode.NONE;
        mHorizontalListController = createHorizontalListController(DEFAULT_COLUMN_WIDTH, Controller.SnapMode.NONE, DEFAULT_FOCUSED_IMAGE_RATIO, false, false);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRIBUTE_NAMES);
        int columnWidth = a.getDimensionPixelSize(ATTR_INDEX_COLUMN_WIDTH, DEFAULT_COLUMN_WIDTH);
        // Snap is stored as an integer id and mapped back to a SnapMode. A missing attribute gives
        // the id of NONE.
        int snap = a.getInt(ATTR_INDEX_SNAP, Controller.SnapMode.NONE.getId());
        mSnapMode = Controller.SnapMode.getSnapModeFromId(snap);
        float focusImageScale = a.getFloat(ATTR_INDEX_FOCUS_IMAGE_SCALE, DEFAULT_FOCUSED_IMAGE_RATIO);
        mChildClickable = a.getBoolean(ATTR_INDEX_CHILD_CLICKABLE, false);
        boolean forceLtr = a.getBoolean(ATTR_INDEX_FORCE_LTR, false);
        boolean longClickable = a.getBoolean(ATTR_INDEX_LONG_CLICKABLE, false);
        mTouchCancelController = new TouchCancelController(ViewConfiguration.get(context).getScaledTouchSlop());
        mTouchCancelController.setListener(mTouchCancelControllerListener);
        // Every value is read before the TypedArray is recycled, because it must not be used
        // afterwards.
        a.recycle();
        // A column width equal to the default usually means the attribute was not set, so an error
        // is logged, but construction continues with that width.
        if (columnWidth == DEFAULT_COLUMN_WIDTH) {
            Log.e("Album-widget", "Column width is invalid.");
        }
        mHorizontalListController = createHorizontalListController(columnWidth, mSnapMode, focusImageScale, forceLtr, longClickable);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Same steps as the two-argument constructor, but the attributes are also resolved from
        // the defStyle theme attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRIBUTE_NAMES, defStyle, 0);
        int columnWidth = a.getDimensionPixelSize(ATTR_INDEX_COLUMN_WIDTH, DEFAULT_COLUMN_WIDTH);
        int snap = a.getInt(ATTR_INDEX_SNAP, Controller.SnapMode.NONE.getId());
        mSnapMode = Controller.SnapMode.getSnapModeFromId(snap);
        float focusImageScale = a.getFloat(ATTR_INDEX_FOCUS_IMAGE_SCALE, DEFAULT_FOCUSED_IMAGE_RATIO);
        mChildClickable = a.getBoolean(ATTR_INDEX_CHILD_CLICKABLE, false);
        boolean forceLtr = a.getBoolean(ATTR_INDEX_FORCE_LTR, false);
        boolean longClickable = a.getBoolean(ATTR_INDEX_LONG_CLICKABLE, false);
        mTouchCancelController = new TouchCancelController(ViewConfiguration.get(context).getScaledTouchSlop());
        mTouchCancelController.setListener(mTouchCancelControllerListener);
        a.recycle();
        if (columnWidth == DEFAULT_COLUMN_WIDTH) {
            Log.e("Album-widget", "Column width is invalid.");
        }
        mHorizontalListController = createHorizontalListController(columnWidth, mSnapMode, focusImageScale, forceLtr, longClickable);
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        // The observer is taken off the old adapter first, so that adapter's changes no longer
        // relayout this view. Passing null detaches it and leaves an empty list.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        // Runs on every call, including when the same adapter is set again.
        mHorizontalListController.reset(false);
    }

    @Override
    public View getSelectedView() {
        return mHorizontalListController.getSelectedView();
    }

    /**
     * Sets the index of the item to be selected.
     *
     * @param position the index of the item to be selected.
     */
    @Override
    public void setSelection(int position) {
        mHorizontalListController.setSelection(position);
    }

    /**
     * Sets the index of the item to be selected.
     *
     * @param position the index of the item to be selected.
     * @param animate whether the selection is animated.
     */
    public void setSelection(int position, boolean animate) {
        mHorizontalListController.setSelection(position, animate);
    }

    /**
     * Sets the index of the item to be selected. Sets a specified relative offset for the selection.
     *
     * @param position the index of the item to be selected.
     * @param animate whether the selection is animated.
     * @param delta relative offset for the selection.
     */
    public void setSelection(int position, boolean animate, int delta) {
        mHorizontalListController.setSelection(position, animate, delta);
    }

    /**
     * Sets loop mode of the view.
     */
    public void setLoopMode(boolean loopMode) {
        mHorizontalListController.setLoopMode(loopMode);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
        mOnItemClickListener = listener;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = getWidth();
        if (mLastChildLayoutWidth == 0) {
            mLastChildLayoutWidth = width;
        } else if (width != mLastChildLayoutWidth) {
            int position = mHorizontalListController.getCenterVisiblePosition();
            mHorizontalListController.reset(true);
            mLastChildLayoutWidth = width;
            if (position >= 0) {
                mHorizontalListController.setSelection(position, false);
            }
        }
        // Runs on every layout pass, after any reset above.
        mHorizontalListController.layout();
    }

    @Override
    public void scrollTo(int x, int y) {
        // Scrolling goes through the controller instead of changing this View's own scroll offset.
        mHorizontalListController.scrollTo(x, y);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The controller sees every event first, and its result is combined with the children's.
        boolean handled = mHorizontalListController.dispatchTouchEvent(event);
        // Without clickable children, events never reach super, so children receive no touches.
        if (!mChildClickable) {
            // No need to care TouchCancelController.
            return handled;
        }
        // The TouchCancelController may turn the first drag MOVE into CANCEL so the children
        // release their press. Later drag moves return false and are kept from the children. The
        // non-short-circuit | makes sure super runs even when the controller already handled the
        // event.
        boolean dispatch = mTouchCancelController.dispatchTouchEvent(event);
        if (dispatch) {
            return handled | super.dispatchTouchEvent(event);
        }
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The | (not ||) means super receives every key event, even one the controller handled.
        boolean handle = mHorizontalListController.dispatchKeyEvent(event);
        return handle | super.dispatchKeyEvent(event);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible resets the controller, while hiding leaves it as it is.
        if (visibility == View.VISIBLE) {
            mHorizontalListController.reset(false);
        }
    }

    private Controller createHorizontalListController(int columnWidth, Controller.SnapMode snap, float focusImageScale, boolean forceLtr, boolean longClickable) {
        // forceLtr overrides the locale check, so a right-to-left locale still gets
        // ControllerNormal when it is set.
        boolean rtl = !forceLtr && BidiUtil.isRtlLanguage(getContext());
        if (rtl) {
            return new ControllerMirrored(getContext(), mChildViewOperator, columnWidth, snap, focusImageScale, longClickable);
        } else {
            return new ControllerNormal(getContext(), mChildViewOperator, columnWidth, snap, focusImageScale, longClickable);
        }
    }

    /**
     * Registers a callback to be invoked when this view is scrolled.
     *
     * @param listener The callback to invoke.
     */
    public void setOnScrollListener(final OnScrollListener listener) {
        if (listener == null) {
            mHorizontalListController.setOnScrollListener(null);
        } else {
            // Wraps the public listener. visibleCount is the number of attached children and
            // totalCount is the adapter's item count.
            mHorizontalListController.setOnScrollListener(new Controller.OnScrollListener() {
                @Override
                public void onScroll(int scrollX, int scrollY) {
                    listener.onScroll(HorizontalListView.this, scrollX, scrollY, getChildCount(),
                            mAdapter.getCount());
                }
            });
        }
    }

    /**
     * Get first visible position.
     *
     * @return first visible item position.
     */
    @Override
    public int getFirstVisiblePosition() {
        return mHorizontalListController.getFirstVisiblePosition();
    }

    /**
     * Get a position of center visible view in this view.
     *
     * @return Center visible view position.
     */
    public int getCenterVisiblePosition() {
        return mHorizontalListController.getCenterVisiblePosition();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Fires on every ACTION_UP that reaches this method, however far the finger moved, and
        // before super handles the event.
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            if(mOnClickListener != null){
                mOnClickListener.onClick(this);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        boolean handle = false;
        // In CENTER snap mode, incoming focus goes to the centered child. getChildAt returns null
        // for an index out of range, and then the default focus search is used.
        switch (mSnapMode) {
            case CENTER:
                View v = getChildAt(mHorizontalListController.getCenterChildViewPosition());
                if (v == null) {
                    handle = super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
                } else {
                    v.requestFocus(direction, previouslyFocusedRect);
                    handle = true;
                }
                break;
            case NONE:
            default:
                handle = super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
        return handle;
    }
}
