package com.sonyericsson.album.online.playmemories;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.album.online.AccountHelperServiceLauncher;

/**
 * The receiver deals with account change and forwards it to the account helper service.
 */
public class AccountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected. Every broadcast this receiver gets is forwarded as an
        // account change.
        AccountHelperServiceLauncher.accountChanged(context);
    }
}
