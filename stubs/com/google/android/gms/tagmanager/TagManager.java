// Stand-in for Google Tag Manager of Play services (not served by any registry). Without Play
// services no container can be loaded: the pending result answers with a failed status.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Entry point of the tag manager.
 */
public final class TagManager {

    private static TagManager sInstance;

    private TagManager() {
    }

    /**
     * Gets the tag manager.
     *
     * @param context a context.
     * @return the tag manager.
     */
    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager();
        }
        return sInstance;
    }

    /**
     * Loads a container, from the network if possible.
     *
     * @param containerId the container id.
     * @param defaultContainerResourceId the raw resource of the default container.
     * @return the pending container holder; its status is not successful.
     */
    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId,
            int defaultContainerResourceId) {
        return new PendingResult<ContainerHolder>(
                new ContainerHolder.Unavailable(new Status(Status.API_NOT_CONNECTED)));
    }
}
