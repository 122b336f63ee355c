// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the base of a provider of media routes.
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Offers media routes to the {@link MediaRouter} and creates the controllers that drive them.
 */
public abstract class MediaRouteProvider {
    private final Context mContext;
    private final Handler mHandler;
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private MediaRouteProviderDescriptor mDescriptor;
    private Callback mCallback;

    /** @param context the context */
    public MediaRouteProvider(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
    }

    /** @return the context */
    public final Context getContext() {
        return mContext;
    }

    /** @return the handler of the main thread */
    public final Handler getHandler() {
        return mHandler;
    }

    /** @param callback told when the descriptor changes */
    public final void setCallback(Callback callback) {
        mCallback = callback;
    }

    /** @return the current discovery request, or null */
    public final MediaRouteDiscoveryRequest getDiscoveryRequest() {
        return mDiscoveryRequest;
    }

    /** @param request the routes the router wants discovered, or null to stop */
    public final void setDiscoveryRequest(MediaRouteDiscoveryRequest request) {
        if (request == null ? mDiscoveryRequest == null : request.equals(mDiscoveryRequest)) {
            return;
        }
        mDiscoveryRequest = request;
        onDiscoveryRequestChanged(request);
    }

    /** @param request the new discovery request, or null */
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    }

    /** @return the routes offered now, or null */
    public final MediaRouteProviderDescriptor getDescriptor() {
        return mDescriptor;
    }

    /** @param descriptor the routes offered now */
    public final void setDescriptor(MediaRouteProviderDescriptor descriptor) {
        if (mDescriptor != descriptor) {
            mDescriptor = descriptor;
            if (mCallback != null) {
                mCallback.onDescriptorChanged(this, descriptor);
            }
        }
    }

    /**
     * @param routeId the id of a route of this provider
     * @return a controller for the route, or null
     */
    public RouteController onCreateRouteController(String routeId) {
        return null;
    }

    /**
     * Told when the routes of a provider change.
     */
    public abstract static class Callback {
        /**
         * @param provider the provider
         * @param descriptor its new descriptor
         */
        public void onDescriptorChanged(MediaRouteProvider provider,
                MediaRouteProviderDescriptor descriptor) {
        }
    }

    /**
     * Drives one selected route.
     */
    public abstract static class RouteController {
        /** Releases the controller. */
        public void onRelease() {
        }

        /** The route was selected. */
        public void onSelect() {
        }

        /** The route was unselected. */
        public void onUnselect() {
        }

        /** @param reason why the route was unselected (MediaRouter.UNSELECT_REASON_) */
        public void onUnselect(int reason) {
            onUnselect();
        }

        /** @param volume the volume to set */
        public void onSetVolume(int volume) {
        }

        /** @param delta the change of the volume */
        public void onUpdateVolume(int delta) {
        }

        /**
         * @param intent the control request
         * @param callback told of the result, may be null
         * @return true if the request is handled
         */
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            return false;
        }
    }
}
