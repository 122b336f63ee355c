/*
 * Keeps a shared-preferences flag recording whether a Facebook proxy account exists, and reacts
 * when that flag changes. On each broadcast it compares the current account count with the stored
 * flag and saves the new value. When the flag changes, it picks the account_added or
 * account_removed event. It then starts PluginChangeService once for every plugin authority
 * registered for that event.
 */
package com.sonyericsson.socialengine.plugins.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sonyericsson.socialengine.plugins.RemotePluginReceiverMapper;
import com.sonyericsson.socialengine.provider.PluginChangeService;

import java.util.ArrayList;

/**
 * Will receive account changes and send out social intents.
 *
 */
public class AccountsChangedReceiver extends BroadcastReceiver {

    /**
     * Key in the "core-lib-prefs" file holding the last recorded presence of a proxy account.
     */
    private static final String FB_ACCOUNT_PRESENT = "fb:account_present";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(
                "core-lib-prefs", Context.MODE_PRIVATE);

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(FacebookPlugin.PROXY_ACCOUNT);

        boolean newState = false;

        if (accounts.length > 0) {
            newState = true;
        }
        // Defaults to false, so a first run that finds an account counts as a change and emits
        // account_added, while a first run with no account emits nothing.
        boolean oldState = prefs.getBoolean(FB_ACCOUNT_PRESENT, false);

        String event = null;
        // Events are sent only when the flag changes, so repeated broadcasts with the same account
        // set start no services.
        if (newState != oldState) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(FB_ACCOUNT_PRESENT, newState);
            e.apply();
            if (newState) {
                event = "social:core-lib:account_added";
            } else {
                event = "social:core-lib:account_removed";
            }
        } else if (!prefs.contains(FB_ACCOUNT_PRESENT)) {
            // store the initial state that there is no Facebook proxy-account.
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(FB_ACCOUNT_PRESENT, newState);
            e.apply();
        }

        if (event != null) {
            RemotePluginReceiverMapper receiverMapper = RemotePluginReceiverMapper.getInstance();
            ArrayList<String> receivers = receiverMapper.getRemotePlugins(event);
            for (String authority : receivers) {
                Uri uriToProvider = new Uri.Builder().scheme("content").authority(authority)
                        .build();
                Intent i = new Intent("com.sonyericsson.socialengine.PLUGIN_CHANGED",
                        uriToProvider);
                i.setClass(context, PluginChangeService.class);
                context.startService(i);
            }
        }

    }
}
