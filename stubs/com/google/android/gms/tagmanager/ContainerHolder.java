// Stand-in for Google Tag Manager of Play services (not served by any registry): holds a loaded
// container.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Holder of a loaded container.
 */
public interface ContainerHolder extends Result {

    /**
     * @return the container, or null if none was loaded.
     */
    Container getContainer();

    /**
     * Asks for a fresh container from the network.
     */
    void refresh();

    /**
     * The holder given when no container could be loaded.
     */
    final class Unavailable implements ContainerHolder {

        private final Status mStatus;

        Unavailable(Status status) {
            mStatus = status;
        }

        @Override
        public Container getContainer() {
            return null;
        }

        @Override
        public void refresh() {
            // Nothing can be loaded without Play services.
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }
}
