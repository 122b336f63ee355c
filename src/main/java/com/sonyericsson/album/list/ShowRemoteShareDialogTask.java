/*
 * Looks up a remote share device's connection status in the background, then on the UI thread
 * picks one of three outcomes on the scroll UI. Status 0 with a numeric device id shows a connect
 * dialog whose button starts the connection and swaps in a connecting dialog. Status 1 shows the
 * connecting dialog at once. Anything else, including a non-numeric id, shows a no-network or
 * no-content message. The listener's progress indicator is turned off before the connect dialog
 * and turned on whenever a connecting dialog appears.
 */
package com.sonyericsson.album.list;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.CollectionListener;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.remote.RemoteShareUtils;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.components.UiButtonDialog;
import com.sonyericsson.album.ui.components.UiComponent;
import com.sonyericsson.album.ui.components.UiDialog;
import com.sonyericsson.album.util.Utils;

/**
 * AsyncTask for finding out if we should display a dialog asking if the user
 * wants to connect to this device.
 *
 */
class ShowRemoteShareDialogTask extends AsyncTask<String, Void, Integer> {

    /**
     * {@link CollectionListener} that waits for callbacks of what happens in the collection data.
     */
    private final CollectionListener mListener;

    private final String mDeviceName;
    private final Context mContext;
    // 0 = disconnected, 1 = connecting
    private int mConnectedStatus = 0;
    /**
     * Kept as a string for the remote share calls, and parsed to a long only to check that it is
     * numeric.
     */
    private final String mDeviceId;
    private final ScrollUiBase<?> mScrollUiBase;

    public ShowRemoteShareDialogTask(Context context, ScrollUiBase<?> scrollUiBase,
            CollectionListener listener, String deviceId, String deviceName) {
        mScrollUiBase = scrollUiBase;
        mContext = context;
        mListener = listener;
        mDeviceId = deviceId;
        mDeviceName = deviceName;
    }

    @Override
    protected Integer doInBackground(final String... params) {
        // The varargs params are not read; the device id comes from the constructor.
        return RemoteShareUtils.getRemoteShareStatus(mContext, mDeviceId);
    }

    @Override
    protected void onPostExecute(final Integer connectedStatus) {
        // The viewport is read once here for the connect dialog, while the connecting dialogs read
        // it again when they are built.
        int viewport = mScrollUiBase.getLayout().getViewport();
        // A null status leaves the field at its initial 0, so the device is treated as
        // disconnected.
        if (connectedStatus != null) {
            mConnectedStatus = connectedStatus;
        }
        // -1 marks a failed parse, and an id that really parses to -1 takes the same message
        // branch. For example, "12" gives 12, while "abc" stays -1.
        long deviceId = -1;
        try {
            deviceId = Long.parseLong(mDeviceId);
        } catch (NumberFormatException ex) {
            Logger.e("Could not convert " + mDeviceId + " to long.");
        }
        if (deviceId != -1 && mConnectedStatus == 0) {
            mListener.onShowProgress(false);
            UiComponent.OnClickListener clickListener = new UiComponent.OnClickListener() {
                @Override
                public void onClick() {
                    if (mConnectedStatus == 0) {
                        RemoteShareUtils.connectRemoteShare(mContext, mDeviceId);
                        // All UI components are removed before the connecting dialog is added, so
                        // it replaces the connect dialog instead of stacking on it.
                        mScrollUiBase.removeAllUiComponents();
                        mScrollUiBase.addUiComponent(createConnectingDialog(mContext, mScrollUiBase
                                .getDefaultResources(), mScrollUiBase.getLayout().getViewport()));
                        mListener.onShowProgress(true);
                    }
                }
            };

            // Added without removing existing components, unlike the click path above.
            mScrollUiBase.addUiComponent(createConnectToDeviceDialog(mContext, mScrollUiBase
                    .getDefaultResources(), viewport, clickListener, mDeviceName));
        } else if (deviceId != -1 && mConnectedStatus == 1) {
            mScrollUiBase.addUiComponent(createConnectingDialog(mContext, mScrollUiBase
                    .getDefaultResources(), mScrollUiBase.getLayout().getViewport()));
            mListener.onShowProgress(true);
        } else {
            // Reached for a bad id or for any status other than 0 or 1. The message depends only
            // on the current network state.
            if (!Utils.hasNetworkConnectivity(mContext)) {
                String msgNoNetwork =
                        mContext.getResources().getString(R.string.album_online_update_no_network_toast_txt);
                mScrollUiBase.showMessage(msgNoNetwork);
            } else {
                String msgNoContent = mContext.getResources().getString(R.string.album_toast_no_content_txt);
                mScrollUiBase.showMessage(msgNoContent);
            }
        }

    }

    /**
     * Fills the device name into a format string resource and attaches the given listener to the
     * dialog's single button.
     */
    private static UiComponent createConnectToDeviceDialog(final Context context,
            final DefaultStuff defaultstuff, final int viewport,
            final UiComponent.OnClickListener listener,
            final String deviceName) {
        Resources res = context.getResources();
        String message =
                String.format(res.getString(R.string.album_msg_hint_picasa_txt),
                        deviceName);
        String buttonText = res.getString(R.string.gui_connect_txt);
        UiComponent dialog;
        dialog = new UiButtonDialog(defaultstuff, viewport, message, buttonText);
        ((UiButtonDialog)dialog).addOnClickListener(listener);
        return dialog;
    }

    /**
     * Builds a plain dialog with the login progress text and no button.
     */
    private static UiComponent createConnectingDialog(final Context context,
            final DefaultStuff defaultstuff, final int viewport) {
        String msg = context.getResources().getString(R.string.pre_login_progress_text);
        return new UiDialog(defaultstuff, viewport, msg);
    }

}
