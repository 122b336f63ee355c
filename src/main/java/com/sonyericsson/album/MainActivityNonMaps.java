/*
 * The main tabbed Activity when maps are not available, offering a pictures tab and an online tab.
 * Lifecycle and storage callbacks are delegated to a MainActivityHelper, and each tab selection
 * asks that helper to show the album fragment for the matching ViewType. Fragments do not receive
 * key events themselves, so they register KeyEvent.Callback objects through addKeyEventCallback,
 * and onKeyDown and onKeyUp pass each event on to them. setTabsVisible switches between tab and
 * standard navigation and arms a one-shot flag that makes the next onTabSelected do nothing.
 */
package com.sonyericsson.album;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sonyericsson.album.event.KeyEventHandler;
import com.sonyericsson.album.event.StorageEventListener;
import com.sonyericsson.album.tracker.TrackedActivity;
import com.sonyericsson.album.view.ViewType;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivityNonMaps is the main Activity, if Maps is disabled
 */
public class MainActivityNonMaps extends TrackedActivity implements MainTabActivity, AlbumFragment.Callback,
        ActionBar.TabListener, StorageEventListener, KeyEventHandler {

    /**
     * Stored as each tab's tag in setupTabs and read back in onTabSelected to choose the ViewType.
     */
    private enum Tabs {
        camera,
        online
    }

    /**
     * Created in onCreate; every later lifecycle and storage callback relies on it being set.
     */
    private MainActivityHelper mActivityHelper;
    /**
     * Set by setTabsVisible(true) and cleared by the very next onTabSelected, which then changes
     * no fragment.
     */
    private boolean mIgnoreNextTabEvent;
    /**
     * Callbacks in registration order; the list is emptied in onDestroy.
     */
    private final List<KeyEvent.Callback> mListeners = new ArrayList<KeyEvent.Callback>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the superclass restores no saved state and
        // the helper builds the screen afresh.
        super.onCreate(null);
        mActivityHelper = new MainActivityHelper(this);
        mActivityHelper.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityHelper.onPause();
    }

    /**
     * Setup tab action bar
     *
     * @see com.sonyericsson.album.MainTabActivity#setupTabs()
     */
    public void setupTabs() {
        setContentView(R.layout.main);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The camera tab is added first, so it sits leftmost, ahead of the online tab.
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.album_tab_pictures_txt)
                .setTabListener(this)
                .setTag(Tabs.camera));
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.album_tab_online_txt)
                .setTabListener(this)
                .setTag(Tabs.online));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivityHelper.onDestroy();
        mListeners.clear();
    }

    /**
     * As the fragments can not get key events we forward them here
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        // Every listener receives the event even after an earlier one consumed it, and the default
        // Activity handling runs only if none did. Example: listeners A then B, A returns true; B
        // is still called and super.onKeyDown is skipped.
        for (KeyEvent.Callback listener : mListeners) {
            if (listener.onKeyDown(keyCode, event)) {
                isConsumed = true;
            }
        }
        return isConsumed ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * As the fragments can not get key events we forward them here
     *
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        for (KeyEvent.Callback listener : mListeners) {
            if (listener.onKeyUp(keyCode, event)) {
                isConsumed = true;
            }
        }
        return isConsumed ? true : super.onKeyUp(keyCode, event);
    }

    /**
     * Set tabs visible/Invisible
     *
     * @param isVisible, if tabs should be visibe
     */
    public void setTabsVisible(boolean isVisible) {
        if (isVisible) {
            // Set before switching back to tab mode, because that switch can report the current
            // tab as selected again and would otherwise rebuild the fragment already shown.
            mIgnoreNextTabEvent = true;
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        } else {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mIgnoreNextTabEvent) {
            mIgnoreNextTabEvent = false;
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            // Flushes queued fragment transactions so the helper works on the current fragment
            // state before it uses ft.
            fragmentManager.executePendingTransactions();
            Tabs selectedTab = (Tabs)tab.getTag();
            switch (selectedTab) {
                case camera:
                    mActivityHelper.showAlbumFragment(ViewType.CAMERA, ft);
                    break;
                case online:
                    mActivityHelper.showAlbumFragment(ViewType.ONLINE, ft);
                    break;
                default:
                    throw new IllegalArgumentException("Tag not supported: " + tab.getTag());
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onStorageUnavailable() {
        mActivityHelper.onStorageUnavailable();
    }

    @Override
    public void addKeyEventCallback(KeyEvent.Callback keyEventCallback) {
        // Duplicates are kept, so a callback added twice receives each event twice, and each
        // removeKeyEventCallback call removes only one occurrence.
        mListeners.add(keyEventCallback);
    }

    @Override
    public void removeKeyEventCallback(KeyEvent.Callback keyEventCallback) {
        mListeners.remove(keyEventCallback);
    }
}
