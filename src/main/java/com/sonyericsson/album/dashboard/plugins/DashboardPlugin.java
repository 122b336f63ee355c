package com.sonyericsson.album.dashboard.plugins;

import android.content.Context;

/**
 * Represents a plugin that power our dashboard.
 *
 */
public interface DashboardPlugin {

    /**
     *  Gives the dashboard items contained in this plugin.
     *
     * @param context
     */
    AbstractDashboardItem[] sync(Context context);


    /**
     * Sets the plugin listener that will get updates when
     * its backing data changes.
     *
     * @param listener the listener.
     */
    void setPluginListener(PluginListener listener);

    /**
     * Tells the implementation to setup the change listening.
     *
     */
    public void initForContentChange(Context context);

    /**
     * The backend is destroyed, and must remove listeners.
     *
     */
    public void destroy();

    /**
     * Gives the type of this dashboard plugin.
     *
     * @return the type of this plugin
     */
    public int getDashboardType();

    /**
     * Tells whether there are any uris to listen to for this dashboard.
     *
     * @return true if there are any uris to listen to
     */
    public boolean hasUrisToObserve();
}
