package com.sonyericsson.album.online.playmemories.autoupload.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.playmemories.autoupload.service.UploadServiceLauncher;

/**
 * Receives new picture broadcasts and hands the picture to the upload service.
 */
public class NewPictureReceiver extends BroadcastReceiver {

    /**
     * Only the new picture broadcast starts an upload. Any other action is logged and then
     * ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d("onReceive " + action);
        if ("android.hardware.action.NEW_PICTURE".equals(action)) {
            // The picture's content Uri from the intent data is passed on as it is. The service
            // resolves it to a file path before uploading.
            UploadServiceLauncher.uploadSingle(context, intent.getData());
        }
    }

    /**
     * Enables/disables the new picture broadcast receiver.
     *
     * @param context Application context.
     * @param enable <code>True</code> if the receiver should be enabled, <code>False</code> otherwise.
     */
    public static void enable(Context context, boolean enable) {
        ComponentName component = new ComponentName(context, NewPictureReceiver.class);
        // DONT_KILL_APP lets the running process survive the change of enabled state.
        context.getPackageManager().setComponentEnabledSetting(component, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
