/*
 * Lets a download continue only when a suitable network is up, honoring the wifi-only setting.
 * With a connection it posts message 0, which completes the callback. Without one it shows a
 * network-required dialog whose button and cancel both call stop. stop posts message 1, so the
 * callback is cancelled.
 */
package com.sonyericsson.album.amazon.download.facade.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.support.annotation.NonNull;

import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.download.facade.ActionCallback;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.settings.BooleanValue;

/**
 * Action for network state check.
 *
 */
public class NetworkStateAction extends BaseAction {
    private final Context mContext = mActivity.getApplicationContext();

    /**
     * Create new NetworkStateAction
     *
     * @param callback ActionCallback object
     * @param activity Activity object
     */
    public NetworkStateAction(@NonNull ActionCallback callback, @NonNull Activity activity) {
        super(callback, activity);
    }

    @Override
    public void start() {
        Logger.d("start()");
        doCheck();
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        // The dialog listeners also call this, so every path out of the dialog ends in onCancel.
        sendMessage(1);
    }

    @Override
    protected void handleActionMessage(Message msg) {
        switch (msg.what) {
            case 0:
                mCallback.onComplete(null, null);
                break;
            case 1:
                mCallback.onCancel();
                break;
            default:
                break;
        }
    }

    private void doCheck() {
        if (!hasNetworkState()) {
            // Both listeners only cancel; the wifi-only and airplane-mode flags are passed to the
            // dialog helper.
            AmazonDialogHelper.showNetworkRequired(mActivity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            stop();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            stop();
                        }
                    }, isWifiOnly(), isAirPlaneMode());
        } else {
            sendMessage(0);
        }
    }

    private boolean hasNetworkState() {
        NetworkHelper networkHelper = new NetworkHelper(mContext);
        // With wifi-only on, mobile data alone is not enough: for example, a phone on mobile data
        // with no wifi returns false and gets the dialog.
        return isWifiOnly() ? networkHelper.isWifiConnection() : networkHelper.isConnected();
    }

    private boolean isWifiOnly() {
        AmazonSettings settings = new AmazonSettings(mContext);
        // Read with a default of true, so the stricter wifi-only check applies unless the setting
        // was turned off; this upload key also governs downloads here.
        return settings.get("upload_wifi_only", new BooleanValue(true)).get();
    }

    private boolean isAirPlaneMode() {
        NetworkHelper networkHelper = new NetworkHelper(mContext);
        return networkHelper.isAirPlaneMode();
    }
}
