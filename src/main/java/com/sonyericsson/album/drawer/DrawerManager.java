package com.sonyericsson.album.drawer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.debug.monkey.MonkeySetting;
import com.sonyericsson.album.debug.monkey.MonkeyUtils;
import com.sonyericsson.album.ui.layout.BidiHelper;
import com.sonyericsson.album.ui.layout.FooterLayout;
import com.sonyericsson.album.util.BarUtils;

/**
 * Drawer manager class. Should be instantiated by the {@link Activity}.
 * Contains helper methods to deal with the drawer.
 *
 * Needs to have {@link #createDrawer(LayoutInflater, DrawerLayout)} and {@link #destroy()} called.
 */
public class DrawerManager implements DrawerFooter.OnItemClickedListener, OnMenuButtonClickListener {
    private static final long LOAD_DELAY = 1000; // ms
    /**
     * One handler shared by every DrawerManager instance. onPause clears all pending work on it,
     * including runnables posted by other instances.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;

    private final boolean mIsRtlAlphabet;
    private ListView mDrawerList;
    private FooterLayout mDrawerRelativeLayout;
    private DrawerFooter mFooter;
    private DrawerLayout mDrawerLayout;
    private DrawerStatusListener mDrawerStatusListener;
    private boolean mIsDrawerVisible;
    private boolean mIsDrawerOpen;
    private boolean mIsDrawerEnabled;
    private boolean mIsCreated;
    private DrawerHighlight mHighlight;
    private DrawerItemHandler mDrawerItemHandler;
    private OnlineItemPrefsHelper mOnlineItemPrefsHelper;
    private boolean mIsPaused;
    /**
     * Starts as START, so the first content change applies START to the highlight. From then on it
     * stays NONE until setFutureHighlightAction is called again.
     */
    private DrawerHighlight.Action mFutureDrawerHighlightAction = DrawerHighlight.Action.START;

    /**
     * Creates a new drawer manager. Note that this class doesn't do anything but setting a
     * dummy listener and determines the locale writing mode. A drawer and associated layout must
     * be created with {@link #createDrawer(LayoutInflater, DrawerLayout)}.
     *
     * @param activity the activity which will own the drawer.
     */
    public DrawerManager(Activity activity) {
        mActivity = activity;
        // Drawer callbacks call the listener without a null check. This placeholder covers them
        // until setDrawerListener is called, and destroy restores it.
        mDrawerStatusListener = new DummyListener();
        mIsRtlAlphabet = BidiHelper.isRtl(mActivity.getApplicationContext());
    }

    /**
     * Creates the drawer, parses the layout file and prepares the structure of the UI.
     * An exception is thrown if the activity doesn't contain the required drawer structure.
     *
     * @param inflater Inflater needed to create views.
     * @param drawerLayout Drawer layout which the drawer is part of
     */
    public void createDrawer(LayoutInflater inflater, DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
        mDrawerList = (ListView)mActivity.findViewById(R.id.left_drawer);
        mDrawerRelativeLayout = (FooterLayout)mActivity.findViewById(R.id.drawer_relative_layout);
        mDrawerRelativeLayout.init(mActivity);
        mFooter = new DrawerFooter(mActivity.getContentResolver(), mDrawerRelativeLayout);
        mFooter.setOnItemClickedListener(this);
        mFooter.setOnMenuButtonClickListener(this);

        mOnlineItemPrefsHelper = new OnlineItemPrefsHelper(mActivity);

        // These checks throw before any listener is attached and before mIsCreated is set. After a
        // failed create, updateDrawer, adjustLayout and destroy do nothing.
        if (mDrawerLayout == null) {
            throw new IllegalStateException("No drawer in main.xml");
        } else if (mDrawerList == null) {
            throw new IllegalStateException("No List component in drawer");
        }
        // Add drawer title
        setDrawerTitle();

        // The list stays unfocusable while the drawer is closed. onDrawerOpened makes it focusable
        // and onDrawerClosed reverts this.
        mDrawerLayout.setFocusable(false);
        mDrawerList.setFocusable(false);

        updateDimensions(mActivity.getResources().getConfiguration());

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            // True until the first slide event of an opening has been handled. It is reset only
            // when the offset returns to 0.
            private boolean mOnDrawerSlideOut = true;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Only for right-to-left scripts in landscape, and only once per opening. The
                // drawer is then brought to the front and laid out again.
                boolean isDrawerRepublished = mIsRtlAlphabet && mOnDrawerSlideOut
                        && mActivity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;

                if (isDrawerRepublished) {
                    mDrawerLayout.bringChildToFront(drawerView);
                    drawerView.requestLayout();
                    mOnDrawerSlideOut = false;
                } else if (slideOffset == 0f) {
                    mIsDrawerVisible = false;
                    drawerView.requestLayout();
                } else if (!mIsDrawerVisible) {
                    mIsDrawerVisible = true;
                    drawerView.requestLayout();
                }

                // This is kept apart from the branches above, so a fully closed drawer re-arms the
                // front-bringing even when the first branch ran.
                if (slideOffset == 0f) {
                    mOnDrawerSlideOut = true;
                }

                mDrawerStatusListener.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerList.setFocusable(true);
                if (!mDrawerList.hasFocus()) {
                    requestFocus();
                }
                mIsDrawerOpen = true;
                mDrawerStatusListener.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerList.setFocusable(false);
                mIsDrawerOpen = false;
                mDrawerStatusListener.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                mDrawerStatusListener.onDrawerStateChanged(newState);
            }
        });

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The highlight moves to the clicked position even when the adapter returns null
                // for it. Only the listener call is skipped then.
                mDrawerLayout.closeDrawer(mDrawerRelativeLayout);
                DrawerItem item = (DrawerItem)mDrawerList.getAdapter().getItem(position);
                mHighlight.set(position, mDrawerList);
                if (item != null) {
                    mDrawerStatusListener.onDrawerItemSelected(item);
                }
            }
        });

        DrawerAdapter adapter =
                new DrawerAdapter(inflater, mActivity);
        adapter.setOnMenuButtonClickListener(this);
        mDrawerList.setAdapter(adapter);

        // The default is ALL_CONTENT, and an unrecognised or empty shortcut extra keeps it. The
        // cloud action is checked last, so it overrides any shortcut.
        DrawerType type = DrawerType.ALL_CONTENT;
        String drawerShortcut = mActivity.getIntent().getStringExtra(
                mActivity.getResources().getString(R.string.album_shortcut_extra));
        if (!TextUtils.isEmpty(drawerShortcut)) {
            if (drawerShortcut.equals(
                    mActivity.getString(R.string.album_shortcut_extra_xperia_camera))) {
                type = DrawerType.XPERIA_CAMERA;
            } else if (drawerShortcut.equals(
                    mActivity.getString(R.string.album_shortcut_extra_folders))) {
                type = DrawerType.FOLDERS;
            } else if (drawerShortcut.equals(
                    mActivity.getString(R.string.album_shortcut_extra_videos))) {
                type = DrawerType.VIDEOS;
            }
        }

        String action = mActivity.getIntent().getAction();

        if (TextUtils.equals(action, mActivity.getResources()
                .getString(R.string.album_intent_main_view_action_show_cloud_amazon))) {
            type = DrawerType.AMAZON_PRIME_PHOTOS;
        }

        // mHighlight exists only after createDrawer. The setHighlight and clearHighlight methods,
        // and item clicks, need createDrawer to have run.
        mHighlight = new DrawerHighlight(type);
        mIsCreated = true;
    }

    @Override
    public void onItemClicked(DrawerItem item) {
        mDrawerStatusListener.onDrawerItemSelected(item);
    }

    @Override
    public void onMenuButtonClick(View view, final DrawerItem item) {
        MenuInflater menuInfationflater = new MenuInflater(mActivity);

        PopupMenu popupMenu = new PopupMenu(mActivity, view);
        menuInfationflater.inflate(R.menu.extensions_popup, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // With this monkey setting, the menu click is consumed and nothing is hidden.
                if (MonkeyUtils.isDisabled(MonkeySetting.DISCONNECT_SERVICE)) {
                    return true;
                }
                // Hiding an item stores false for it in preferences: the component key for
                // extensions, the service name for social and cloud items.
                switch (item.getType()) {
                    case EXTENSION:
                        ExtensionHelper.setEnabledByPrefs(mActivity, item, false);
                        break;
                    case SOCIAL_CLOUD:
                        String pkgServiceName = item.getServiceName();
                        mOnlineItemPrefsHelper.putAndApply(pkgServiceName, false);
                        break;
                    default:
                        // Only EXTENSION and SOCIAL_CLOUD items may open this popup. Any other
                        // type throws when the menu item is clicked.
                        throw new IllegalArgumentException("Can not handle type: " + item.getType());
                }
                Toast.makeText(mActivity, R.string.operator_service_hidden_information,
                        Toast.LENGTH_LONG).show();
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Sets the drawer status listener which will always be notified when the
     * {@link DrawerLayout.DrawerListener} is triggered.
     *
     * @param listener the listener which will receive updates.
     */
    public void setDrawerListener(DrawerStatusListener listener) {
        // Must not be null, since drawer events call it unchecked.
        mDrawerStatusListener = listener;
    }

    /**
     * Enables the drawer.
     */
    public void enableDrawer() {
        // Unlock the drawer
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // Remembered so that onResume and configuration changes can reapply the lock mode.
        mIsDrawerEnabled = true;
    }

    /**
     * Disables the drawer.
     */
    public void disableDrawer() {
        // Lock the drawer in closed position
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mIsDrawerEnabled = false;
    }

    /**
     * A method that should be called on {@link Activity#onConfigurationChanged(Configuration)}.
     *
     * @param newConfig the configuration
     */
    public void configurationChanged(Configuration newConfig) {
        updateDrawer(newConfig);
    }

    /**
     * A method that should be called on
     * {@link Activity#onMultiWindowModeChanged(boolean, Configuration)}.
     *
     * @param newConfig the configuration
     */
    public void onMultiWindowModeChanged(Configuration newConfig) {
        updateDrawer(newConfig);
    }

    private void updateDrawer(Configuration configuration) {
        if (!mIsCreated) {
            return;
        }
        mDrawerRelativeLayout.requestLayout();
        updateDimensions(configuration);
        // Reapplies the remembered lock mode after the configuration change.
        enableDrawer(mIsDrawerEnabled);
    }

    /**
     * Adjusts the layout of the drawer.
     */
    public void adjustLayout() {
        if (!mIsCreated) {
            return;
        }
        mDrawerRelativeLayout.requestLayout();
    }

    private void createDrawerItemHandler() {
        // Idempotent while resumed. onPause closes the handler and sets it to null, so the next
        // onResume builds a new one.
        if (mDrawerItemHandler != null) {
            return;
        }
        mDrawerItemHandler = new DrawerItemHandler(mActivity.getApplicationContext(),
                new DrawerObserver() {
                    @Override
                    public void onContentChange() {
                        // The footer is updated before the list. A pending future action takes
                        // priority and is used once. Otherwise the highlight is refreshed only
                        // when the adapter count differs from the number of items passed to it.
                        DrawerItem[] itemsFooter = mDrawerItemHandler.getFooterItems();
                        mFooter.toggleVisibility(itemsFooter);

                        DrawerAdapter adapter = (DrawerAdapter)mDrawerList.getAdapter();
                        DrawerItem[] itemsList = mDrawerItemHandler.getItems();
                        adapter.setData(itemsList);
                        adapter.notifyDataSetChanged();
                        Logger.d(LogCat.DRAWER, "Notified adapter of content changes");

                        if (hasFutureHighlightAction()) {
                            useFutureHighlightAction();
                        } else {
                            int count = adapter.getCount();
                            if (itemsList.length != count) {
                                mHighlight.refresh(mDrawerList);
                            }
                        }
                    }
                });
    }

    /**
     * Prepare the drawer for usage. This creates a new instance of the backend
     * component if needed and schedules loading of the drawer items.
     */
    public void onResume() {
        mIsPaused = false;
        createDrawerItemHandler();
        enableDrawer(mIsDrawerEnabled);

        // Defer the load of the drawer items
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != mDrawerItemHandler) {
                    mDrawerItemHandler.load();
                }
            }
        }, LOAD_DELAY);
    }

    /**
     * Called when the drawer should be inactive, for example in
     * {@link Activity#onPause()}. This will close the backend component and
     * clean up.
     */
    public void onPause() {
        mIsPaused = true;
        if (mDrawerItemHandler != null) {
            mDrawerItemHandler.close();
            mDrawerItemHandler = null;
        }
        // Removes every pending runnable on the shared handler, including a deferred load that has
        // not run yet.
        sMainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets a new drawer highlight
     *
     * @param action the new drawer highlight
     */
    public void setHighlight(DrawerHighlight.Action action) {
        mHighlight.set(action, mDrawerList);
    }

    /**
     * Set a new drawer highlight based on the given type.
     *
     * @param type drawer type to highlight
     */
    public void setHighlight(DrawerType type) {
        mHighlight.set(type, mDrawerList);
    }

    /**
     * Clears the drawer highlight.
     */
    public void clearHighlight() {
        mHighlight.clear(mDrawerList);
    }

    /**
     * Toggles the drawer.
     */
    public void toggleDrawer() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    /**
     * Opens the drawer.
     */
    public void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Closes the drawer.
     */
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Checks if it is possible to toggle the drawer. Requires the drawer to be enabled
     * and in a non paused state.
     *
     * @return True if it is possible to toggle the drawer
     */
    public boolean isDrawerAvailable() {
        // Both conditions are needed: a resumed but locked drawer is unavailable, and so is an
        // unlocked drawer while paused.
        return mIsDrawerEnabled && !mIsPaused;
    }

    /**
     * Cleanup for drawer, to stop observers for example.
     */
    public void destroy() {
        if (!mIsCreated) {
            return;
        }
        // The item handler is not touched here; onPause closes it.
        mDrawerRelativeLayout.destroy();
        mFooter.destroy();
        mDrawerStatusListener = new DummyListener();
    }

    /**
     * States if the drawer is open.
     *
     * @return True if it is open.
     */
    public boolean isDrawerOpen() {
        return mIsDrawerOpen;
    }

    /**
     * Sets a new drawer highlight action for the future.
     *
     * @param futureAction the new action
     */
    public void setFutureHighlightAction(DrawerHighlight.Action futureAction) {
        mFutureDrawerHighlightAction = futureAction;
    }

    /**
     * Whether the drawer lists has focus.
     *
     * @return True if drawer has focus.
     */
    public boolean isFocused() {
        // Needs createDrawer to have run, because both views are assigned there.
        return mDrawerList.isFocused() || mFooter.isFocused();
    }

    /**
     * focus the drawer.
     */
    public void requestFocus() {
        mDrawerList.requestFocus();
    }

    /**
     * One-shot: the action is applied once and then cleared to NONE.
     */
    private void useFutureHighlightAction() {
        mHighlight.set(mFutureDrawerHighlightAction, mDrawerList);
        mFutureDrawerHighlightAction = DrawerHighlight.Action.NONE;
    }

    private boolean hasFutureHighlightAction() {
        return mFutureDrawerHighlightAction != DrawerHighlight.Action.NONE;
    }

    private void updateDimensions(Configuration configuration) {
        int statusBarHeight = BarUtils.getStatusBarHeight(mActivity);
        float navBarHeight = BarUtils.getNavigationBarHeight(mActivity);
        // The top inset is the status bar height and the bottom inset is the navigation bar
        // height. The float is truncated, e.g. 47.9f becomes 47 px.
        mDrawerRelativeLayout.setPadding(0, statusBarHeight, 0, (int)navBarHeight);
    }

    private void enableDrawer(boolean isDrawerEnabled) {
        if (isDrawerEnabled) {
            enableDrawer();
        } else {
            disableDrawer();
        }
    }

    private void setDrawerTitle() {
        // The same title is set for both edges, so it holds whichever side the drawer is laid out
        // on.
        mDrawerLayout.setDrawerTitle(Gravity.START, mActivity.getString(R.string.album_app_name_txt));
        mDrawerLayout.setDrawerTitle(Gravity.END, mActivity.getString(R.string.album_app_name_txt));
    }
}
