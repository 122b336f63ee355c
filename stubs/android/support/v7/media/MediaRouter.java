// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the router that lists the routes of its providers,
// selects one and sends control requests to it. It always has the device's own default route.
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Lists the media routes its providers offer, selects one and sends control requests to it.
 */
public final class MediaRouter {
    /** Callback flag: ask the providers to discover routes. */
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    /** Callback flag: report routes that do not match the selector too. */
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;
    /** Callback flag: ask the providers to discover routes. */
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
    /** The route was unselected for no given reason. */
    public static final int UNSELECT_REASON_UNKNOWN = 0;
    /** The user disconnected. */
    public static final int UNSELECT_REASON_DISCONNECTED = 1;
    /** The user stopped casting. */
    public static final int UNSELECT_REASON_STOPPED = 2;
    /** Another route was selected. */
    public static final int UNSELECT_REASON_ROUTE_CHANGED = 3;

    private static final WeakHashMap<Context, MediaRouter> sRouters =
            new WeakHashMap<Context, MediaRouter>();

    private final Context mContext;
    private final List<MediaRouteProvider> mProviders = new ArrayList<MediaRouteProvider>();
    private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final List<CallbackRecord> mCallbacks = new ArrayList<CallbackRecord>();
    private final RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;
    private MediaRouteProvider.RouteController mSelectedController;
    private MediaSessionCompat mMediaSession;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MediaRouteProvider.Callback mProviderCallback = new MediaRouteProvider.Callback() {
        @Override
        public void onDescriptorChanged(MediaRouteProvider provider,
                MediaRouteProviderDescriptor descriptor) {
            updateProviderRoutes(provider, descriptor);
        }
    };

    private MediaRouter(Context context) {
        mContext = context;
        IntentFilter live = new IntentFilter();
        live.addCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO);
        live.addCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO);
        mDefaultRoute = new RouteInfo(this, null, new MediaRouteDescriptor.Builder(
                "DEFAULT_ROUTE", "Phone").addControlFilter(live)
                .setPlaybackType(RouteInfo.PLAYBACK_TYPE_LOCAL).build());
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    /**
     * @param context a context
     * @return the router of the application
     */
    public static MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        synchronized (sRouters) {
            MediaRouter router = sRouters.get(app);
            if (router == null) {
                router = new MediaRouter(app);
                sRouters.put(app, router);
            }
            return router;
        }
    }

    /** @return every known route, the default route first */
    public List<RouteInfo> getRoutes() {
        return new ArrayList<RouteInfo>(mRoutes);
    }

    /** @return the device's own route */
    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    /** @return the selected route */
    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /** @return the providers */
    public List<MediaRouteProvider> getProviders() {
        return new ArrayList<MediaRouteProvider>(mProviders);
    }

    /** @param provider a provider whose routes the router lists */
    public void addProvider(MediaRouteProvider provider) {
        if (provider == null || mProviders.contains(provider)) {
            return;
        }
        mProviders.add(provider);
        provider.setCallback(mProviderCallback);
        provider.setDiscoveryRequest(buildDiscoveryRequest());
        updateProviderRoutes(provider, provider.getDescriptor());
    }

    /** @param provider a provider to drop */
    public void removeProvider(MediaRouteProvider provider) {
        if (mProviders.remove(provider)) {
            provider.setCallback(null);
            provider.setDiscoveryRequest(null);
            updateProviderRoutes(provider, null);
        }
    }

    /**
     * @param selector the routes the callback is told of
     * @param callback the callback
     */
    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /**
     * @param selector the routes the callback is told of
     * @param callback the callback
     * @param flags CALLBACK_FLAG_ values
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null || callback == null) {
            throw new IllegalArgumentException("selector and callback must not be null");
        }
        for (CallbackRecord record : mCallbacks) {
            if (record.mCallback == callback) {
                record.mSelector = new MediaRouteSelector.Builder(record.mSelector)
                        .addSelector(selector).build();
                record.mFlags |= flags;
                updateDiscoveryRequests();
                return;
            }
        }
        mCallbacks.add(new CallbackRecord(selector, callback, flags));
        updateDiscoveryRequests();
    }

    /** @param callback the callback to drop */
    public void removeCallback(Callback callback) {
        for (int i = 0; i < mCallbacks.size(); i++) {
            if (mCallbacks.get(i).mCallback == callback) {
                mCallbacks.remove(i);
                updateDiscoveryRequests();
                return;
            }
        }
    }

    /**
     * @param selector the routes wanted
     * @param flags CALLBACK_FLAG_ values
     * @return true if a route other than the default one matches
     */
    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        for (RouteInfo route : mRoutes) {
            if (!route.isDefault() && route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    /** @param route the route to select */
    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (route == mSelectedRoute || !mRoutes.contains(route)) {
            return;
        }
        setSelectedRoute(route, UNSELECT_REASON_ROUTE_CHANGED);
    }

    /** @param reason why the selected route is given up (UNSELECT_REASON_) */
    public void unselect(int reason) {
        if (mSelectedRoute != mDefaultRoute) {
            setSelectedRoute(mDefaultRoute, reason);
        }
    }

    /** @param session the media session the router shows volume for */
    public void setMediaSessionCompat(MediaSessionCompat session) {
        mMediaSession = session;
    }

    /** @param remoteControlClient a remote control client (android.media.RemoteControlClient) */
    public void addRemoteControlClient(Object remoteControlClient) {
    }

    /** @param remoteControlClient a remote control client given to addRemoteControlClient */
    public void removeRemoteControlClient(Object remoteControlClient) {
    }

    private void setSelectedRoute(RouteInfo route, int reason) {
        RouteInfo old = mSelectedRoute;
        if (mSelectedController != null) {
            mSelectedController.onUnselect(reason);
            mSelectedController.onRelease();
            mSelectedController = null;
        }
        mSelectedRoute = route;
        if (route.mProvider != null) {
            mSelectedController = route.mProvider.onCreateRouteController(route.getId());
            if (mSelectedController != null) {
                mSelectedController.onSelect();
            }
        }
        for (CallbackRecord record : new ArrayList<CallbackRecord>(mCallbacks)) {
            if (old != null && record.filter(old)) {
                record.mCallback.onRouteUnselected(this, old);
                record.mCallback.onRouteUnselected(this, old, reason);
            }
            if (record.filter(route)) {
                record.mCallback.onRouteSelected(this, route);
            }
        }
    }

    private MediaRouteDiscoveryRequest buildDiscoveryRequest() {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        boolean discover = false;
        boolean active = false;
        for (CallbackRecord record : mCallbacks) {
            builder.addSelector(record.mSelector);
            if ((record.mFlags & (CALLBACK_FLAG_REQUEST_DISCOVERY
                    | CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)) != 0) {
                discover = true;
            }
            if ((record.mFlags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0) {
                active = true;
            }
        }
        MediaRouteSelector selector = builder.build();
        return discover && !selector.isEmpty() ? new MediaRouteDiscoveryRequest(selector, active)
                : null;
    }

    private void updateDiscoveryRequests() {
        MediaRouteDiscoveryRequest request = buildDiscoveryRequest();
        for (MediaRouteProvider provider : mProviders) {
            provider.setDiscoveryRequest(request);
        }
    }

    private void updateProviderRoutes(MediaRouteProvider provider,
            MediaRouteProviderDescriptor descriptor) {
        List<MediaRouteDescriptor> descriptors = descriptor != null ? descriptor.getRoutes()
                : new ArrayList<MediaRouteDescriptor>();
        List<RouteInfo> old = new ArrayList<RouteInfo>();
        for (RouteInfo route : mRoutes) {
            if (route.mProvider == provider) {
                old.add(route);
            }
        }
        for (MediaRouteDescriptor routeDescriptor : descriptors) {
            RouteInfo existing = null;
            for (RouteInfo route : old) {
                if (route.getId().equals(routeDescriptor.getId())) {
                    existing = route;
                }
            }
            if (existing != null) {
                old.remove(existing);
                existing.mDescriptor = routeDescriptor;
                for (CallbackRecord record : new ArrayList<CallbackRecord>(mCallbacks)) {
                    if (record.filter(existing)) {
                        record.mCallback.onRouteChanged(this, existing);
                    }
                }
            } else {
                RouteInfo route = new RouteInfo(this, provider, routeDescriptor);
                mRoutes.add(route);
                for (CallbackRecord record : new ArrayList<CallbackRecord>(mCallbacks)) {
                    if (record.filter(route)) {
                        record.mCallback.onRouteAdded(this, route);
                    }
                }
            }
        }
        // As the support library does: the routes that went are dropped from the list first, then
        // a selected one among them is unselected, then the callbacks hear of the removal.
        mRoutes.removeAll(old);
        if (old.contains(mSelectedRoute)) {
            unselect(UNSELECT_REASON_DISCONNECTED);
        }
        for (RouteInfo gone : old) {
            for (CallbackRecord record : new ArrayList<CallbackRecord>(mCallbacks)) {
                if (record.filter(gone)) {
                    record.mCallback.onRouteRemoved(this, gone);
                }
            }
        }
    }

    private static final class CallbackRecord {
        private MediaRouteSelector mSelector;
        private final Callback mCallback;
        private int mFlags;

        CallbackRecord(MediaRouteSelector selector, Callback callback, int flags) {
            mSelector = selector;
            mCallback = callback;
            mFlags = flags;
        }

        boolean filter(RouteInfo route) {
            return (mFlags & CALLBACK_FLAG_UNFILTERED_EVENTS) != 0
                    || route.matchesSelector(mSelector);
        }
    }

    /**
     * One media route.
     */
    public static class RouteInfo {
        /** Played on the device. */
        public static final int PLAYBACK_TYPE_LOCAL = 0;
        /** Played on another device. */
        public static final int PLAYBACK_TYPE_REMOTE = 1;
        /** The volume cannot be changed. */
        public static final int PLAYBACK_VOLUME_FIXED = 0;
        /** The volume can be changed. */
        public static final int PLAYBACK_VOLUME_VARIABLE = 1;

        private final MediaRouter mRouter;
        private final MediaRouteProvider mProvider;
        private MediaRouteDescriptor mDescriptor;

        RouteInfo(MediaRouter router, MediaRouteProvider provider, MediaRouteDescriptor descriptor) {
            mRouter = router;
            mProvider = provider;
            mDescriptor = descriptor;
        }

        /** @return the id of the route */
        public String getId() {
            return mDescriptor.getId();
        }

        /** @return the name of the route */
        public String getName() {
            return mDescriptor.getName();
        }

        /** @return the description of the route, or null */
        public String getDescription() {
            return mDescriptor.getDescription();
        }

        /** @return the provider of the route, null for the default route */
        public MediaRouteProvider getProvider() {
            return mProvider;
        }

        /** @return true if the route can be selected */
        public boolean isEnabled() {
            return mDescriptor.isEnabled();
        }

        /** @return true if the route is selected */
        public boolean isSelected() {
            return mRouter.mSelectedRoute == this;
        }

        /** @return true if the route is the device's own */
        public boolean isDefault() {
            return mRouter.mDefaultRoute == this;
        }

        /** @return the control filters of the route */
        public List<IntentFilter> getControlFilters() {
            return mDescriptor.getControlFilters();
        }

        /** @return true if the route matches the selector */
        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector != null && selector.matchesControlFilters(getControlFilters());
        }

        /** @return true if the route supports the control category */
        public boolean supportsControlCategory(String category) {
            for (IntentFilter filter : getControlFilters()) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
            return false;
        }

        /** @return true if the route handles the control request */
        public boolean supportsControlRequest(Intent intent) {
            for (IntentFilter filter : getControlFilters()) {
                if (filter.match(mRouter.mContext.getContentResolver(), intent, true, "MediaRouter")
                        >= 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sends a control request to the selected route's controller.
         *
         * @param intent the request
         * @param callback told of the result, may be null
         */
        public void sendControlRequest(Intent intent, ControlRequestCallback callback) {
            if (intent == null) {
                throw new IllegalArgumentException("intent must not be null");
            }
            MediaRouteProvider.RouteController controller = isSelected()
                    ? mRouter.mSelectedController : null;
            // The provider answers on its own thread; the router hands the answer to the caller
            // on the main thread, in the order the answers come (as from a provider service).
            final ControlRequestCallback caller = callback;
            ControlRequestCallback onMainThread = callback == null ? null
                    : new ControlRequestCallback() {
                @Override
                public void onResult(final Bundle data) {
                    mRouter.mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            caller.onResult(data);
                        }
                    });
                }

                @Override
                public void onError(final String error, final Bundle data) {
                    mRouter.mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            caller.onError(error, data);
                        }
                    });
                }
            };
            if (controller != null && controller.onControlRequest(intent, onMainThread)) {
                return;
            }
            if (callback != null) {
                callback.onError("Request not handled by the route", null);
            }
        }

        /** @return the playback type (PLAYBACK_TYPE_) */
        public int getPlaybackType() {
            return mDescriptor.getPlaybackType();
        }

        /** @return the audio stream of the route */
        public int getPlaybackStream() {
            return mDescriptor.getPlaybackStream();
        }

        /** @return the volume handling (PLAYBACK_VOLUME_) */
        public int getVolumeHandling() {
            return mDescriptor.getVolumeHandling();
        }

        /** @return the volume */
        public int getVolume() {
            return mDescriptor.getVolume();
        }

        /** @return the maximum volume */
        public int getVolumeMax() {
            return mDescriptor.getVolumeMax();
        }

        /** @param volume the volume to set on the selected route */
        public void requestSetVolume(int volume) {
            if (isSelected() && mRouter.mSelectedController != null) {
                mRouter.mSelectedController.onSetVolume(volume);
            }
        }

        /** @param delta the change of the volume of the selected route */
        public void requestUpdateVolume(int delta) {
            if (isSelected() && mRouter.mSelectedController != null) {
                mRouter.mSelectedController.onUpdateVolume(delta);
            }
        }

        /** @return the extras, or null */
        public Bundle getExtras() {
            return mDescriptor.getExtras();
        }

        /** Selects this route. */
        public void select() {
            mRouter.selectRoute(this);
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{id=" + getId() + ", name=" + getName() + "}";
        }
    }

    /**
     * Told when routes come, change, go or are selected.
     */
    public abstract static class Callback {
        /** A route was selected. */
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        /** A route was unselected. */
        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        /** A route was unselected for the reason (UNSELECT_REASON_). */
        public void onRouteUnselected(MediaRouter router, RouteInfo route, int reason) {
        }

        /** A route was added. */
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        /** A route was removed. */
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        /** A route changed. */
        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        /** The volume of a route changed. */
        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * Told of the result of a control request.
     */
    public abstract static class ControlRequestCallback {
        /** @param data the result */
        public void onResult(Bundle data) {
        }

        /**
         * @param error what went wrong, may be null
         * @param data more about the error, may be null
         */
        public void onError(String error, Bundle data) {
        }
    }
}
