package com.sonyericsson.socialengine.plugins;

import android.content.ComponentName;
import android.content.Context;

/**
 * A SocialEngine plugin.
 * 
 * This can be either a local plugin (implemented in the apk), or a remote plugin (registered with
 * the remote manager).
 */
public interface Plugin {
    /**
     * Constant to use when the plugin does not provide a resource id.
     */
    public static final int NO_RESOURCE_ID = -1;

    /**
     * Resource ids below refer to the plugin's own package. NO_RESOURCE_ID marks one that was not
     * provided.
     */
    String getName();

    int getApiVersion();

    ComponentName getProvider();

    /**
     * PluginManager looks up and replaces plugins by this authority.
     */
    String getAuthority();

    int getIconResId();

    int getIconMediumResId();

    int getIconLargeResId();

    int getCapabilitiesResId();

    int getNewCapabilitiesResId();

    /**
     * Get the plugin enabled status.
     * 
     * @return The plugin enabled status.
     */
    boolean isEnabled();

    /**
     * Set the plugin enabled status.
     * 
     * @param enabled
     *            The plugin enabled status.
     */
    void setEnabled(boolean enabled);

    /**
     * Sets the shouldQuery property of the plugin.
     * 
     * @param shouldQuery
     *            True if shouldQuery should be set, false otherwise.
     */
    void setShouldQuery(boolean shouldQuery);

    /**
     * Check if the plugin has already been queried for the plugin enabled status.
     * 
     * @return True if shouldQuery is not set, false otherwise.
     */
    boolean hasQueried();

    /**
     * Remote plugins are never removed when a package is uninstalled; only local ones are matched
     * by provider package.
     */
    boolean isRemote();

    /**
     * Query the information if this plugin should be enabled or not
     * 
     * @param context
     *            The context in which we want to query plugin status
     * @param authority
     *            The authority of the plugin we want to query
     * @return true or false depending if plugin {@code authority} should be enabled or not
     */
    boolean queryPluginEnabled(Context context, String authority);

}
