/*
 * Base fragment for a two-column RecyclerView grid with an optional empty view, two lazy loader
 * managers and a memory cache. onCreate builds the loaders and the cache, and onViewCreated wires
 * the layout manager, decoration, animator, adapter and click helper. The loaders run between
 * onStart and onStop and are shut down in onDestroy, which also clears the cache unless the
 * activity is changing configuration. setAdapter may be called before or after the view exists. An
 * adapter data observer keeps the empty view in step with the item count. Click and dialog
 * callbacks are no-ops that return false or do nothing.
 */
package com.velnenor.album.cinema.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.album.cinema.common.app.LazyLoaderManager;
import com.velnenor.album.cinema.common.app.MemoryCacheManager;
import com.velnenor.album.cinema.common.dialog.DialogManager;
import com.velnenor.album.cinema.common.dialog.OnDialogResultListener;
import com.velnenor.album.cinema.common.view.Dimensions;
import com.velnenor.album.cinema.common.widget.GridOffsetItemDecoration;
import com.velnenor.album.cinema.common.widget.ItemClickHelper;

import java.util.Objects;

/**
 * A is the adapter type held by setAdapter and returned by getAdapter.
 */
public class BaseGridFragment<A extends RecyclerView.Adapter> extends Fragment implements
        OnDialogResultListener,
        ItemClickHelper.OnItemClickListener {

    /**
     * Default returned by getGridColumns; the loader capacities, layout manager and item
     * decoration all read getGridColumns instead of this constant.
     */
    private static final int GRID_COLUMNS = 2;

    /**
     * Loader capacity is columns times this factor: with 2 columns each loader manager gets 2 × 15
     * = 30.
     */
    private static final int LOADER_CAPACITY_FACTOR = 15;

    /**
     * Parallelism of mLazyLoader only; mTinyLoader is created serial.
     */
    private static final int LOADER_PARALLEL = 5;

    /**
     * Key passed with the activity to MemoryCacheManager.getInstance.
     */
    private static final String CACHE_TAG = "com.velnenor.album.cinema.ui.common.BaseGridFragment:cache";

    private RecyclerView mRecyclerView;

    private A mAdapter;

    private LazyLoaderManager mTinyLoader;

    private LazyLoaderManager mLazyLoader;

    private View mEmptyView;

    private final ItemClickHelper mItemClickHelper = new ItemClickHelper(this);

    private DialogManager mDialogManager;

    private MemoryCacheManager mCacheManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getGridColumns is called here before any view exists, so an override must not depend on
        // the view. With the default of 2 columns this makes a loader of capacity 30 running up to
        // 5 in parallel, plus a serial loader of capacity 30.
        mLazyLoader = LazyLoaderManager.Factory.newLoaderManager(
                getGridColumns(getContext()) * LOADER_CAPACITY_FACTOR, LOADER_PARALLEL);
        mTinyLoader = LazyLoaderManager.Factory.newSerialLoaderManager(
                getGridColumns(getContext()) * LOADER_CAPACITY_FACTOR);
        mCacheManager = MemoryCacheManager.getInstance(getActivity(), CACHE_TAG);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inflated layout must contain a RecyclerView with id android.R.id.list; any other
        // view type fails the cast.
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);

        final GridLayoutManager layoutManager =
                new GridLayoutManager(getContext(), getGridColumns(getContext()));
        mRecyclerView.setLayoutManager(layoutManager);

        final GridOffsetItemDecoration itemDecoration =
                new GridOffsetItemDecoration(getContext(), getGridColumns(getContext()));
        // Passes a 2dp first-column offset to the grid decoration.
        itemDecoration.setFirstColumnOffset(Dimensions.dp(2.0F));
        mRecyclerView.addItemDecoration(itemDecoration);

        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off, items notified as changed are rebound in place without the
        // default crossfade.
        itemAnimator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(itemAnimator);

        // The empty view is optional; setEmptyViewVisibility does nothing while it is null.
        mEmptyView = view.findViewById(android.R.id.empty);
        // Attaches any adapter passed to setAdapter before the view existed.
        mRecyclerView.setAdapter(mAdapter);
        mItemClickHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the child fragment manager, so these dialogs belong to this fragment;
        // getDialogManager returns null until this runs.
        mDialogManager = DialogManager.from(getChildFragmentManager());
        mDialogManager.setOnDialogResultListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loaders resume on start and pause on stop in reverse order, so queued loads do not run
        // while the fragment is stopped.
        mLazyLoader.resume();
        mTinyLoader.resume();
    }

    @Override
    public void onResume() {
        super.onResume();
        setEmptyViewVisibility();
    }

    @Override
    public void onStop() {
        mTinyLoader.pause();
        mLazyLoader.pause();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter and click helper and drops the view references; after this,
        // setAdapter only stores the adapter until a new view is created.
        mRecyclerView.setAdapter(null);
        mItemClickHelper.detachFromRecyclerView();
        mRecyclerView = null;
        mEmptyView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mTinyLoader.shutdown();
        mLazyLoader.shutdown();
        // The cache survives configuration changes such as rotation and is cleared only on a real
        // destroy. requireNonNull throws if the fragment is no longer attached to an activity.
        if (!Objects.requireNonNull(getActivity()).isChangingConfigurations()) {
            mCacheManager.clear();
        }
        super.onDestroy();
    }

    public AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity) getActivity();
    }

    public DialogManager getDialogManager() {
        return mDialogManager;
    }

    /**
     * The observer is moved from the old adapter to the new one so a replaced adapter no longer
     * toggles the empty view. Passing null is allowed and shows the empty view.
     */
    public void setAdapter(A adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
        setEmptyViewVisibility();
    }

    public A getAdapter() {
        return mAdapter;
    }

    public LazyLoaderManager getLazyLoader() {
        return mLazyLoader;
    }

    public LazyLoaderManager getTinyLoader() {
        return mTinyLoader;
    }

    public MemoryCacheManager getCacheManager() {
        return mCacheManager;
    }

    /**
     * Every change notification recomputes the empty-view state, because inserts, removals and
     * full resets can all move the count to or from zero.
     */
    private final RecyclerView.AdapterDataObserver mAdapterDataObserver =
            new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    setEmptyViewVisibility();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount,
                        @Nullable Object payload) {
                    setEmptyViewVisibility();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    setEmptyViewVisibility();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    setEmptyViewVisibility();
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    setEmptyViewVisibility();
                }
            };

    /**
     * The empty view is shown when there is no adapter or it has zero items; otherwise it is set
     * INVISIBLE, not GONE, so it keeps its layout space.
     */
    private void setEmptyViewVisibility() {
        if (mEmptyView != null) {
            if (mAdapter != null && mAdapter.getItemCount() > 0) {
                mEmptyView.setVisibility(View.INVISIBLE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Default no-op that returns false; subclasses override these item callbacks.
     */
    @Override
    public boolean onItemClick(RecyclerView parent, RecyclerView.ViewHolder holder, View view) {
        return false;
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, RecyclerView.ViewHolder holder, View view) {
        return false;
    }

    @Override
    public boolean onItemTouch(RecyclerView parent, RecyclerView.ViewHolder holder, View view,
                               MotionEvent event) {
        return false;
    }

    /**
     * The context argument is ignored here; overrides receive it so they can choose a column
     * count, and the result is read in both onCreate and onViewCreated.
     */
    public int getGridColumns(Context context) {
        return GRID_COLUMNS;
    }

    /**
     * No-op; subclasses override it to handle results from dialogs shown through getDialogManager.
     */
    @Override
    public void onDialogResult(@NonNull String dialogTag, int resultCode, @Nullable Intent data) {
    }
}
