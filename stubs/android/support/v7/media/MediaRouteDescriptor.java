// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the description of one route a provider offers, kept in a Bundle.
package android.support.v7.media;

import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes one route a provider offers.
 */
public final class MediaRouteDescriptor {
    private final Bundle mBundle;
    private final List<IntentFilter> mControlFilters;

    private MediaRouteDescriptor(Bundle bundle, List<IntentFilter> filters) {
        mBundle = bundle;
        mControlFilters = filters;
    }

    /** @return the id of the route, unique within its provider */
    public String getId() {
        return mBundle.getString("id");
    }

    /** @return the name shown for the route */
    public String getName() {
        return mBundle.getString("name");
    }

    /** @return the description shown for the route, or null */
    public String getDescription() {
        return mBundle.getString("status");
    }

    /** @return the icon of the route, or null */
    public Uri getIconUri() {
        return mBundle.getParcelable("iconUri");
    }

    /** @return true if the route can be selected */
    public boolean isEnabled() {
        return mBundle.getBoolean("enabled", true);
    }

    /** @return the control filters of the route */
    public List<IntentFilter> getControlFilters() {
        return new ArrayList<IntentFilter>(mControlFilters);
    }

    /** @return the playback type (MediaRouter.RouteInfo.PLAYBACK_TYPE_) */
    public int getPlaybackType() {
        return mBundle.getInt("playbackType", MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE);
    }

    /** @return the audio stream of the route */
    public int getPlaybackStream() {
        return mBundle.getInt("playbackStream", -1);
    }

    /** @return the volume */
    public int getVolume() {
        return mBundle.getInt("volume");
    }

    /** @return the maximum volume */
    public int getVolumeMax() {
        return mBundle.getInt("volumeMax");
    }

    /** @return the volume handling (MediaRouter.RouteInfo.PLAYBACK_VOLUME_) */
    public int getVolumeHandling() {
        return mBundle.getInt("volumeHandling", MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED);
    }

    /** @return the extras, or null */
    public Bundle getExtras() {
        return mBundle.getBundle("extras");
    }

    /** @return true if the route is usable */
    public boolean isValid() {
        return getId() != null && getName() != null;
    }

    /** @return the descriptor as a bundle (without its control filters) */
    public Bundle asBundle() {
        return mBundle;
    }

    @Override
    public String toString() {
        return "MediaRouteDescriptor{id=" + getId() + ", name=" + getName() + "}";
    }

    /**
     * Builds a {@link MediaRouteDescriptor}.
     */
    public static final class Builder {
        private final Bundle mBundle;
        private final List<IntentFilter> mFilters = new ArrayList<IntentFilter>();

        /**
         * @param id the id of the route
         * @param name the name shown for the route
         */
        public Builder(String id, String name) {
            mBundle = new Bundle();
            mBundle.putString("id", id);
            mBundle.putString("name", name);
        }

        /** @param descriptor the descriptor to start from */
        public Builder(MediaRouteDescriptor descriptor) {
            mBundle = new Bundle(descriptor.mBundle);
            mFilters.addAll(descriptor.mControlFilters);
        }

        /** @return this builder */
        public Builder setId(String id) {
            mBundle.putString("id", id);
            return this;
        }

        /** @return this builder */
        public Builder setName(String name) {
            mBundle.putString("name", name);
            return this;
        }

        /** @return this builder */
        public Builder setDescription(String description) {
            mBundle.putString("status", description);
            return this;
        }

        /** @return this builder */
        public Builder setIconUri(Uri iconUri) {
            mBundle.putParcelable("iconUri", iconUri);
            return this;
        }

        /** @return this builder */
        public Builder setEnabled(boolean enabled) {
            mBundle.putBoolean("enabled", enabled);
            return this;
        }

        /** @return this builder */
        public Builder addControlFilter(IntentFilter filter) {
            if (filter == null) {
                throw new IllegalArgumentException("filter must not be null");
            }
            if (!mFilters.contains(filter)) {
                mFilters.add(filter);
            }
            return this;
        }

        /** @return this builder */
        public Builder addControlFilters(Collection<IntentFilter> filters) {
            for (IntentFilter filter : filters) {
                addControlFilter(filter);
            }
            return this;
        }

        /** @return this builder */
        public Builder setPlaybackType(int playbackType) {
            mBundle.putInt("playbackType", playbackType);
            return this;
        }

        /** @return this builder */
        public Builder setPlaybackStream(int playbackStream) {
            mBundle.putInt("playbackStream", playbackStream);
            return this;
        }

        /** @return this builder */
        public Builder setVolume(int volume) {
            mBundle.putInt("volume", volume);
            return this;
        }

        /** @return this builder */
        public Builder setVolumeMax(int volumeMax) {
            mBundle.putInt("volumeMax", volumeMax);
            return this;
        }

        /** @return this builder */
        public Builder setVolumeHandling(int volumeHandling) {
            mBundle.putInt("volumeHandling", volumeHandling);
            return this;
        }

        /** @return this builder */
        public Builder setExtras(Bundle extras) {
            mBundle.putBundle("extras", extras);
            return this;
        }

        /** @return the descriptor */
        public MediaRouteDescriptor build() {
            return new MediaRouteDescriptor(mBundle, new ArrayList<IntentFilter>(mFilters));
        }
    }
}
