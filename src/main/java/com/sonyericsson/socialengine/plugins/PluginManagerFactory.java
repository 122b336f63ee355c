package com.sonyericsson.socialengine.plugins;

import android.content.Context;

import com.sonyericsson.socialengine.provider.plugins.PluginUpdater;

import java.lang.ref.WeakReference;

/**
 * Factory class that returns a singleton PluginManager
 */
public class PluginManagerFactory {

    /**
     * Weak reference: once no caller holds the manager it can be collected, and the next call
     * builds a new one, which registers its receivers again.
     */
    private static WeakReference<PluginManager> sRef;

    /**
     * Get the singleton PluginManager instance. If one does not already exist, create it
     */
    public static synchronized PluginManager getOrCreateManager(Context context) {
        PluginManager manager = null;
        if (sRef != null) {
            manager = sRef.get();
        }
        if (manager == null) {
            manager = new PluginManager(context);
            sRef = new WeakReference<PluginManager>(manager);
        }
        return manager;
    }

    /**
     * Get the PluginUpdater instance, used to query and set the enabled-state of plugins.
     *
     * @return a pluginUpdater, or a dummy implementation if there is no PluginManager singleton
     */
    public static synchronized PluginUpdater getPluginUpdater() {
        PluginManager manager = null;
        if (sRef != null) {
            manager = sRef.get();
        }
        // Without a live manager, updates go to a no-op updater and are dropped.
        return manager != null ? manager : new PluginUpdater() {

            @Override
            public void updatePlugin(Context context, String authority) {
            }
        };
    }

    /**
     * Replaces the instance that getOrCreateManager and getPluginUpdater return, for as long as it
     * stays reachable.
     */
    private static void injectManager(PluginManager pm) {
        sRef = new WeakReference<PluginManager>(pm);
    }
}
