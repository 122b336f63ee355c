package com.sonyericsson.album.util;

import android.content.Context;
import android.media.MediaRouter;
import android.view.Display;

/**
 * Helper class for checking if video output connected.
 */
public class VideoOutputHelper {
    private static final String ACTION_HDMI_EVENT = "com.sonyericsson.intent.action.HDMI_EVENT";

    /**
     * {@link android.content.Intent} extra information key. Key used to get current state of HDMI information.
     */
    private static final String EXTRA_HDMI_STATE = "com.sonyericsson.intent.extra.HDMI_STATE";

    /**
     * {@link android.content.Intent} extra information value. Value indicating if HDMI is out in use or not.
     */
    private static final String EXTRA_HDMI_STATE_IN_USE = "HDMI_IN_USE";

    private final Context mContext;
    private VideoOutputListener mVideoOutputListener;
    /**
     * Cached connection state, set once during construction and afterwards only by the route
     * callback, so isConnected() never queries the router itself.
     */
    private boolean mIsVideoOutputConnected;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;
    private Display mPresentationDisplay;

    /**
     * Interface for listening video out connect/disconnect events.
     */
    public interface VideoOutputListener {
        /**
         * Called when video out is connected/disconnected.
         *
         * @param isVideoOutputConnected True if video out is connected, false otherwise
         */
        public void onVideoOutputChanged(boolean isVideoOutputConnected);
    }

    /**
     * Create instance of VideoOutputHelper.
     *
     * @param context {@link android.content.Context} object used for init
     * @param videoOutputListener {@link VideoOutputListener} listener for listening for changes
     */
    public VideoOutputHelper(Context context, VideoOutputListener videoOutputListener) {
        mVideoOutputListener = videoOutputListener;
        mContext = context;
        // Runs last so that mContext is already assigned; initMediaRouter() reads it to look up
        // the router service.
        initMediaRouter();
    }

    /**
     * Checks if device is connected with video output.
     *
     * @return True if is connected, otherwise false
     */
    public boolean isConnected() {
        return mIsVideoOutputConnected;
    }

    /**
     * Called to destroy all initialized components. After calling this method there will be no listener to videoOut
     * connections.
     */
    public void destroy() {
        // Unregister first so no further route changes are delivered for the listener that is
        // dropped on the next line.
        removeMediaRouterCallback();
        mVideoOutputListener = null;
    }

    /**
     * Null whenever the selected live video route has no presentation display; updated together
     * with the connection state.
     */
    public Display getDisplay() {
        return mPresentationDisplay;
    }

    /**
     * Init the {@link android.media.MediaRouter} for video out.
     */
    private void initMediaRouter() {
        mMediaRouter = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                super.onRoutePresentationDisplayChanged(router, info);
                Display presentationDisplay = info.getPresentationDisplay();
                // Cleared first so that a disconnect leaves getDisplay() returning null. The
                // listener is called on every change event, even when the connected state did not
                // change.
                mPresentationDisplay = null;
                mIsVideoOutputConnected = presentationDisplay != null;
                if (mIsVideoOutputConnected) {
                    mPresentationDisplay = presentationDisplay;
                }
                mVideoOutputListener.onVideoOutputChanged(mIsVideoOutputConnected);
            }
        };
        // Must follow the assignment of mMediaRouter, which isVideoOutputConnected() reads. The
        // starting state is read before the callback is registered, so it is never reported to the
        // listener.
        mIsVideoOutputConnected = isVideoOutputConnected(mContext);
        // Only live video routes are watched, the same route type used for the initial query.
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO,
                mMediaRouterCallback);
    }

    @SuppressWarnings("deprecation")
    private boolean isVideoOutputConnected(Context context) {
        if (mMediaRouter != null) {
            MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (route != null) {
                Display presentationDisplay = route.getPresentationDisplay();
                if (presentationDisplay != null) {
                    mPresentationDisplay = presentationDisplay;
                    return true;
                }
            }
        }
        // Reset here so the cached display always matches the returned state.
        mPresentationDisplay = null;
        return false;
    }

    /**
     * Unregister {@link MediaRouter.SimpleCallback}.
     */
    private void removeMediaRouterCallback() {
        if (mMediaRouter != null) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }
}
