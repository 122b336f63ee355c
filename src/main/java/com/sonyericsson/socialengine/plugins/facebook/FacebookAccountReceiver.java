/*
 * Forwards a broadcast to the plugins registered for its action. For each matching authority it
 * starts PluginChangeService with a PLUGIN_CHANGED intent whose data is that authority's content
 * URI.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.socialengine.plugins.RemotePluginReceiverMapper;
import com.sonyericsson.socialengine.provider.PluginChangeService;

import java.util.ArrayList;

/**
 * Intent receiver.
 *
 */
public class FacebookAccountReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RemotePluginReceiverMapper receiverMapper = RemotePluginReceiverMapper.getInstance();
        // Mirrors AppSettingsService, but runs synchronously in onReceive, so each startService
        // call happens on the receiver's thread.
        ArrayList<String> receivers = receiverMapper.getRemotePlugins(intent.getAction());
        for (String authority : receivers) {
            Uri uriToProvider = new Uri.Builder().scheme("content").authority(authority).build();
            Intent i = new Intent("com.sonyericsson.socialengine.PLUGIN_CHANGED", uriToProvider);
            i.setClass(context, PluginChangeService.class);
            context.startService(i);
        }
    }
}
