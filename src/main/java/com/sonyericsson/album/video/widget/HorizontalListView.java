/*
 * An adapter-backed horizontal list that hands layout, scrolling, selection and key and touch
 * handling to a HorizontalListController. The constructor picks a mirrored or a normal controller
 * from the locale's text direction, unless forceLtr is set. The controller reaches back into this
 * view only through the ChildViewOperator, which forwards adapter lookups, child add and remove,
 * size and position, and item callbacks. Adapter content changes request a fresh layout, while
 * adapter invalidation, a new adapter or becoming visible reset the controller. Touch events go to
 * the controller first; when children are clickable they also pass through a
 * TouchCancelController, which turns a drag past the touch slop into ACTION_CANCEL for the
 * children.
 */
package com.sonyericsson.album.video.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.BidiUtils;
import com.sonyericsson.album.video.common.Logger;

/**
 * A View group to show views by centering an view selected with horizontal
 * scrolling.
 */
public class HorizontalListView extends AdapterView<BaseAdapter> {
    /**
     * Also used as the marker for a missing columnWidth attribute: the constructors log an error
     * whenever the width they read equals this value, so an explicit width of exactly 10 px logs
     * the same error.
     */
    private static final int DEFAULT_COLUMN_WIDTH = 10;
    private static final float DEFAULT_FOCUSED_IMAGE_RATIO = 1.0f;

    /**
     * Indices into ATTRIBUTE_NAMES; each must match its attribute's position in that array,
     * because the TypedArray values are read back by index.
     */
    private static final int ATTR_INDEX_COLUMN_WIDTH = 0;
    private static final int ATTR_INDEX_SNAP = 1;
    private static final int ATTR_INDEX_FOCUS_IMAGE_SCALE = 2;
    private static final int ATTR_INDEX_CHILD_CLICKABLE = 3;
    private static final int ATTR_INDEX_FORCE_LTR = 4;

    private static final int[] ATTRIBUTE_NAMES = {
            android.R.attr.columnWidth,
            R.attr.snap,
            R.attr.focusImageScale,
            R.attr.childClickable,
            R.attr.forceLtr,
    };

    private BaseAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;
    private OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Final and built once in the constructor, so the text direction seen at construction fixes
     * the controller type for the life of this view.
     */
    private final HorizontalListController mHorizontalListController;
    /**
     * Bridge the controller uses to reach the adapter and this view group; adapter queries return
     * neutral values (count 0, id 0, null view) while no adapter is set, so layout can run before
     * setAdapter.
     */
    private final ChildViewOperator mChildViewOperator = new ChildViewOperator() {
        @Override
        public int getItemCount() {
            int ret = 0;
            if (mAdapter != null) {
                ret = mAdapter.getCount();
            }
            return ret;
        }

        @Override
        public long getItemId(int position) {
            long ret = 0;
            if (mAdapter != null) {
                ret = mAdapter.getItemId(position);
            }
            return ret;
        }

        @Override
        public View getView(int position, View convertView) {
            View ret = null;
            if (mAdapter != null) {
                ret = mAdapter.getView(position, convertView, HorizontalListView.this);
            }
            return ret;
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
        public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params,
                boolean preventRequestLayout) {
            return HorizontalListView.this.addViewInLayout(child, index, params,
                    preventRequestLayout);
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

        // The click sound plays only when a listener is set, so an unobserved tap makes no sound.
        @Override
        public void onItemClick(View view, int position, long id) {
            if (mOnItemClickListener != null) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                mOnItemClickListener.onItemClick(HorizontalListView.this, view, position, id);
            }
        }

        @Override
        public void onItemSelected(View view, int position, long id) {
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(
                        HorizontalListView.this, view, position, id);
            }
        }

        // Returns the childClickable attribute; the tap controller checks it before pressing or
        // clicking any child.
        @Override
        public boolean isClickable() {
            return mChildClickable;
        }

        @Override
        public int indexOfChild(View child) {
            return HorizontalListView.this.indexOfChild(child);
        }
    };

    /**
     * A content change only redraws and relayouts, keeping the current controller state, while
     * invalidation discards that state through reset.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mHorizontalListController.reset();
        }
    };

    private View.OnClickListener mOnClickListener;

    private TouchCancelController mTouchCancelController;

    /**
     * Once a touch moves past the slop on the X axis, ancestors are asked not to intercept the
     * gesture; the request is released on finger up.
     */
    private TouchCancelController.Listener mTouchCancelControllerListener =
            new TouchCancelController.Listener() {
        @Override
        public void onMoveOverTouchSlopX() {
            requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public void onActionUp() {
            requestDisallowInterceptTouchEvent(false);
        }
    };

    /**
     * Also decides whether touch events reach the children at all in dispatchTouchEvent; false
     * when the view is built from code.
     */
    private final boolean mChildClickable;

    /**
     * Creates HorizontalListView
     * @param context Context
     */
    public HorizontalListView(Context context) {
        // With no attribute set, the default column width is used, so the missing-width error is
        // logged every time.
        super(context);
        Logger.e("Column width is invalid.");
        mChildClickable = false;
        mTouchCancelController = new TouchCancelController(
                ViewConfiguration.get(context).getScaledTouchSlop());
        mTouchCancelController.setListener(mTouchCancelControllerListener);
        mHorizontalListController = createHorizontalListController(DEFAULT_COLUMN_WIDTH, false,
                DEFAULT_FOCUSED_IMAGE_RATIO, false);
    }

    /**
     * Creates HorizontalListView
     * @param context Context
     * @param attrs Attribute set
     */
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, ATTRIBUTE_NAMES);
        int columnWidth = attributes.getDimensionPixelSize(
                ATTR_INDEX_COLUMN_WIDTH, DEFAULT_COLUMN_WIDTH);
        boolean isSnap = attributes.getBoolean(ATTR_INDEX_SNAP, false);
        float focusImageScale = attributes.getFloat(ATTR_INDEX_FOCUS_IMAGE_SCALE,
                DEFAULT_FOCUSED_IMAGE_RATIO);
        mChildClickable = attributes.getBoolean(ATTR_INDEX_CHILD_CLICKABLE, false);
        boolean isForceLtr = attributes.getBoolean(ATTR_INDEX_FORCE_LTR, false);
        mTouchCancelController = new TouchCancelController(
                ViewConfiguration.get(context).getScaledTouchSlop());
        mTouchCancelController.setListener(mTouchCancelControllerListener);
        // Recycled only after every value has been read; the TypedArray must not be touched after
        // this.
        attributes.recycle();

        // The view is still built with the default width after logging.
        if (columnWidth == DEFAULT_COLUMN_WIDTH) {
            Logger.e("Column width is invalid.");
        }
        // Built last, from the values read above; mChildViewOperator is already set because field
        // initializers run right after super().
        mHorizontalListController = createHorizontalListController(columnWidth, isSnap,
                focusImageScale, isForceLtr);
    }

    /**
     * Creates HorizontalListView
     * @param context Context
     * @param attrs Attribute set
     * @param defStyle Default style
     */
    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Same reads as the two-argument constructor, except that the defStyle attribute supplies
        // values the XML leaves out; 0 means no default style resource.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, ATTRIBUTE_NAMES,
                defStyle, 0);
        int columnWidth = attributes.getDimensionPixelSize(
                ATTR_INDEX_COLUMN_WIDTH, DEFAULT_COLUMN_WIDTH);
        boolean isSnap = attributes.getBoolean(ATTR_INDEX_SNAP, false);
        float focusImageScale = attributes.getFloat(ATTR_INDEX_FOCUS_IMAGE_SCALE,
                DEFAULT_FOCUSED_IMAGE_RATIO);
        mChildClickable = attributes.getBoolean(ATTR_INDEX_CHILD_CLICKABLE, false);
        boolean isForceLtr = attributes.getBoolean(ATTR_INDEX_FORCE_LTR, false);
        mTouchCancelController = new TouchCancelController(
                ViewConfiguration.get(context).getScaledTouchSlop());
        mTouchCancelController.setListener(mTouchCancelControllerListener);
        attributes.recycle();

        if (columnWidth == DEFAULT_COLUMN_WIDTH) {
            Logger.e("Column width is invalid.");
        }
        mHorizontalListController = createHorizontalListController(columnWidth, isSnap,
                focusImageScale, isForceLtr);
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(final BaseAdapter adapter) {
        // Unregistering first keeps the old adapter from triggering relayouts here; null is
        // accepted and then the operator reports zero items.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        // Reset runs even when the same adapter is set again.
        mHorizontalListController.reset();
    }

    @Override
    public View getSelectedView() {
        return mHorizontalListController.getSelectedView();
    }

    @Override
    public void setSelection(int position) {
        mHorizontalListController.setSelection(position);
    }

    /**
     * Select the item indicated by {@code position}.
     * @param position Position of the item to select
     * @param animate {@code true} to select with animation
     */
    public void setSelection(int position, boolean animate) {
        mHorizontalListController.setSelection(position, animate);
    }

    /**
     * Select the item indicated by {@code position}.
     * @param position Position of the item to select
     * @param animate {@code true} to select with animation
     * @param duration Animation duration
     */
    public void setSelection(int position, boolean animate, int duration) {
        mHorizontalListController.setSelection(position, animate, duration);
    }

    /**
     * Sets whether the view supports loop mode.
     * @param loopMode {@code true} to use loop mode
     */
    public void setLoopMode(boolean loopMode) {
        mHorizontalListController.setLoopMode(loopMode);
    }

    /**
     * Passed to AdapterView as well; the local copy serves the taps that the operator reports.
     */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
        mOnItemClickListener = listener;
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // Stored only here and not passed to AdapterView; selection callbacks arrive from the
        // controller through the operator.
        mOnItemSelectedListener = listener;
    }

    @Override
    protected void onLayout(final boolean changed,
            final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children are positioned by the controller after the default layout pass.
        mHorizontalListController.layout(changed, left, top, right, bottom);
    }

    /**
     * Does not call super, so the View's own scroll offset stays unchanged and scrolling happens
     * by the controller moving its children.
     */
    @Override
    public void scrollTo(final int x, final int y) {
        mHorizontalListController.scrollTo(x, y);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // The controller always sees the event first. Children get it only when clickable and the
        // cancel controller passes it; a drag past the slop is rewritten to ACTION_CANCEL before
        // it reaches super, which releases pressed children, and later moves of that drag are not
        // passed. The result is true if either side handled it.
        boolean ret = mHorizontalListController.dispatchTouchEvent(ev);
        if (mChildClickable) {
            if (mTouchCancelController.dispatchTouchEvent(ev)) {
                ret |= super.dispatchTouchEvent(ev);
            }
        }
        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both run for every key event, so a key the controller handles still reaches the default
        // focus and key handling.
        boolean ret = mHorizontalListController.dispatchKeyEvent(event);
        ret |= super.dispatchKeyEvent(event);
        return ret;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing the view again starts from a reset state; hiding it keeps the state.
        if (visibility == View.VISIBLE) {
            mHorizontalListController.reset();
        }
    }

    /**
     * Example: an RTL locale with forceLtr false gives the mirrored controller; with forceLtr
     * true, or in an LTR locale, the normal one.
     */
    private HorizontalListController createHorizontalListController(int colWidth, boolean isSnap,
            float focusImageScale, boolean isForceLtr) {
        HorizontalListController ret;
        if (!isForceLtr && BidiUtils.isRtlLanguage(getContext())) {
            ret = new HorizontalListControllerMirrored(getContext(),
                    mChildViewOperator, colWidth, isSnap, focusImageScale);
        } else {
            ret = new HorizontalListControllerNormal(getContext(),
                    mChildViewOperator, colWidth, isSnap, focusImageScale);
        }
        return ret;
    }

    /**
     * A receiver to be notified when the HorizontalListView controller has been scrolled.
     */
    public interface OnScrollListener {
        /**
         * Called while the controller has been scrolled.
         * @param view The view from which the scrolling event originated.
         * @param firstVisibleItem The index of the first visible item (leftmost if NORMAL mode).
         * @param centerVisibleItem The index of the center (selected) visible item.
         * @param visibleItemCount The number of visible items.
         * @param totalItemCount The total number of items in the view.
         */
        void onScroll(HorizontalListView view, int firstVisibleItem, int centerVisibleItem,
                int visibleItemCount, int totalItemCount);
    }

    /**
     * Sets the OnScrollListener that will receive notifications of scrolling events.
     * @param listener Listener to be notified
     */
    public void setOnScrollListener(final OnScrollListener listener) {
        if (listener == null) {
            mHorizontalListController.setOnScrollListener(null);
        } else {
            // Adapts the controller's two-index callback to the public one, adding this view, the
            // current child count as the visible item count, and the adapter's item count.
            mHorizontalListController.setOnScrollListener(
                    new HorizontalListController.OnScrollListener() {
                @Override
                public void onScroll(final int firstVisibleItem, final int centerVisibleItem) {
                    listener.onScroll(HorizontalListView.this, firstVisibleItem, centerVisibleItem,
                            getChildCount(), mAdapter.getCount());
                }
            });
        }
    }

    @Override
    public int getFirstVisiblePosition() {
        return mHorizontalListController.getFirstVisiblePosition();
    }

    /**
     * Replaces View's click handling: the listener is kept only here and called from onTouchEvent,
     * not through View's own click logic.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Any ACTION_UP that arrives here fires the listener, whatever the finger moved;
            // onTouchEvent only runs through super.dispatchTouchEvent, which happens only when
            // children are clickable, and an up that ends a cancelled drag is not passed on.
            case MotionEvent.ACTION_UP:
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(this);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
