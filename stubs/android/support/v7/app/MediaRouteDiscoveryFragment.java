// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): a fragment that keeps route discovery running while
// it is started.
package android.support.v7.app;

import android.support.v4.app.Fragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

/**
 * Keeps route discovery running while the fragment is started.
 */
public class MediaRouteDiscoveryFragment extends Fragment {
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouter.Callback mCallback;

    /** @return the routes discovered */
    public MediaRouteSelector getRouteSelector() {
        return mSelector;
    }

    /** @param selector the routes discovered */
    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        mSelector = selector;
    }

    /** @return the router */
    public MediaRouter getMediaRouter() {
        return MediaRouter.getInstance(getContext());
    }

    /** @return the callback added while started, or null */
    public MediaRouter.Callback onCreateCallback() {
        return new MediaRouter.Callback() {
        };
    }

    /** @return the flags the callback is added with */
    public int onPrepareCallbackFlags() {
        return MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY;
    }

    @Override
    public void onStart() {
        super.onStart();
        mCallback = onCreateCallback();
        if (mCallback != null && !mSelector.isEmpty()) {
            getMediaRouter().addCallback(mSelector, mCallback, onPrepareCallbackFlags());
        }
    }

    @Override
    public void onStop() {
        if (mCallback != null) {
            getMediaRouter().removeCallback(mCallback);
            mCallback = null;
        }
        super.onStop();
    }
}
