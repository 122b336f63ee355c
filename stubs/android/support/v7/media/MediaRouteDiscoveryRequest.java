// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): what routes a provider is asked to discover.
package android.support.v7.media;

/**
 * What routes a provider is asked to discover, and whether to scan actively.
 */
public final class MediaRouteDiscoveryRequest {
    private final MediaRouteSelector mSelector;
    private final boolean mActiveScan;

    /**
     * @param selector the routes wanted
     * @param activeScan true to scan actively
     */
    public MediaRouteDiscoveryRequest(MediaRouteSelector selector, boolean activeScan) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        mSelector = selector;
        mActiveScan = activeScan;
    }

    /** @return the routes wanted */
    public MediaRouteSelector getSelector() {
        return mSelector;
    }

    /** @return true to scan actively */
    public boolean isActiveScan() {
        return mActiveScan;
    }

    /** @return true if the request is usable */
    public boolean isValid() {
        return mSelector.isValid();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteDiscoveryRequest
                && mSelector.equals(((MediaRouteDiscoveryRequest) o).mSelector)
                && mActiveScan == ((MediaRouteDiscoveryRequest) o).mActiveScan;
    }

    @Override
    public int hashCode() {
        return mSelector.hashCode() ^ (mActiveScan ? 1 : 0);
    }

    @Override
    public String toString() {
        return "DiscoveryRequest{selector=" + mSelector + ", activeScan=" + mActiveScan + "}";
    }
}
