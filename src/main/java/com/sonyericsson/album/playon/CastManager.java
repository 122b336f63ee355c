/*
 * Discovers, selects and tears down cast routes (Google Cast, plus DLNA renderers when that
 * dependency is present) through the shared MediaRouter, and exposes the chosen device to the rest
 * of the album as a PlayOn manager. The server and client lifecycle hooks drive a
 * reference-counted discovery, and one MediaRouter callback turns route events into state. On
 * selection it builds a controller wrapper and stores the route id in CastPrefs; on unselection it
 * releases the wrapper and clears that id. A CastPrefs listener closes the loop by selecting
 * whichever route matches the stored id as routes appear or the stored id changes. The options
 * menu gets a themed cast button through a custom action provider, and the first time that button
 * is laid out a guide popup is shown after a short delay; controller errors can force the route to
 * be unselected.
 */
package com.sonyericsson.album.playon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.app.MediaRouteDiscoveryFragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sonyericsson.album.albumcommon.ActivityCondition;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.albumcommon.ServiceWrapper;
import com.sonyericsson.album.albumcommon.list.ItemInterface;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.common.util.preferences.Preferences;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.playon.cast.CastButtonShowListener;
import com.sonyericsson.album.playon.cast.CastGuidePopupHelper;
import com.sonyericsson.album.playon.cast.CastPrefs;
import com.sonyericsson.album.playon.cast.VideoCastCautionDialogHelper;
import com.sonyericsson.album.playon.dialog.PlayOnCautionDialogInterface;
import com.sonyericsson.album.playon.dlnacast.DlnaCastSelector;
import com.sonyericsson.album.playon.googlecast.GoogleCastAvailability;
import com.sonyericsson.album.playon.googlecast.GoogleCastSelector;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.WindowUtils;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.velnenor.somcmediarouter.provider.dlna.DlnaMediaRouteProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manager for Casting.
 */
public class CastManager extends PlayOnManager implements CastButtonShowListener {

    /**
     * Delay before the first-time guide popup is shown after the cast button is laid out;
     * onCastButtonShown drops it to zero when a popup is already on screen.
     */
    private static final long POPUP_DELAY_MILLIS = 1000;
    /**
     * Tag under which the DiscoveryFragment is added to the foreground activity, so a later
     * setForegroundActivity call finds and rewires the existing fragment instead of adding a
     * second one.
     */
    private static final String DISCOVERY_FRAGMENT_TAG = "discovery";
    private MediaRouter mMediaRouter;
    private CastAvailability mGoogleCastAvailability;
    /**
     * The identity hash in the log prefix tells the log lines of separate CastManager instances
     * apart.
     */
    private final String SUBTAG = CastManager.class.getSimpleName() + "[" + Integer.toHexString(hashCode()) + "]: ";
    /**
     * True while mMediaRouterCallback is registered with the discovery flag; only read and written
     * inside the synchronized discovery methods.
     */
    private boolean mDiscoveryStarted;
    /**
     * Net count of startDiscovery calls minus stopDiscovery calls; haltDiscovery stops scanning
     * without changing it, so the count stays balanced for later start and stop pairs.
     */
    private AtomicInteger mDiscoveryRef = new AtomicInteger(0);
    private CustomMediaRouteActionProvider mCustomMediaRouteActionProvider;
    private CastGuidePopupHelper mPopupHelper;
    /**
     * Bound to the looper of the thread that constructs the manager; only used to post and cancel
     * the guide popup runnable.
     */
    private final Handler mHandler = new Handler();
    /**
     * The pending popup runnable, kept so a newer button layout or destroyPopupHelper can cancel
     * it before it runs.
     */
    private Runnable mRunnable;

    /**
     * When true, the data string of a controller error is shown as a toast; playVideoOnDevice
     * resets it to false.
     */
    private boolean mShowErrorOnToast;

    /**
     * Attached to the router only while a route is selected; onRouteSelected uses it only when no
     * media session is set.
     */
    private RemoteControlClient mRemoteControlClient;

    private MediaSessionCompat mMediaSession;

    /**
     * Non-null only between setupController and releaseController, that is, while a non-default
     * route is selected; getController hands out this reference directly, so callers may see null.
     */
    private CastControllerWrapper mCastControllerWrapper;

    /**
     * Global, static choice of the cast icon: with the light flag set the mono_dark drawable is
     * returned, otherwise mono_light; the flag is shared by every button created afterwards.
     */
    public static class CastDrawableManager {
        private static boolean sIsLight = true;

        public static void setIsLight(boolean isLight) {
            sIsLight = isLight;
        }

        public static Drawable getDrawable(Context context) {
            if (sIsLight) {
                return ContextCompat.getDrawable(context,
                        com.sonyericsson.album.R.drawable.album_mr_ic_media_route_mono_dark);
            } else {
                return ContextCompat.getDrawable(context,
                        com.sonyericsson.album.R.drawable.album_mr_ic_media_route_mono_light);
            }
        }

    }

    /**
     * Availability check for a cast backend: check returns SUCCESS, ERROR_FATAL or
     * ERROR_RESOLVABLE, and resolve is called by this manager only after a resolvable result.
     * TYPE_FIRST_TIME is used when an activity comes to the foreground, TYPE_ALWAYS after a
     * controller error.
     */
    public interface CastAvailability {
        int SUCCESS = 0;
        int ERROR_FATAL = 1;

        int ERROR_RESOLVABLE = 2;

        int TYPE_FIRST_TIME = 0;

        int TYPE_ALWAYS = 1;

        int check(int type);

        void resolve(int type, Activity activity, DialogInterface.OnCancelListener onCancelListener);

        void clear();
    }

    /**
     * One cast backend's route filter: create contributes its categories to the combined selector,
     * and matches classifies the selected route in updateDeviceState and onDeviceSelected.
     */
    public interface CastSelector {

        boolean matches(MediaRouter.RouteInfo route);

        MediaRouteSelector create();
    }

    /**
     * Polls for a connected controller and then shows the item on it, retrying every 100 ms on the
     * looper of the thread that runs it.
     */
    private class ShowTask implements Runnable {
        private final ItemInterface mItem;
        private int mRetryCount = 10;

        private ShowTask(ItemInterface item) {
            mItem = item;
        }

        @Override
        public void run() {
            // Post-decrement: starting at 10, the calls that see 10 down to 1 go ahead and the
            // call that sees 0 returns, so there are at most 10 attempts, the first immediate and
            // nine more about 100 ms apart, roughly 0.9 s in all.
            if (0 >= mRetryCount--) {
                return;
            }
            if (mCastControllerWrapper != null && mCastControllerWrapper.isConnected()) {
                mCastControllerWrapper.show(mItem);
            } else {
                // Retry until the controller is connected.
                Handler h = new Handler();
                // The same task object is re-posted so its retry count carries over; the new
                // Handler needs a looper on the current thread.
                h.postDelayed(this, 100);
            }
        }
    }

    /**
     * Losing network permission drops the stored device's route and halts discovery, keeping the
     * discovery reference count.
     */
    private final Preferences.OnChangeListener mPreferenceOnChangeListener = new Preferences.OnChangeListener() {
        @Override
        public void onChanged(Preferences preferences, String key) {
            // Only the network permission key matters; the key is compared with the resolved
            // preference string, so every other preference change is ignored.
            if (key.equals(mContext.getString(Permission.WIFI_MOBILE_DATA.getPrefId()))) {
                boolean isAvailable = isAvailable();
                Logger.d(LogCat.PLAY_ON, SUBTAG + "onNetworkPermissionChanged: isAvailable = " + isAvailable);
                if (!isAvailable) {
                    // Unselect runs before the halt so the route callback still sees
                    // onRouteUnselected and releases the controller and stored device.
                    unselect();
                    haltDiscovery();
                }
            }
        }
    };

    @Override
    void onServerInitiate() {
        super.onServerInitiate();
        // Each initiate is paired with a release that calls stopDiscovery, which keeps
        // mDiscoveryRef balanced.
        startDiscovery();
    }

    @Override
    void onServerRelease() {
        // Unselecting first matters because stopDiscovery does nothing while a PlayOn device is
        // connected; client release skips this, so a connection can outlive the client and
        // discovery is torn down later from onRouteUnselected.
        unselect();
        stopDiscovery();
        super.onServerRelease();
    }

    @Override
    void onClientInitiate() {
        super.onClientInitiate();
        startDiscovery();
    }

    @Override
    void onClientRelease() {
        stopDiscovery();
        super.onClientRelease();
    }

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public CastManager(Context context) {
        super(context, PlayOnManagerInterface.Type.CAST);
        // MediaRouter.getInstance returns the process-wide router, so the provider and callbacks
        // added here are shared with every other user of it.
        mMediaRouter = MediaRouter.getInstance(context);
        // The DLNA renderers are published as routes by the DLNA route provider, offered where
        // the DLNA selector is (see createSelector).
        if (DependencyManager.isAvailable(context, AlbumDependency.DLNA_CAST)) {
            // The provider is given the application context so it does not hold on to an activity.
            mMediaRouter.addProvider(new DlnaMediaRouteProvider(context.getApplicationContext()));
        }
        // Guarded by the manager's monitor because setForegroundActivity and
        // clearCastavailabilities use this object under the same lock; mContext was already set by
        // the superclass constructor.
        synchronized (this) {
            mGoogleCastAvailability = new GoogleCastAvailability(mContext);
        }
        mCastPrefs = CastPrefs.getPreferences(context);
        mCastPrefsOnChangeListener = new CastPrefsOnChangeListener(context);

        // Registered here for the manager's lifetime, unlike mCastPrefsOnChangeListener, so a
        // permission change is seen even while discovery is stopped.
        mCastPrefs.registerOnChangeListener(mPreferenceOnChangeListener);
    }

    @Override
    public boolean isAvailable() {
        // Casting is offered exactly when the app's network permission setting is granted.
        return AppPermissionSettings.isNetworkGranted(mContext);
    }

    /**
     * Every call counts, but the router callback is registered only on the first call made while
     * the permission is granted; for example, two clients starting gives ref 2 with one
     * registration, and a call made while denied still counts so a later call can start scanning.
     */
    private synchronized void startDiscovery() {
        final int ref = mDiscoveryRef.incrementAndGet();
        Logger.d(LogCat.PLAY_ON, SUBTAG + "startDiscovery: ref=" + ref);
        if (!mDiscoveryStarted && isAvailable()) {
            mDiscoveryStarted = true;
            // CALLBACK_FLAG_REQUEST_DISCOVERY makes the router actively scan for routes matching
            // the combined selector while this callback is registered.
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            // The stored-device listener is active only while discovering, so a preference change
            // selects a route only when routes can actually be found.
            mCastPrefs.registerOnChangeListener(mCastPrefsOnChangeListener);
        }
    }

    /**
     * Teardown is deferred while connected: for example, with ref 2 one stop leaves 1 and changes
     * nothing, and the next leaves 0 and stops scanning unless a cast device is connected, in
     * which case onRouteUnselected finishes it.
     */
    private synchronized void stopDiscovery() {
        final int ref = mDiscoveryRef.decrementAndGet();
        Logger.d(LogCat.PLAY_ON, SUBTAG + "stopDiscovery: ref=" + ref);
        if (!isConnectedToAnyPlayOnDevice()) {
            stopDiscoveryFinally();
        }
    }

    /**
     * Stops only when no user still holds discovery and it is actually running, so calling it from
     * onRouteUnselected does nothing while some user still needs discovery.
     */
    private synchronized void stopDiscoveryFinally() {
        if (mDiscoveryRef.get() == 0 && mDiscoveryStarted) {
            Logger.d(LogCat.PLAY_ON, SUBTAG + "stopDiscoveryFinally");
            mDiscoveryStarted = false;
            mCastPrefs.unregisterOnChangeListener(mCastPrefsOnChangeListener);
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

    private synchronized void haltDiscovery() {
        // Stops the running discovery without touching the reference count. A later
        // startDiscovery begins it again.
        if (mDiscoveryStarted) {
            mDiscoveryStarted = false;
            mCastPrefs.unregisterOnChangeListener(mCastPrefsOnChangeListener);
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

    /**
     * Idempotent: a second selection while a wrapper exists reuses it. The controller listener is
     * registered before connect() so it is in place when the connection starts; the connection
     * callback only logs.
     */
    private void setupController() throws IllegalArgumentException {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "setupController");
        if (mCastControllerWrapper != null) {
            Logger.d(LogCat.PLAY_ON, SUBTAG + "setupController: already DONE!");
            return;
        }
        CastControllerWrapper.Builder builder = new CastControllerWrapper.Builder(mContext);
        mCastControllerWrapper = builder.addConnectionCallbacks(new ServiceWrapper.ConnectionCallbacks() {
            @Override
            public void onConnected() {
                Logger.d(LogCat.PLAY_ON, SUBTAG + "setupController: onConnected");
            }
        }).build();
        mCastControllerWrapper.registerListener(mPlayOnControllerListener);
        mCastControllerWrapper.connect();
        Logger.d(LogCat.PLAY_ON, SUBTAG + "setupController: connect DONE!");
    }

    /**
     * Disconnects only a connected wrapper, then unregisters the listener and drops the reference
     * so the next selection builds a new one.
     */
    private void releaseController() {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "releaseController");
        if (mCastControllerWrapper == null) {
            Logger.d(LogCat.PLAY_ON, SUBTAG + "releaseController: already DONE!");
            return;
        }
        if (mCastControllerWrapper.isConnected()) {
            mCastControllerWrapper.disconnect();
        }
        mCastControllerWrapper.unregisterListener(mPlayOnControllerListener);
        mCastControllerWrapper = null;
        Logger.d(LogCat.PLAY_ON, SUBTAG + "releaseController DONE!");
    }

    /**
     * Unselects only when the router's selected route is the one stored in CastPrefs; for example,
     * stored id A with route B selected leaves B alone, and no stored id never matches.
     */
    private void unselect() {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "unselect");
        final String deviceId = CastPrefs.getSelectedDevice(mContext);
        RouteInfo routeInfo = mMediaRouter.getSelectedRoute();
        if (routeInfo != null && routeInfo.getId().equals(deviceId)) {
            mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        }
    }

    /**
     * The first attempt runs synchronously on the caller's thread; any retries are queued on that
     * thread's looper.
     */
    @Override
    public void show(ItemInterface item) {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "show");
        ShowTask task = new ShowTask(item);
        task.run();
    }

    @Override
    public void playVideoOnDevice(Activity activity, ItemInterface item, boolean autoPlay) {
        Logger.d(LogCat.PLAY_ON, SUBTAG + "playVideoOnDevice");

        // Items other than AlbumItem are ignored, and error toasts are switched off before the
        // video view is started.
        if (!(item instanceof AlbumItem)) {
            return;
        }
        mShowErrorOnToast = false;

        IntentHelper.startViewVideo(activity, (AlbumItem) item, autoPlay);
    }

    @Override
    public boolean isDlnaOrCastDeviceSelected() {
        // Selection is read from the stored device id, not from the router, so it reflects what
        // CastPrefs holds; a null or empty id means nothing is selected.
        return !TextUtils.isEmpty(CastPrefs.getSelectedDevice(mContext));
    }

    /**
     * Installs the custom provider only once per menu item, and only when the item exists, network
     * permission is granted and a foreground activity is set; if the item is missing or casting is
     * not available, the provider is dropped and any popup is torn down.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu) {
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.album_playon_menu_item_cast_dynamic);
        if (mediaRouteMenuItem != null && isAvailable()) {
            ActionProvider actionProvider = MenuItemCompat
                    .getActionProvider(mediaRouteMenuItem);
            if (actionProvider == null && mForegroundActivity != null) {
                mCustomMediaRouteActionProvider =
                        new CustomMediaRouteActionProvider(mForegroundActivity);
                mCustomMediaRouteActionProvider.setCastButtonShowListener(CastManager.this);
                mCustomMediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
                mCustomMediaRouteActionProvider.setDialogFactory(mMediaRouteDialogFactory);

                MenuItemCompat.setActionProvider(
                        mediaRouteMenuItem, mCustomMediaRouteActionProvider);
            }
        } else {
            mCustomMediaRouteActionProvider = null;
            destroyPopupHelper();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Acts only when a popup exists, an activity is in the foreground and the cast button is
        // visible; the popup is repositioned if the action bar is showing and dismissed otherwise.
        if (mPopupHelper == null || mForegroundActivity == null || !isMediaRouteButtonVisible()) {
            return;
        }

        // Requires the foreground activity to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) mForegroundActivity).getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            mPopupHelper.onMultiWindowModeChanged();
        } else {
            mPopupHelper.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mPopupHelper == null || mForegroundActivity == null || !isMediaRouteButtonVisible()) {
            return;
        }

        // Same rule as multi-window changes: reposition with the action bar showing, dismiss
        // without it.
        ActionBar actionBar = ((AppCompatActivity) mForegroundActivity).getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            mPopupHelper.onConfigurationChanged(newConfig);
        } else {
            mPopupHelper.dismiss();
        }
    }

    /**
     * False when no provider has been installed or it has not created its button yet.
     */
    private boolean isMediaRouteButtonVisible() {
        if (mCustomMediaRouteActionProvider == null) {
            return false;
        }

        MediaRouteButton button = mCustomMediaRouteActionProvider.getMediaRouteButton();
        if (button == null) {
            return false;
        }

        return (button.getVisibility() == View.VISIBLE);
    }

    /**
     * Runs the first-time Google Cast availability resolution for the new activity, then makes
     * sure the activity hosts a DiscoveryFragment that uses this manager's callback and selector.
     */
    @Override
    public synchronized void setForegroundActivity(@NonNull Activity activity) {
        super.setForegroundActivity(activity);
        if (CastAvailability.ERROR_RESOLVABLE == mGoogleCastAvailability
                .check(CastAvailability.TYPE_FIRST_TIME)) {
            mGoogleCastAvailability.resolve(CastAvailability.TYPE_FIRST_TIME, activity, null);
        }

        FragmentManager fragmentManager = ((AppCompatActivity)activity).getSupportFragmentManager();
        DiscoveryFragment fragment = (DiscoveryFragment)
                fragmentManager.findFragmentByTag(DISCOVERY_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new DiscoveryFragment();
            fragment.setCallback(mMediaRouterCallback);
            fragment.setRouteSelector(mMediaRouteSelector);

            // The transaction is committed asynchronously, so the fragment starts discovery only
            // once the activity's fragment manager executes it.
            fragmentManager
                    .beginTransaction()
                    .add(fragment, DISCOVERY_FRAGMENT_TAG)
                    .commit();
        } else {
            // An existing fragment, for example one recreated by the framework after a
            // configuration change, comes back without its callback field, so both values are set
            // again.
            fragment.setCallback(mMediaRouterCallback);
            fragment.setRouteSelector(mMediaRouteSelector);
        }
    }

    @Override
    public synchronized void clearForegroundActivity(@NonNull Activity activity) {
        super.clearForegroundActivity(activity);

        // The popup is dismissed before it is destroyed and then dropped, so the next button
        // layout builds a new one for the next activity.
        if (mPopupHelper != null && mPopupHelper.isShowing()) {
            mPopupHelper.dismiss();
        }

        if (mPopupHelper != null) {
            mPopupHelper.destroy();
        }
        mPopupHelper = null;
    }

    /**
     * MediaRouteDiscoveryFragment registers the callback from onCreateCallback while it is
     * started, tying discovery to the hosting activity's lifecycle; setCallback must be called
     * before the fragment starts.
     */
    public static final class DiscoveryFragment extends MediaRouteDiscoveryFragment {
        private MediaRouter.Callback mMediaRouterCallback = null;

        public void setCallback(MediaRouter.Callback callback) {
            mMediaRouterCallback = callback;
        }

        @Override
        public MediaRouter.Callback onCreateCallback() {
            return mMediaRouterCallback;
        }
    }

    /**
     * The single route callback used both by startDiscovery and by every DiscoveryFragment, so all
     * route events flow through the same handlers.
     */
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {

        @Override
        public void onRouteAdded(MediaRouter router,
                RouteInfo route) {
            // A route that appears or changes is selected if it is the stored device; this is how
            // a remembered device is reconnected once discovery finds it.
            if (mCastPrefsOnChangeListener != null) {
                mCastPrefsOnChangeListener.initiate(route);
            }
        }

        @Override
        public void onRouteChanged(MediaRouter router,
                RouteInfo route) {
            if (mCastPrefsOnChangeListener != null) {
                mCastPrefsOnChangeListener.initiate(route);
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, RouteInfo routeInfo) {
            // The default route, such as the phone itself, is ignored: no controller is built and
            // nothing is stored.
            if (routeInfo == null || routeInfo.isDefault()) {
                return;
            }

            Logger.d(LogCat.PLAY_ON, SUBTAG + "onRouteSelected: route=" + routeInfo);
            // A media session takes precedence over a remote control client; at most one of them
            // is attached to the router.
            if (mMediaSession != null) {
                mMediaRouter.setMediaSessionCompat(mMediaSession);
            } else if (mRemoteControlClient != null) {
                mMediaRouter.addRemoteControlClient(mRemoteControlClient);
            }
            setupController();

            // Store the selected device after the controller has been set up.
            CastPrefs.setSelectedDevice(mContext, routeInfo.getId());
            // The device state is recomputed from the router's routes after the new id is stored,
            // which also switches keep-screen-on on.
            updateDeviceState();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, RouteInfo routeInfo) {
            // Mirrors onRouteSelected in reverse: detach the session or client, release the
            // controller, clear the stored device, then recompute the state.
            Logger.d(LogCat.PLAY_ON, SUBTAG + "onRouteUnselected: route=" + routeInfo);
            if (mMediaSession != null) {
                mMediaRouter.setMediaSessionCompat(null);
            } else if (mRemoteControlClient != null) {
                mMediaRouter.removeRemoteControlClient(mRemoteControlClient);
            }
            releaseController();

            CastPrefs.setSelectedDevice(mContext, null);
            updateDeviceState();
            // Completes a discovery stop that stopDiscovery skipped while the device was still
            // connected.
            stopDiscoveryFinally();
        }

        // Removal is not handled, so the stored device id and device state stay as they were.
        @Override
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    };

    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * mContext is usable here while mMediaRouter is not yet assigned; createSelector does not need
     * the router.
     */
    private final MediaRouteSelector mMediaRouteSelector = createSelector();

    /**
     * Google Cast categories are always included, and DLNA categories only when the DLNA
     * dependency is available, matching the provider added in the constructor.
     */
    private MediaRouteSelector createSelector() {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        builder.addSelector(new GoogleCastSelector().create());
        if (DependencyManager.isAvailable(mContext, AlbumDependency.DLNA_CAST)) {
            builder.addSelector(new DlnaCastSelector().create());
        }
        return builder.build();
    }

    private final MediaRouteDialogFactory mMediaRouteDialogFactory =
            new CustomMediaRouteDialogFactory();

    /**
     * Hands the router's dialogs to the themed controller fragment and the dimmed chooser fragment
     * below.
     */
    private static class CustomMediaRouteDialogFactory extends MediaRouteDialogFactory {
        @Override
        @NonNull
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            return new CustomMediaRouteControllerDialogFragment();
        }

        @Override
        @NonNull
        public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
            return new CustomMediaRouteChooserDialogFragment();
        }
    }

    @SuppressLint("ValidFragment")
    public static class CustomMediaRouteControllerDialogFragment
            extends MediaRouteControllerDialogFragment {
        @Override
        public MediaRouteControllerDialog onCreateControllerDialog(
                Context context, Bundle savedInstanceState) {
            // The theme flag is passed inverted: with the light app theme this gives false, so
            // createMediaRouteThemedContext picks Theme_AppCompat_Light and
            // Theme_MediaRouter_Light.
            Context themedContext = ThemeHelper.createMediaRouteThemedContext(context, !ThemeHelper.isLightTheme(context));
            return new MediaRouteControllerDialog(themedContext, getDialogTheme(themedContext));
        }

        private int getDialogTheme(Context context) {
            // The theme manager is reached through the application context, so the themed wrapper
            // yields the same app theme as the original context.
            return ThemeHelper.isLightTheme(context)
                    ? com.sonyericsson.album.R.style.Theme_Album_AppCompat_Light_Cast_Dialog
                    : com.sonyericsson.album.R.style.Theme_Album_AppCompat_Dark_Cast_Dialog;
        }
    }

    @SuppressLint("ValidFragment")
    public static class CustomMediaRouteChooserDialogFragment
            extends MediaRouteChooserDialogFragment {

        private static final float BACKGROUND_DIM_AMOUNT = 0.6f;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // A tap outside the chooser closes it.
            dialog.setCanceledOnTouchOutside(true);

            Window w = dialog.getWindow();
            // The window can be null, in which case the dialog is returned without the dim
            // settings.
            if (w != null) {
                WindowManager.LayoutParams attrs = w.getAttributes();
                // 0.6 dims the content behind the chooser to 40 percent brightness;
                // FLAG_DIM_BEHIND is needed for dimAmount to take effect.
                attrs.dimAmount = BACKGROUND_DIM_AMOUNT;
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                w.setAttributes(attrs);
            }
            return dialog;
        }
    }

    private static class ThemeHelper {
        /**
         * Layers two wrappers, an AppCompat base and a MediaRouter overlay on it; true gives
         * Theme_AppCompat plus Theme_MediaRouter, false gives both Light variants.
         */
        private static Context createMediaRouteThemedContext(Context context, boolean isLightTheme) {
            final int appCompatTheme = isLightTheme ? R.style.Theme_AppCompat : R.style.Theme_AppCompat_Light;
            final Context appCompatThemedContext = new ContextThemeWrapper(context, appCompatTheme);

            final int mediaRouterTheme = isLightTheme ? com.sonyericsson.album.R.style.Theme_MediaRouter
                    : com.sonyericsson.album.R.style.Theme_MediaRouter_Light;
            return new ContextThemeWrapper(appCompatThemedContext, mediaRouterTheme);
        }

        private static boolean isLightTheme(Context context) {
            // Requires the application object to implement IThemeManagerAccessor; the result is
            // true only for AppTheme.LIGHT.
            IThemeManager themeManager = ((IThemeManagerAccessor) context.getApplicationContext()).getThemeManager();
            return IThemeManager.AppTheme.LIGHT.equals(themeManager.getTheme());
        }
    }

    /**
     * Action provider that creates a themed cast button and forwards its events
     * to the registered listener.
     */
    private class CustomMediaRouteActionProvider extends MediaRouteActionProvider
            implements CastButtonShowListener {
        private CastButtonShowListener mShowListener;
        private CustomMediaRouteButton mCustomMediaRouteButton;
        /**
         * Looked up from the context at construction and used by isVisible to hide the button
         * unless that manager's type is CAST.
         */
        private final PlayOnManagerInterface mPlayOnManager;

        public void setCastButtonShowListener(CastButtonShowListener listener) {
            mShowListener = listener;
        }

        public CustomMediaRouteActionProvider(Context context) {
            super(context);
            Logger.d(LogCat.PLAY_ON, "CustomMediaRouteActionProvider: constructor");
            mPlayOnManager = PlayOnManager.getInstance(context);
        }

        /**
         * A new button is created on each call and kept, and it reports its events to this
         * provider, so they flow button, provider, then the listener set by the manager.
         */
        @Override
        public MediaRouteButton onCreateMediaRouteButton() {
            Context context = getContext();
            mCustomMediaRouteButton = new CustomMediaRouteButton(context);
            mCustomMediaRouteButton.setFocusable(true);
            final Drawable drawable = CastDrawableManager.getDrawable(context);
            mCustomMediaRouteButton.setRemoteIndicatorDrawable(drawable);
            // Assign a listener to handle Cast button events.
            mCustomMediaRouteButton.setCastButtonShowListener(CustomMediaRouteActionProvider.this);
            return mCustomMediaRouteButton;
        }

        @Override
        public boolean isVisible() {
            boolean isVisible = super.isVisible();
            // Hides the button whenever the looked-up manager is missing or is not the cast type,
            // even if the framework would show it.
            if (mPlayOnManager == null || !(PlayOnManagerInterface.Type.CAST.equals(mPlayOnManager.getType()))) {
                isVisible = false;
            }
            return isVisible;
        }

        @Override
        public void onCastButtonShown(MediaRouteButton castButton) {
            if (mShowListener != null) {
                mShowListener.onCastButtonShown(castButton);
            }
        }

        @Override
        public void onCastButtonDismiss() {
            if (mShowListener != null) {
                mShowListener.onCastButtonDismiss();
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (mShowListener != null) {
                mShowListener.onConfigurationChanged(newConfig);
            }
        }

        /**
         * After the framework recomputes visibility, a hidden button is reported as dismissed so
         * the manager tears down any guide popup.
         */
        @Override
        public void refreshVisibility() {
            super.refreshVisibility();

            if (!isVisible() && mShowListener != null) {
                mShowListener.onCastButtonDismiss();
            }
        }
    }

    private class CustomMediaRouteButton extends MediaRouteButton {
        private CastButtonShowListener mShowListener;

        public void setCastButtonShowListener(CastButtonShowListener listener) {
            mShowListener = listener;
        }

        public CustomMediaRouteButton(Context context) {
            this(context, null);
        }

        public CustomMediaRouteButton(Context context, AttributeSet attrs) {
            this(context, attrs, com.sonyericsson.album.R.attr.mediaRouteButtonStyle);
        }

        public CustomMediaRouteButton(Context context, AttributeSet attrs, int defStyle) {
            // Passes the theme flag straight through: with the light app theme the button is built
            // on Theme_AppCompat plus Theme_MediaRouter; the default style attribute comes from
            // the album resources.
            super(ThemeHelper.createMediaRouteThemedContext(context, ThemeHelper.isLightTheme(context)),
                    attrs,
                    defStyle);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // Any visibility other than VISIBLE, whether INVISIBLE or GONE, counts as a dismissal.
            if (mShowListener != null && visibility != View.VISIBLE) {
                mShowListener.onCastButtonDismiss();
            }
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (mShowListener != null) {
                mShowListener.onConfigurationChanged(newConfig);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Every layout pass reports the button as shown; the manager cancels its pending popup
            // runnable each time, so repeated layouts keep pushing the popup back by
            // POPUP_DELAY_MILLIS.
            if (mShowListener != null) {
                mShowListener.onCastButtonShown(this);
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        public boolean showDialog() {
            // If the activity can not do transactions,
            // the dialog can not be opened.
            boolean fragmentTransactionEnabled = false;
            // An activity that does not implement ActivityCondition never opens the dialog,
            // because the flag stays false.
            if (mForegroundActivity instanceof ActivityCondition) {
                fragmentTransactionEnabled = ((ActivityCondition) mForegroundActivity)
                        .isFragmentTransactionAllowed();
            }
            if (fragmentTransactionEnabled) {
                return super.showDialog();
            }
            return false;
        }

    }

    /**
     * Only onError acts; the remaining callbacks are deliberate no-ops.
     */
    private final PlayOnControllerInterface.Listener mPlayOnControllerListener = new PlayOnControllerInterface.Listener() {
        @Override
        public void onError(int category, String from, String data) {
            synchronized (CastManager.this) {
                // The current device state picks the handler, under the manager's lock so the
                // state and availability checker are read consistently.
                switch (getDeviceState()) {
                case CONNECTED_GOOGLECAST:
                    handleGoogleCastError(category);
                    break;
                case CONNECTED_DLNACAST:
                    handleDlnaCastError(category);
                    break;
                default:
                    break;
                }
            }
            // The toast is shown outside the lock, and only when toasts are enabled and the error
            // carries non-empty text.
            if (mShowErrorOnToast && !TextUtils.isEmpty(data)) {
                Toast.makeText(mContext, data, Toast.LENGTH_SHORT).show();
            }
        }

        // The category is not consulted: availability is rechecked with TYPE_ALWAYS, a resolvable
        // problem shows the resolution UI and unselects only if the user cancels it, a fatal
        // problem unselects at once, and SUCCESS keeps the route.
        private void handleGoogleCastError(int category) {
            if (mForegroundActivity == null) {
                return;
            }
            int result = mGoogleCastAvailability.check(CastAvailability.TYPE_ALWAYS);
            if (result == CastAvailability.ERROR_RESOLVABLE) {
                mGoogleCastAvailability.resolve(CastAvailability.TYPE_ALWAYS, mForegroundActivity,
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mMediaRouter != null) {
                            mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_UNKNOWN);
                        }
                        clearCastavailabilities();
                    }
                });
            } else if (result == CastAvailability.ERROR_FATAL) {
                if (mMediaRouter != null) {
                    mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_UNKNOWN);
                }
                clearCastavailabilities();
            }
        }

        // Only a permission-denied error drops the DLNA route; other categories leave it selected.
        private void handleDlnaCastError(int category) {
            switch (category) {
            case PlayOnErrorCode.ERROR_PERMISSION_DENIED:
                if (mMediaRouter != null) {
                    mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_UNKNOWN);
                }
                break;
            default:
                break;
            }
        }

        @Override
        public void onDurationChanged(int duration) {
        }

        @Override
        public void onHandleOpened(Uri uri) {
        }

        @Override
        public void onSeekComplete() {
        }

        @Override
        public void onStateChange(int state, Bundle extras) {
        }
    };

    @Override
    public void showErrorOnToast(boolean show) {
        mShowErrorOnToast = show;
    }

    /**
     * Null whenever no cast route is selected.
     */
    @Override
    public PlayOnControllerInterface getController() {
        return mCastControllerWrapper;
    }

    /**
     * Any previous client is cleared first; the new one is attached now if a route is selected,
     * otherwise onRouteSelected attaches it later.
     */
    @Override
    public void setRemoteControlClient(RemoteControlClient remoteControlClient) {
        clearRemoteControlClient();
        mRemoteControlClient = remoteControlClient;
        if (mMediaRouter.getSelectedRoute() != null) {
            mMediaRouter.addRemoteControlClient(mRemoteControlClient);
        }
    }

    @Override
    public void clearRemoteControlClient() {
        // The client is detached and forgotten only while a route is selected; otherwise the field
        // is kept as is.
        if (mRemoteControlClient == null) {
            return;
        }
        if (mMediaRouter.getSelectedRoute() != null) {
            mMediaRouter.removeRemoteControlClient(mRemoteControlClient);
            mRemoteControlClient = null;
        }
    }

    @Override
    public void setMediaSessionCompat(MediaSessionCompat mediaSession) {
        // Same order as the remote control client: clear the old session, then attach the new one
        // only while a route is selected.
        clearMediaSession();
        mMediaSession = mediaSession;
        if (mMediaRouter.getSelectedRoute() != null) {
            mMediaRouter.setMediaSessionCompat(mMediaSession);
        }
    }

    @Override
    public void clearMediaSession() {
        if (mMediaSession == null) {
            return;
        }
        if (mMediaRouter.getSelectedRoute() != null) {
            mMediaRouter.setMediaSessionCompat(null);
            mMediaSession = null;
        }
    }

    /**
     * One route or fewer means nothing to cast to: NOT_AVAILABLE, and the popup goes. Otherwise
     * the selected route is classified, DLNA first, then Google Cast, else AVAILABLE; for example,
     * routes [default, castA] with castA selected give CONNECTED_GOOGLECAST.
     */
    private void updateDeviceState() {
        List<MediaRouter.RouteInfo> routeInfos = mMediaRouter.getRoutes();
        if (routeInfos == null || routeInfos.size() <= 1) {
            Logger.d(LogCat.PLAY_ON, SUBTAG + "updateDeviceState: no route is found.");
            setDeviceState(PlayOnDeviceState.NOT_AVAILABLE);
            destroyPopupHelper();
        } else {
            final RouteInfo selectedRoute = mMediaRouter.getSelectedRoute();
            Logger.d(LogCat.PLAY_ON, SUBTAG + "updateDeviceState: selectedRoute=" + selectedRoute.getName());
            if (new DlnaCastSelector().matches(selectedRoute)) {
                setDeviceState(PlayOnDeviceState.CONNECTED_DLNACAST);
            } else if (new GoogleCastSelector().matches(selectedRoute)) {
                setDeviceState(PlayOnDeviceState.CONNECTED_GOOGLECAST);
            } else {
                setDeviceState(PlayOnDeviceState.AVAILABLE);
            }
        }

        // The screen is kept on exactly while a device id is stored, and only when an activity is
        // in the foreground.
        if (mForegroundActivity != null) {
            boolean enable = isDlnaOrCastDeviceSelected();
            WindowUtils.enableKeepScreenOn(mForegroundActivity, enable);
        }
    }

    /**
     * Takes the manager's lock like the other users of mGoogleCastAvailability.
     */
    private synchronized void clearCastavailabilities() {
        mGoogleCastAvailability.clear();
    }

    /**
     * Cancels any pending popup runnable first. With no usable activity the helper is destroyed
     * without being dismissed; otherwise a showing popup is dismissed before it is destroyed.
     */
    private void destroyPopupHelper() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
        if (mForegroundActivity == null || mForegroundActivity.isFinishing() || mForegroundActivity.isDestroyed()) {
            if (mPopupHelper != null) {
                mPopupHelper.destroy();
            }
            mPopupHelper = null;
            return;
        }

        if (mPopupHelper != null && mPopupHelper.isShowing()) {
            mPopupHelper.dismiss();
        }

        if (mPopupHelper != null) {
            mPopupHelper.destroy();
        }
        mPopupHelper = null;
    }

    /**
     * Bails out and drops the helper when there is no live foreground activity to anchor a popup
     * to.
     */
    @Override
    public void onCastButtonShown(MediaRouteButton mediaRouteButton) {
        if (mForegroundActivity == null || mForegroundActivity.isFinishing() || mForegroundActivity.isDestroyed()) {
            if (mPopupHelper != null) {
                mPopupHelper.destroy();
            }
            mPopupHelper = null;
            return;
        }
        // A helper that is not showing is dropped so the runnable builds a fresh one; a showing
        // helper is kept and shown again at once with zero delay.
        if (mPopupHelper != null && !mPopupHelper.isShowing()) {
            mPopupHelper.destroy();
            mPopupHelper = null;
        }
        // The guide is offered only until CastPrefs records it as consumed.
        if (!CastPrefs.isFirstTime(mContext)) {
            return;
        }

        long delayMillis = POPUP_DELAY_MILLIS;
        if (mPopupHelper != null && mPopupHelper.isShowing()) {
            delayMillis = 0;
        }
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Rechecked at run time because the activity may have finished during the delay.
                if (mForegroundActivity == null || mForegroundActivity.isFinishing() || mForegroundActivity.isDestroyed()) {
                    return;
                }

                if (mPopupHelper == null) {
                    mPopupHelper = new CastGuidePopupHelper(mForegroundActivity, new CastGuidePopupHelper.OnDismissListener() {
                        @Override
                        public void onDismiss(int reason) {
                            // Any dismiss reason other than 1 consumes the first-time flag, so the
                            // guide will not be offered again.
                            if (1 != reason) {
                                CastPrefs.consumeFirstTime(mContext);
                            }
                        }
                    }, false);
                }
                ActionBar actionBar =
                        ((AppCompatActivity) mForegroundActivity).getSupportActionBar();
                // The popup is anchored to the button only when the action bar is showing and the
                // provider reports the button visible.
                if (actionBar != null && actionBar.isShowing() &&
                        mCustomMediaRouteActionProvider != null &&
                        mCustomMediaRouteActionProvider.isVisible()) {
                    mPopupHelper.show(mediaRouteButton);
                }
            }
        };

        mHandler.postDelayed(mRunnable, delayMillis);
    }

    @Override
    public void onCastButtonDismiss() {
        destroyPopupHelper();
    }

    @Override
    public void showCastCautionDialog(Activity activity,
            PlayOnCautionDialogInterface.VideoContentType type,
            PlayOnCautionDialogInterface.PlayOnCautionDialogListener listener,
            @StyleRes int dialogTheme) {
        // Both overloads hand the request straight to the caution dialog helper, this one with an
        // explicit dialog theme.
        mVideoCastCautionDialogHelper.showCastCautionDialog(activity, type, listener, dialogTheme);
    }

    @Override
    public void showCastCautionDialog(Activity activity,
            PlayOnCautionDialogInterface.VideoContentType type,
            PlayOnCautionDialogInterface.PlayOnCautionDialogListener listener) {
        mVideoCastCautionDialogHelper.showCastCautionDialog(activity, type, listener);
    }

    private VideoCastCautionDialogHelper mVideoCastCautionDialogHelper =
            new VideoCastCautionDialogHelper();

    private final CastPrefsOnChangeListener mCastPrefsOnChangeListener;

    private final Preferences mCastPrefs;

    /**
     * Registered only while discovery runs, it reselects the stored device as routes appear and
     * follows changes to the stored id.
     */
    private final class CastPrefsOnChangeListener extends CastPrefs.OnChangeListener {
        public CastPrefsOnChangeListener(Context context) {
            super(context);
        }

        /**
         * Selects the route only if it is not the default route, a device id is stored, the id
         * matches and the route is not already selected; for example, stored X with route X newly
         * added leads to selectRoute and then onRouteSelected.
         */
        public void initiate(RouteInfo route) {
            if (route == null || route.isDefault()) {
                return;
            }
            final String device = CastPrefs.getSelectedDevice(mContext);
            if (TextUtils.isEmpty(device)) {
                return;
            }
            if (mMediaRouter == null) {
                return;
            }

            if (device.equals(route.getId()) && !route.isSelected()) {
                Logger.d(LogCat.PLAY_ON, SUBTAG + "select [" + route.getName() + "].");
                mMediaRouter.selectRoute(route);
            }
        }

        /**
         * A non-empty id selects the first matching unselected route and stops; if none matches,
         * nothing happens until initiate finds it. An empty id unselects only when the selected
         * route is a DLNA or Google Cast route, leaving the default route alone.
         */
        @Override
        public void onDeviceSelected(String deviceId) {
            Logger.d(LogCat.PLAY_ON, SUBTAG + "onDeviceSelected: device=" + deviceId);
            if (mMediaRouter == null) {
                return;
            }
            if (!TextUtils.isEmpty(deviceId)) {
                for (RouteInfo routeInfo : mMediaRouter.getRoutes()) {
                    if (deviceId.equals(routeInfo.getId()) && !routeInfo.isSelected()) {
                        Logger.d(LogCat.PLAY_ON, SUBTAG + "select [" + routeInfo.getName() + "].");
                        mMediaRouter.selectRoute(routeInfo);
                        return;
                    }
                }
            } else {
                RouteInfo routeInfo = mMediaRouter.getSelectedRoute();
                if (new DlnaCastSelector().matches(routeInfo) ||
                        new GoogleCastSelector().matches(routeInfo)) {
                    Logger.d(LogCat.PLAY_ON, SUBTAG + "unselect the device. routeInfo = " + routeInfo);
                    mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_UNKNOWN);
                }
            }
        }
    }
}
