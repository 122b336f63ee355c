/*
 * The main tabbed Activity when maps are enabled, built on a map-capable activity base so a
 * MapView can be hosted. It mirrors the non-maps variant's lifecycle delegation to
 * MainActivityHelper, key-event forwarding and one-shot tab suppression. It also adds a Places tab
 * when Google Maps is installed, and onMapViewRequested hands the Places fragment one lazily
 * created MapView. The public mGlobeStarted flag blocks fragment changes from tab selections while
 * it is true, and onCreate and onResume reset it to false.
 */
package com.sonyericsson.album;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.android.maps.MapView;
import com.sonyericsson.album.event.KeyEventHandler;
import com.sonyericsson.album.event.StorageEventListener;
import com.sonyericsson.album.places.MapViewFactory;
import com.sonyericsson.album.places.PlacesFragment;
import com.sonyericsson.album.tracker.TrackedMapActivity;
import com.sonyericsson.album.util.MapsConfig;
import com.sonyericsson.album.util.fragment.FragmentHandler;
import com.sonyericsson.album.view.ViewType;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivityWithMap is the main Activity, if Maps is enabled
 */
public class MainActivityWithMaps extends TrackedMapActivity implements MainTabActivity,
        AlbumFragment.Callback, PlacesFragment.Callback, ActionBar.TabListener,
        StorageEventListener, KeyEventHandler {

    /**
     * While true, onTabSelected ignores the selection entirely; it is reset to false in both
     * onCreate and onResume.
     */
    public boolean mGlobeStarted;
    private MainActivityHelper mActivityHelper;
    /**
     * One MapView per activity instance, created on the first request and released in onDestroy.
     */
    private MapView mMapView;
    private boolean mIgnoreNextTabEvent;
    private final List<KeyEvent.Callback> mListeners = new ArrayList<KeyEvent.Callback>();

    /**
     * Declaration order is not tab order: setupTabs places the places tab between camera and
     * online.
     */
    private enum Tabs {
        camera,
        online,
        places
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of savedInstanceState, so no saved state is restored and the
        // helper rebuilds the screen.
        super.onCreate(null);
        mGlobeStarted = false;
        mActivityHelper = new MainActivityHelper(this);
        mActivityHelper.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGlobeStarted = false;
        mActivityHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityHelper.onPause();
    }

    /**
     * Set up tab action bar
     *
     * @see com.sonyericsson.album.MainTabActivity#setupTabs()
     */
    public void setupTabs() {
        setContentView(R.layout.main);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.album_tab_pictures_txt)
                .setTabListener(this)
                .setTag(Tabs.camera));
        // The tabs are therefore either camera, places, online, or only camera, online when Google
        // Maps is missing.
        if (MapsConfig.isGoogleMapsInstalled(this)) {
            actionBar.addTab(actionBar.newTab()
                    .setText(R.string.album_tab_places_txt)
                    .setTabListener(this)
                    .setTag(Tabs.places));
        }
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.album_tab_online_txt)
                .setTabListener(this)
                .setTag(Tabs.online));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivityHelper.onDestroy();
        // Cleared so a MapView is never handed out after destruction; a new request would create a
        // fresh one.
        mMapView = null;
        mListeners.clear();
    }

    @Override
    public MapView onMapViewRequested() {
        // Every call after the first returns the same instance, so the places fragment reuses one
        // MapView instead of creating one per request.
        if (mMapView == null) {
            mMapView = MapViewFactory.createMapView(this);
        }
        return mMapView;
    }

    /**
     * As the fragments can not get key events we forward them here
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        // Every listener is called even after one consumes the event; super runs only when none
        // returned true.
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
            // Set before switching to tab mode, so the selection event that switch can produce
            // does not rebuild the shown fragment.
            mIgnoreNextTabEvent = true;
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        } else {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // Required by the map activity base; this screen never shows a route.
        return false;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mIgnoreNextTabEvent) {
            mIgnoreNextTabEvent = false;
        } else if (!mGlobeStarted) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.executePendingTransactions();
            Tabs selectedTab = (Tabs)tab.getTag();
            switch (selectedTab) {
                case camera:
                    mActivityHelper.showAlbumFragment(ViewType.CAMERA, ft);
                    break;
                case places:
                    // Places first clears the whole fragment back stack, then adds the places
                    // fragment under the tag "places" within ft.
                    FragmentHandler.popCompleteStack(getFragmentManager());
                    mActivityHelper.addFragment("places", ViewType.PLACES, ft, false);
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
    public void addKeyEventCallback(KeyEvent.Callback callback) {
        // Duplicate registrations are kept; each remove call drops only the first matching entry.
        mListeners.add(callback);
    }

    @Override
    public void removeKeyEventCallback(KeyEvent.Callback callback) {
        mListeners.remove(callback);
    }
}
