/*
 * Runs as a background IntentService that forwards the incoming intent's action to every plugin
 * registered for it. Each plugin gets a PLUGIN_CHANGED intent to PluginChangeService carrying a
 * content URI built from its authority.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.socialengine.plugins.RemotePluginReceiverMapper;
import com.sonyericsson.socialengine.provider.PluginChangeService;

import java.util.ArrayList;

/**
 * Intent receiver.
 *
 */
public class AppSettingsService extends IntentService {

    /**
     * Public constructor.
     */
    public AppSettingsService() {
        super("app-settings-service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RemotePluginReceiverMapper receiverMapper = RemotePluginReceiverMapper.getInstance();
        // The action string itself is the lookup key. An action that no plugin registered yields
        // whatever list the mapper returns for it, and the loop then starts no services.
        ArrayList<String> receivers = receiverMapper.getRemotePlugins(intent.getAction());
        for (String authority : receivers) {
            Uri uriToProvider = new Uri.Builder().scheme("content").authority(authority).build();
            Intent i = new Intent("com.sonyericsson.socialengine.PLUGIN_CHANGED", uriToProvider);
            i.setClass(this, PluginChangeService.class);
            startService(i);
        }
    }
}
