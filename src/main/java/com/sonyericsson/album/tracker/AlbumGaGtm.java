package com.sonyericsson.album.tracker;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.velnenor.gagtmhelper.GaGtmUtils;

/**
 * Helper for fetching values from Google Tag Manager.
 */
public class AlbumGaGtm {

    /**
     * Static helper only; never instantiated.
     */
    private AlbumGaGtm() {}

    /**
     * Forcibly updates the container.
     */
    public static void refreshContainer() {
        // Refresh is skipped while network use is not authorized, so no container request is made
        // without that permission.
        if (AlbumGaHelper.isNetworkAllowed()) {
            ContainerHolder holder = GaGtmUtils.getInstance().getContainerHolder();
            if (holder != null) {
                holder.refresh();
            }
        }
    }

    /**
     * Returns the boolean value for the requested key.
     *
     * @param key The key to fetch the value for.
     * @return The boolean value for the requested key, or the default value false if no container
     *         is available.
     */
    public static boolean getBooleanValue(String key) {
        Container container = getContainer();
        if (container == null) {
            return false;
        }
        return container.getBoolean(key);
    }

    /**
     * Returns the String value for the requested key.
     *
     * @param key The key to fetch the value for.
     * @return The String for the requested key, or the default value ("") if no container
     *         is available.
     */
    public static String getStringValue(String key) {
        Container container = getContainer();
        if (container == null) {
            return "";
        }
        return container.getString(key);
    }

    /**
     * Returns the long value for key, or 0 when no container is available or network use is not
     * allowed.
     */
    public static long getLongValue(String key) {
        Container container = getContainer();
        if (container == null) {
            return 0L;
        }
        return container.getLong(key);
    }

    /**
     * Returns the loaded container.
     *
     * @return The container, or null if it has not yet been loaded
     *         or the feature is not enabled by the user
     */
    private static Container getContainer() {
        // The permission check runs on every read, so all getters fall back to their defaults
        // (false, "", 0) while network use is denied, even if a container was loaded earlier.
        if (AlbumGaHelper.isNetworkAllowed()) {
            ContainerHolder holder = GaGtmUtils.getInstance().getContainerHolder();
            if (holder != null) {
                return holder.getContainer();
            }
        }
        return null;
    }
}
