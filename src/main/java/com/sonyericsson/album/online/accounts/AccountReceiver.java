/*
 * Forwards an account-change broadcast to AccountHandlerServiceLauncher.accountChanged. The
 * broadcast is dropped instead when every online service is disabled, or when the app runs on
 * Android O or newer and has no notification channels.
 */
package com.sonyericsson.album.online.accounts;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sonyericsson.album.util.OnlineUtils;

public class AccountReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (OnlineUtils.isAllServiceDisabled(context)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannels().size() == 0) {
                return;
            }
        }
        AccountHandlerServiceLauncher.accountChanged(context);
    }
}
