package com.sonyericsson.album.dashboard.plugins;

/**
 * Listens to plugin events.
 *
 */
public interface PluginListener {

    /**
     * The plugin needs to be synced.
     *
     * @param plugin the plugin that needs a sync call.
     */
    void onPluginNeedsSync(DashboardPlugin plugin);
}
