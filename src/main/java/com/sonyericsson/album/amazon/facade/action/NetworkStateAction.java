/*
 * Checks on start whether the network can be used, then ends through sendMessage: code 0 reaches
 * handleActionMessage as onComplete and code 1 as onCancel. The upload_wifi_only setting, which is
 * true when unset, decides what counts as usable: only an unmetered Wi-Fi link when it is on, any
 * connection when it is off. When the network is unusable, an upload shows a toast and cancels at
 * once. Any other action shows a network-required dialog, and its button or its cancel stops the
 * action.
 */
package com.sonyericsson.album.amazon.facade.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.facade.ActionCallback;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.util.AmazonDialogHelper;
import com.sonyericsson.album.common.net.NetworkHelper;
import com.sonyericsson.album.settings.BooleanValue;

/**
 * For a case is not connected network.
 */
public class NetworkStateAction extends BaseAction {

    private final Context mContext;
    /**
     * Chooses how a missing network is reported: a short toast for uploads, a dialog otherwise.
     */
    private final boolean mIsUpload;

    /**
     * Construct constructor.
     * @param callback {@link ActionCallback}.
     * @param activity {@link Activity}.
     * @param isUpload action is upload ({@code true} is upload).
     */
    public NetworkStateAction(@NonNull final ActionCallback callback,
            @NonNull final Activity activity, final boolean isUpload) {

        super(callback, activity);
        // The application context is used for the toast, settings and network lookups, while
        // mActivity is still used to host the dialog.
        mContext = mActivity.getApplicationContext();
        mIsUpload = isUpload;
    }

    @Override
    protected void handleActionMessage(final Message msg) {
        // Only codes 0 and 1 are acted on, and any other value is ignored.
        switch (msg.what) {
            case 0:
                complete();
                break;
            case 1:
                cancel();
                break;
            default:
                break;
        }
    }

    private void complete() {
        mCallback.onComplete(null, null);
    }

    private void cancel() {
        mCallback.onCancel();
    }

    private void doCheck() {
        if (!hasNetworkState()) {
            if (mIsUpload) {
                // With Wi-Fi-only on, the toast says Wi-Fi is not connected; otherwise it says
                // there is no network connection.
                int messageId = isWifiOnly() ? R.string.album_toast_not_connect_wifi_txt :
                        R.string.album_dialog_title_no_network_connection_txt;
                Toast.makeText(mContext, messageId, Toast.LENGTH_SHORT).show();
                // The toast is shown before the cancel message is posted, so the user sees why the
                // upload did not start.
                stop();
            } else {
                // The Wi-Fi-only and airplane-mode flags are passed so the dialog can describe the
                // cause, and both ways out of the dialog cancel the action.
                AmazonDialogHelper.showNetworkRequired(mActivity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            stop();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            stop();
                        }
                    }, isWifiOnly(), isAirPlaneMode());
            }
        } else {
            sendMessage(0);
        }
    }

    private boolean hasNetworkState() {
        NetworkHelper nh = new NetworkHelper(mContext);
        // For example, with Wi-Fi-only on, a metered Wi-Fi hotspot fails and mobile data fails;
        // with it off, mobile data alone passes.
        return isWifiOnly() ? nh.isWifiConnection() && !nh.isActiveNetworkMetered() : nh.isConnected();
    }

    private boolean isAirPlaneMode() {
        return new NetworkHelper(mContext).isAirPlaneMode();
    }

    private boolean isWifiOnly() {
        // A fresh AmazonSettings is read on every call, so a changed setting takes effect on the
        // next check.
        return new AmazonSettings(mContext).get(
            "upload_wifi_only", new BooleanValue(true))
                .get();
    }

    @Override
    public void start() {
        Logger.d("start()");
        doCheck();
    }

    @Override
    public void stop() {
        Logger.d("stop()");
        // Cancellation is posted as message 1 instead of calling the callback directly, so it
        // arrives through handleActionMessage like completion does.
        sendMessage(1);
    }

}
