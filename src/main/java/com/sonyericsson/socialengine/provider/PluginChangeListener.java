package com.sonyericsson.socialengine.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast receiver that handles plugin changes.
 * This broadcast receiver listens to plugin changes ("com.sonyericsson.socialengine.PLUGIN_CHANGED")
 * and fires up the PluginChangeService with the broadcast data.
 */
public class PluginChangeListener extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String pluginChangedAction = "com.sonyericsson.socialengine.PLUGIN_CHANGED";
        if (pluginChangedAction.equals(intent.getAction())) {
            // Reuses the received intent, so the action and data URI reach the service unchanged;
            // the service checks the action again.
            intent.setClass(context, PluginChangeService.class);
            context.startService(intent);
        }
    }
}
