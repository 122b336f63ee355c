/*
 * Handles plugin-changed intents on the IntentService worker thread. The plugin package name is
 * taken from the text after the last path separator in the intent data. Depending on
 * OnlineUtils.shouldPluginSync, the service either broadcasts a local PLUGIN_ENABLED notice and
 * starts an instant sync, or disconnects the plugin.
 */
package com.sonyericsson.album;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Debug;
import com.sonyericsson.album.util.OnlineUtils;

import java.io.File;

/**
 * {@link IntentService} which handles plugin changes/updates.
 */
public class PluginChangedService extends IntentService {

    /**
     * Instant sync, short time.
     */
    private static final int INSTANT_SYNC = 0;

    public PluginChangedService() {
        // The name is given to the IntentService worker thread.
        super(PluginChangedService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d(Debug.Log.format(PluginChangedService.class, "onHandleIntent() " + intent));
        String action = intent.getAction();
        // Intents with any other action are ignored.
        if (action.equals("com.sonyericsson.album.PLUGIN_CHANGED")) {

            String pluginId = extractPluginPackageNameFromUri(intent.getDataString());
            if (OnlineUtils.shouldPluginSync(pluginId, this)) {
                // Notify interested parties
                Intent i = new Intent("com.sonyericsson.album.PLUGIN_ENABLED");
                // LocalBroadcastManager delivers only to receivers registered within this app's
                // process.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

                OnlineUtils.syncSocialPlugin(pluginId, this, INSTANT_SYNC, true);
            } else {
                OnlineUtils.disconnectService(pluginId, this);
            }
        }
    }

    /**
     * Parses intent data from uri.
     *
     * @param data Uri from intent
     * @return Package name or empty string
     */
    private static String extractPluginPackageNameFromUri(String data) {
        // For "x/y/pkg", i is 3 and "pkg" is returned; with no separator, i is -1 and the whole
        // string comes back; a trailing separator yields the empty string.
        int i = data.lastIndexOf(File.separatorChar);
        return data.substring(i + 1, data.length());
    }

}
