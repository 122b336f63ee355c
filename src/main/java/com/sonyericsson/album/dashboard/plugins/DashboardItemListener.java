package com.sonyericsson.album.dashboard.plugins;

/**
 * Listens to dashboard events.
 *
 */
public interface DashboardItemListener {


    /**
     * A plugin was enabled.
     *
     * @param typeChildName the typeChildName that was enabled.
     */
    void onPluginEnabled(String typeChildName);
}
