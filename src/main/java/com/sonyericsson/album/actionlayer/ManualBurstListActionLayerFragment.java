/*
 * Shows the items of a burst in a horizontal list, where they can be picked one by one or all
 * together. newInstance requires burst data with an adapter. onCreate wraps that adapter in a
 * ManualBurstItemAdapter that shares mFullscreenImageLoadedPath. setupActionLayerView binds the
 * list and its listeners, and destroyActionLayerView unbinds them. Scrolling keeps the centered
 * index in mCurrentPosition and reports each change to the host. A click scrolls to the item, and
 * updates its selection only when that item is already centered.
 */
package com.sonyericsson.album.actionlayer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.data.ActionLayerData;
import com.sonyericsson.album.actionlayer.data.BurstActionLayerData;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.common.widget.horizontallist.HorizontalListView;
import com.sonyericsson.album.list.AlbumItem;

import java.util.ArrayList;
import java.util.List;

public class ManualBurstListActionLayerFragment extends AbstractActionLayerFragment implements
        HorizontalListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private MultipleSelectionController.MultipleSelectionListener mMultipleSelectionListener;
    private Adapter mAdapter;
    private HorizontalListView mHorizontalListView;
    private static final int INVALID_POSITION = -1;
    private static final int SCROLL_DURATION_MILLIS = 150;
    private static final boolean ANIMATE_WHEN_ITEM_CLICK = true;
    /**
     * The centered item index, or -1 until known. A value set by setAlbumItem before the view
     * exists waits here until setupActionLayerView applies it.
     */
    private int mCurrentPosition = INVALID_POSITION;
    private ManualBurstItemAdapter mManualBurstItemAdapter;
    /**
     * Shared with the item adapter. loadThumbnail adds file URIs here, which lets phone cells load
     * their thumbnails.
     */
    private final List<String> mFullscreenImageLoadedPath = new ArrayList<>();
    private ItemSelectionChangedListener mSelectionChangedListener;

    private AdapterListener mAdapterListener = new AdapterListener() {
        @Override
        public void onAdapterResult(AdapterResult adapterResult) {
            // NOOP
        }

        @Override
        public void onContentChange(Uri uri) {
            if (mManualBurstItemAdapter != null) {
                // Any content change rebinds the whole strip.
                mManualBurstItemAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFirstItemsReady() {
            // NOOP
        }
    };

    /**
     * Create instance of this fragment.
     *
     * @param data a {@link BurstActionLayerData}.
     */
    public static ManualBurstListActionLayerFragment newInstance(ActionLayerData data) {
        // Data of any other type, or burst data without an adapter, makes this throw instead of
        // building a layer with no items.
        Adapter adapter = data.getType() == ActionLayerData.ActionLayerDataType.BURST ?
                        (Adapter)((BurstActionLayerData)data).getAdapter()
                        : null;
        if (adapter == null) {
            throw new IllegalArgumentException("No adapter for burst list layer.");
        }
        ManualBurstListActionLayerFragment fragment = new ManualBurstListActionLayerFragment();
        fragment.setAdapter(adapter);
        return fragment;
    }

    @Override
    protected void onAttachToContext(Context context) {
        super.onAttachToContext(context);
        // Selection changes are only reported when the host implements the listener; otherwise
        // they are dropped.
        if (context instanceof ItemSelectionChangedListener) {
            mSelectionChangedListener = (ItemSelectionChangedListener)context;
        }
    }

    @Override
    protected List<ActionItem> getActions() {
        // This layer shows a list instead of action buttons, so it offers no actions.
        return new ArrayList<>();
    }

    @Override
    public ActionLayerType getType() {
        return ActionLayerType.MANUAL_BURST_LIST_VIEW;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Relies on mAdapter having been set through newInstance before onCreate.
        mManualBurstItemAdapter = new ManualBurstItemAdapter(activity, mAdapter,
                mFullscreenImageLoadedPath);
        if (activity instanceof MultipleSelectionController.MultipleSelectionListener) {
            // Without this listener, the selection methods below return without doing anything.
            mMultipleSelectionListener = (MultipleSelectionController.MultipleSelectionListener)activity;
        }
    }

    @Override
    protected View setupActionLayerView(LayoutInflater inflater, ViewGroup container) {
        View view = super.setupActionLayerView(inflater, container);
        mHorizontalListView = (HorizontalListView)view.findViewById(R.id.manual_burst_list_view);
        mHorizontalListView.setAdapter(mManualBurstItemAdapter);
        mHorizontalListView.setOnScrollListener(this);
        mHorizontalListView.setOnItemClickListener(this);
        mHorizontalListView.setOnItemLongClickListener(this);
        if (mAdapter != null) {
            // setAdapter has already registered the listener, so removing it first keeps a
            // repeated setup from adding it twice.
            mAdapter.removeAdapterListener(mAdapterListener);
            mAdapter.addAdapterListener(mAdapterListener);
        }
        // Jumps without animation to any position stored before the view existed. The -1 default
        // is ignored.
        setSelection(mCurrentPosition);
        return view;
    }

    @Override
    protected void destroyActionLayerView() {
        super.destroyActionLayerView();
        // Clears the list's listeners when the view goes away.
        mHorizontalListView.setOnScrollListener(null);
        mHorizontalListView.setOnItemClickListener(null);
        mHorizontalListView.setOnItemLongClickListener(null);
        if (mAdapter != null) {
            mAdapter.removeAdapterListener(mAdapterListener);
        }
    }

    @Override
    public boolean isMultipleSelectionModeAvailable() {
        return true;
    }

    @Override
    public void setAlbumItem(AlbumItem item) {
        super.setAlbumItem(item);
        setSelection(item);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.removeAdapterListener(mAdapterListener);
        }
        mAdapter = adapter;
        // Any selections left on the adapter are cleared whenever it is attached to this layer.
        mAdapter.clearSelections();
        mAdapter.addAdapterListener(mAdapterListener);
    }

    @Override
    public void dispatchSelectedItemIndex(int selectionIndex) {
        updateSelectedState(selectionIndex);
    }

    @Override
    public void dispatchSelectAllItems() {
        if (mMultipleSelectionListener == null) {
            return;
        }
        mMultipleSelectionListener.onAllItemsSelected(mAdapter);
        // Only on-screen cells are rebound. Off-screen cells pick up the new state when the list
        // binds them later.
        int numChildNodes = mHorizontalListView.getChildCount();
        // Only update the selected items that are inside the view.
        for (int index = 0; index < numChildNodes; index++) {
            // Child index plus the first visible position gives the adapter position. For example,
            // child 1 with first visible 3 is item 4.
            mManualBurstItemAdapter.getView(
                    mHorizontalListView.getFirstVisiblePosition() + index,
                    mHorizontalListView.getChildAt(index), mHorizontalListView);
        }
    }

    @Override
    public void onScroll(HorizontalListView listView, int firstVisibleItem, int centerItem,
            int lastVisibleItem, int totalItemCount) {
        // Only a change of the centered item is reported, so small scrolls that keep the same
        // center send nothing.
        if (mCurrentPosition != centerItem) {
            mCurrentPosition = centerItem;
            dispatchItemSelectionChanged(mCurrentPosition);
        }
    }

    private void dispatchItemSelectionChanged(int index) {
        if (mSelectionChangedListener != null) {
            mSelectionChangedListener.onItemSelectionChanged(index);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mCurrentPosition changes only through onScroll, so the check below compares against the
        // center before the scroll. With item 2 centered, clicking 5 only starts a 450 ms scroll,
        // while clicking 2 updates its selection.
        setSelection(mCurrentPosition, position, ANIMATE_WHEN_ITEM_CLICK);
        if (mCurrentPosition == position) {
            updateSelectedState(position);
        }
    }

    private void setSelection(AlbumItem albumItem) {
        if (albumItem == null) {
            return;
        }
        if (mHorizontalListView == null) {
            // Without a view, only the position is recorded. setupActionLayerView applies it
            // later.
            mCurrentPosition = mAdapter.getPosition(albumItem.getContentUri());
            return;
        }
        int visiblePosition = mHorizontalListView.getCenterVisiblePosition();
        int nextPosition = mAdapter.getPosition(albumItem.getContentUri());
        // No scroll is started when the item is already at the center.
        if (visiblePosition != nextPosition) {
            setSelection(mCurrentPosition, nextPosition, ANIMATE_WHEN_ITEM_CLICK);
        }
    }

    private void setSelection(int nextPosition) {
        setSelection(mCurrentPosition, nextPosition, false);
    }

    /**
     * Set current selection index
     *
     * @param currentPosition The current selected index
     * @param nextPosition The next selected index
     * @param smoothScroll If <code>true</code> execute smooth scroll.
     */
    private void setSelection(int currentPosition, int nextPosition, boolean smoothScroll) {
        if (mHorizontalListView == null) {
            return;
        }
        if (nextPosition == INVALID_POSITION) {
            return;
        }
        if (!smoothScroll) {
            // A non-animated jump needs no duration.
            mHorizontalListView.setSelection(nextPosition, smoothScroll);
            return;
        }

        // Each step between positions takes 150 ms. From 2 to 5 gives 450 ms. From the unknown
        // position -1 to 4, the count starts at 0 and gives 600 ms.
        int duration = currentPosition == INVALID_POSITION ?
                nextPosition * SCROLL_DURATION_MILLIS
                : Math.abs(currentPosition - nextPosition) * SCROLL_DURATION_MILLIS;
        mHorizontalListView.setSelection(nextPosition, smoothScroll, duration);
    }

    private void updateSelectedState(int index) {
        if (mMultipleSelectionListener == null) {
            return;
        }
        // Non-AlbumItem entries are not reported, but their cell is still rebound below.
        Object object = mAdapter.getItem(index);
        if (object instanceof AlbumItem) {
            AlbumItem item = (AlbumItem)object;
            mMultipleSelectionListener.onItemSelected(mAdapter, index, item);
        }
        // Converts the adapter index to the index of the visible child, so getView can refresh
        // that cell's badge in place.
        int childViewIndex = index - mHorizontalListView.getFirstVisiblePosition();
        mManualBurstItemAdapter.getView(index,
                mHorizontalListView.getChildAt(childViewIndex), mHorizontalListView);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        setSelection(mCurrentPosition, position, ANIMATE_WHEN_ITEM_CLICK);
        if (mCurrentPosition == position) {
            updateSelectedState(position);
        }
        // Returning true consumes the long click, so it behaves the same as a click.
        return true;
    }

    @Override
    protected void onBackPressed() {
    }

    @Override
    protected int getContentViewId() {
        return R.id.manual_burst_list_view_action_layer_content;
    }

    @Override
    public int getInitialVisibility() {
        return View.VISIBLE;
    }

    @Override
    protected int getLayout() {
        return R.layout.manual_burst_list_view_action_layer;
    }

    public void loadThumbnail(int position) {
        Object item = mAdapter.getItem(position);
        if (item instanceof AlbumItem) {
            // Recording the URI allows a phone cell to load its thumbnail, and the rebind below
            // starts that load for the visible cell.
            mFullscreenImageLoadedPath.add(((AlbumItem)item).getFileUri());
            int childIndex = position - mHorizontalListView.getFirstVisiblePosition();
            mManualBurstItemAdapter.getView(position,
                    mHorizontalListView.getChildAt(childIndex), mHorizontalListView);
        }
    }

    /**
     * Callback listener for selection changed.
     */
    public interface ItemSelectionChangedListener {

        /**
         * On item selection changed.
         *
         * @param index The index of newly selected item.
         */
        void onItemSelectionChanged(int index);
    }
}
