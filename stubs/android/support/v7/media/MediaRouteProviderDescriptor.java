// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the routes one provider offers.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The routes one provider offers.
 */
public final class MediaRouteProviderDescriptor {
    private final List<MediaRouteDescriptor> mRoutes;

    private MediaRouteProviderDescriptor(List<MediaRouteDescriptor> routes) {
        mRoutes = routes;
    }

    /** @return the routes */
    public List<MediaRouteDescriptor> getRoutes() {
        return new ArrayList<MediaRouteDescriptor>(mRoutes);
    }

    /** @return true if every route is usable */
    public boolean isValid() {
        for (MediaRouteDescriptor route : mRoutes) {
            if (route == null || !route.isValid()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "MediaRouteProviderDescriptor{routes=" + mRoutes + "}";
    }

    /**
     * Builds a {@link MediaRouteProviderDescriptor}.
     */
    public static final class Builder {
        private final List<MediaRouteDescriptor> mRoutes = new ArrayList<MediaRouteDescriptor>();

        /** Starts without routes. */
        public Builder() {
        }

        /** @param descriptor the descriptor to start from */
        public Builder(MediaRouteProviderDescriptor descriptor) {
            mRoutes.addAll(descriptor.mRoutes);
        }

        /** @return this builder */
        public Builder addRoute(MediaRouteDescriptor route) {
            if (route == null) {
                throw new IllegalArgumentException("route must not be null");
            }
            mRoutes.add(route);
            return this;
        }

        /** @return this builder */
        public Builder addRoutes(Collection<MediaRouteDescriptor> routes) {
            for (MediaRouteDescriptor route : routes) {
                addRoute(route);
            }
            return this;
        }

        /** @return the descriptor */
        public MediaRouteProviderDescriptor build() {
            return new MediaRouteProviderDescriptor(new ArrayList<MediaRouteDescriptor>(mRoutes));
        }
    }
}
