package com.sonyericsson.album.tracker;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.sonyericsson.album.tracker.gtm.GtmUtils;

/**
 * Wrapper class for GTM to simplify the API.
 */
public class AlbumGtm {
    private AlbumGtm() {
        // Private constructor to prevent instantiation.
    }

    /**
     * Refreshes the GTM container. Use this method when you have made changes in GTM that should be
     * applied without publishing and rebuilding the app.
     */
    public static void refreshContainer() {
        // When network use is not allowed, the refresh is skipped entirely and nothing is retried
        // later.
        if (!NetworkUtil.isNetworkAllowed()) {
            return;
        }

        ContainerHolder containerHolder = GtmUtils.getInstance().getContainerHolder();
        // No holder means there is nothing to refresh, so return silently.
        if (containerHolder == null) {
            return;
        }

        containerHolder.refresh();
    }

    /**
     * Gets the string value defined in GTM. Use this method when you need to read a string
     * dynamically defined in GTM. The returned value is NOT cached.
     *
     * @param key The key that connects to a String at the GTM website.
     * @return The String connected to the key, or an empty string if the container could not be
     * retrieved.
     */
    public static String getStringValue(String key) {
        // Reads pass through the same network check, so with network denied callers get the
        // defaults even if a container was loaded earlier.
        Container container = getContainer();
        if (container == null) {
            return GtmValues.GTM_DEFAULT_VALUE_STRING;
        }
        // Each call asks the container again, so a refreshed value shows up on the next read.
        return container.getString(key);
    }

    /**
     * Gets the long value defined in GTM. Use this method when you need to read a long dynamically
     * defined in GTM. The returned value is NOT cached.
     *
     * @param key The key that connects to a Long at the GTM website.
     * @return The Long connected to the key, or 0 if the container could not be retrieved.
     */
    public static long getLongValue(String key) {
        Container container = getContainer();
        if (container == null) {
            return GtmValues.GTM_DEFAULT_VALUE_LONG;
        }
        return container.getLong(key);
    }

    /**
     * Internal helper method for getting the container by checking if network is allowed and then
     * getting the container holder from the GtmUtils class.
     *
     * @return The container, or <code>null</code> if anything went wrong while getting the
     * container.
     */
    private static Container getContainer() {
        if (!NetworkUtil.isNetworkAllowed()) {
            return null;
        }

        ContainerHolder containerHolder = GtmUtils.getInstance().getContainerHolder();
        if (containerHolder == null) {
            return null;
        }

        return containerHolder.getContainer();
    }
}
