/*
 * Drives the picker's pinch-zoomable photo grid. Once the default rendering resources are ready,
 * it builds item pools, an adapter, a grouped layout and the grid UI base, attaches them to the
 * renderer root and input dispatcher, and resumes the grid and adapter. The mIsSetup flag records
 * that this setup has run; lifecycle, key, focus and layout calls check it before touching the
 * grid or adapter. Pause stops both, reinit restarts them, and destroy closes the adapter. A tap
 * goes through the adapter to the item-picked listener, and each adapter result starts the grid,
 * shows a message for empty outcomes and notifies the result listener.
 */
package com.sonyericsson.album.picker.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.album.AbstractAlbumScenicApp;
import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.GridAdapterFactory;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.animation.AlbumAnimator;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.pinchgrid.PinchGridUiBase;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ScrollResumeInfo;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.common.OnItemClickedListener;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.ui.DividerItemFactory;
import com.sonyericsson.album.ui.GridItemFactory;
import com.sonyericsson.album.ui.banner.BannerUiItemFactory;
import com.sonyericsson.album.ui.layout.GroupLayout;
import com.sonyericsson.scenic.ui.input.UiDispatcher;

/**
 * Application class representing photo pinch overview UI in picker
 *
 */
public class PickerScenicApp extends AbstractAlbumScenicApp implements ScrollUiBase.ScrollUiBaseListener, OnItemClickedListener, AdapterListener {

    private OnItemPickedListener mOnItemPickedListener;

    private OnAdapterResultListener mOnAdapterResultListener;

    private PinchGridUiBase mPinchGridUiBase;

    private GroupLayout mPinchGridLayout;

    private Adapter mAdapter;

    /**
     * True from the end of the setup in onDefaultStuffInitiated until destroy closes the adapter;
     * the lifecycle, key, focus and layout methods check it so they do nothing before the grid and
     * adapter exist.
     */
    private boolean mIsSetup;

    /**
     * Receives the grid, divider and banner item factories during setup and is handed to the
     * adapter; destroy releases it and sets the field to null.
     */
    private ItemPools mPools = new ItemPools();

    public PickerScenicApp(final AppCompatActivity activity, final UiDispatcher dispatcher, final LayoutSettings layout) {
        super(activity, dispatcher, layout, null);
        mIsSetup = false;
    }

    /**
     * Sets an {@link PickerScenicApp.OnItemPickedListener} that will be notified when item is picked.
     *
     * @param l the listener
     */
    public void setOnItemPickedListener(final OnItemPickedListener l) {
        mOnItemPickedListener = l;
    }

    /**
     * Set an {@link PickerScenicApp.OnAdapterResultListener}
     * that will be notified when adapter call back on a result.
     *
     * @param l the listener
     */
    public void setOnAdapterResultListener(final OnAdapterResultListener l) {
        mOnAdapterResultListener = l;
    }

    /**
     * Chooses which media the adapter lists: only when the launching intent carries the boolean
     * extra "places_add_geotag" set to true are all public properties used; with no intent, or the
     * extra missing or false, only image properties are used.
     */
    private Properties[] getProperties() {
        Intent intent = mActivity.getIntent();
        if (intent != null && intent.getBooleanExtra("places_add_geotag", false)) {
            return PropertiesCreator.getAllPublicProperties(mActivity);
        }
        return PropertiesCreator.getImagesProperties(mActivity);
    }

    @Override
    public void onDefaultStuffInitiated() {
        mPinchGridUiBase = new PinchGridUiBase(mActivity);
        mPinchGridUiBase.setOnItemClickedListener(this);
        // The grid becomes the active UI base seen by the inherited code.
        mActiveUiBase = mPinchGridUiBase;
        mPools.addFactory(new GridItemFactory(mDefaultStuff));
        mPools.addFactory(new DividerItemFactory(mDefaultStuff));
        mPools.addFactory(new BannerUiItemFactory(mDefaultStuff));
        // The adapter receives the pools after all three factories are added, together with the
        // properties chosen by getProperties, and reports back to this class through
        // addAdapterListener.
        mAdapter = GridAdapterFactory.createAdapter(mActivity, mUiItemRequester, mPools, getProperties());
        mAdapter.addAdapterListener(this);
        mPinchGridLayout = new GroupLayout(mLayoutSettings, 0);
        // The layout and the grid share one adapter instance.
        mPinchGridLayout.setAdapter(mAdapter);
        mPinchGridUiBase.setAdapter(mAdapter);
        // Attaching the grid root to the renderer makes it drawn, and setting it as the
        // dispatcher's UI root routes input to it.
        getRendererRoot().addChild(mPinchGridUiBase.getRoot());
        mUiDispatcher.setUiRoot(mPinchGridUiBase);
        // PinchGridUiBase.init casts this layout to GroupLayout to build its pinch container; the
        // final true enables two-finger scrolling.
        mPinchGridUiBase.init(mDefaultStuff, mPinchGridLayout, new AlbumAnimator(), true);
        // The first resume uses animation 3, while reinit uses 0; passing this as listener lets
        // onUiBaseResumed show the no-content message.
        ScrollResumeInfo info = new ScrollResumeInfo().animation(3).listener(this);
        mPinchGridUiBase.resume(info);
        mAdapter.resume();
        // Applies the focus state that onFocusChanged may have stored before setup finished.
        mPinchGridUiBase.onFocusChanged(mIsFocused);
        mIsSetup = true;
        super.onDefaultStuffInitiated();
    }

    @Override
    public void onResume() {
        // Do nothing, adapter is resumed only during setup or reinit
    }

    @Override
    public void reinit(final boolean resume) {
        super.reinit(resume);
        // Before setup there is nothing to restart; the first resume happens in
        // onDefaultStuffInitiated.
        if (mIsSetup) {
            if (resume) {
                // Items are resumed only when resume is true, but the grid, its surface and the
                // adapter are restarted on every reinit after setup.
                mPinchGridUiBase.resumeItems();
            }
            ScrollResumeInfo info = new ScrollResumeInfo().animation(0).listener(this);
            mPinchGridUiBase.resume(info);
            mPinchGridUiBase.surfaceChanged();
            mAdapter.resume();
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Do Nothing
        return false;
    }

    @Override
    public void onPause() {
        if (mIsSetup) {
            // The grid is paused with this as listener, whose onUiBasePaused ignores the callback,
            // and the adapter is paused before the base class pauses.
            mPinchGridUiBase.pause(this, 0);
            mAdapter.pause();
        }
        super.onPause();
    }

    @Override
    public void destroy() {
        super.destroy();
        mPools.destroy();
        mPools = null;
        // The adapter exists only after setup, so it is closed only then; clearing mIsSetup turns
        // the guarded methods into no-ops afterwards.
        if (mIsSetup) {
            mAdapter.close();
            mAdapter = null;
            mIsSetup = false;
        }
    }

    @Override
    public void onUiBasePaused(final ScrollUiBase<?> uiBase) {
        // don't care
    }

    @Override
    public void onUiBaseResumed(final ScrollUiBase<?> uiBase) {
        // After any resume of the grid, an adapter holding zero items shows the no-content string
        // on the grid.
        if (mIsSetup && mAdapter.getSize() == 0) {
            uiBase.showMessage(mActivity.getResources().getString(R.string.album_toast_no_content_txt));
        }
    }

    @Override
    public void onItemClicked(final int index) {
        if (mOnItemPickedListener != null) {
            Object item = mAdapter.getItem(index);
            // Any item that is not an AlbumItem reaches the listener as null, so listeners must
            // accept null.
            AlbumItem albumItem = (item instanceof AlbumItem) ? (AlbumItem) item : null;
            mOnItemPickedListener.onItemPicked(albumItem);
        }
    }

    @Override
    public void onItemLongPressed(int inIndex) {
        // Do Nothing
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (mIsSetup) {
            // Before setup, key presses are reported as unhandled.
            return mPinchGridUiBase.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return false;
    }

    @Override
    public void onFocusChanged(final boolean hasFocus) {
        if (mIsSetup) {
            mPinchGridUiBase.onFocusChanged(hasFocus);
        }
        // Stored even before setup, so onDefaultStuffInitiated can apply it to the new grid.
        mIsFocused = hasFocus;
    }

    @Override
    public void onFocusCancelled() {
        if (mIsSetup) {
            mPinchGridUiBase.onFocusCancelled();
        }
    }

    @Override
    public void onAccessibilityFocusChanged(final boolean focus) {
        super.onAccessibilityFocusChanged(focus);
        if (mIsSetup) {
            mPinchGridUiBase.onAccessibilityFocusChanged(focus);
        }
    }

    @Override
    public void onFirstItemsReady() {
        mPinchGridUiBase.start();
    }

    @Override
    public void onAdapterResult(final AdapterResult result) {
        // The grid is started for every result; only EMPTY and ERROR_EMPTY also show the result's
        // message, while other statuses show nothing.
        mPinchGridUiBase.start();
        switch (result.getStatus()) {
        case EMPTY:
        case ERROR_EMPTY:
            mPinchGridUiBase.showMessage(result.getMessage());
            break;
        default:
            break;
        }
        // The listener learns only that a result arrived, after the grid has handled it.
        if (mOnAdapterResultListener != null) {
            mOnAdapterResultListener.onAdapterResult();
        }
    }

    @Override
    public void onContentChange(final Uri newData) {
        mPinchGridUiBase.handleContentChange();
    }

    /**
     * Updates the layout settings and the grid dimensions for the given activity.
     */
    public void adjustLayout(Activity activity) {
        // Does nothing until setup; the layout settings are updated first so the grid recomputes
        // its dimensions from the new values.
        if (mIsSetup) {
            updateLayoutSettings(activity);
            mPinchGridUiBase.updateDimensions();
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return false;
    }

    /**
     * A listener for when item is picked.
     */
    public interface OnItemPickedListener {
        /**
         * Called when an item is picked.
         *
         * @param item The picked item.
         */
        void onItemPicked(AlbumItem item);
    }

    /**
     * A listener for when the adapter has one result.
     */
    public interface OnAdapterResultListener {
        /** Called when adapter call back on a result */
        void onAdapterResult();
    }
}
