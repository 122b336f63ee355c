package com.sonyericsson.album.online.playmemories.autoupload.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;
import com.sonyericsson.album.online.sync.SyncStatus;

/**
 * Listens on power connection broadcasts and starts a PlayMemories Online sync
 * unless one is already running.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The receiver is enabled only while queued items wait for charging, so this is the retry
        // trigger for that case.
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            Logger.d("onReceive() " + intent);
            // When a sync for the PlayMemories provider authority is already in progress, this
            // skips it rather than starting a second one.
            if (!SyncStatus.INSTANCE.isSyncing("com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider")) {
                PlayMemoriesUtils.syncPlayMemories(context, true);
            }
        }
    }

    /**
     * Starts or stops the power connection broadcast receiver.
     *
     * @param context Application context.
     * @param enable <code>True</code> if the power connection receiver should be started,
     *               <code>False</code> otherwise.
     */
    public static void enable(Context context, boolean enable) {
        ComponentName component = new ComponentName(context, PowerConnectionReceiver.class);
        // DONT_KILL_APP lets the running process survive the change of enabled state.
        context.getPackageManager().setComponentEnabledSetting(component, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
