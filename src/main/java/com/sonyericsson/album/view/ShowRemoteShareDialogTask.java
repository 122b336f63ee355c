/*
 * Fetches a remote share's connection status off the UI thread in doInBackground and then, in
 * onPostExecute, shows the matching UI in the scroll view. It shows a connect dialog when
 * disconnected, a connecting dialog with progress when connecting or connected, and a message
 * otherwise. Each dialog case also needs the device id to parse as a long. Clicking connect starts
 * the connection, replaces the dialogs with the connecting one and turns on the listener's
 * progress indicator.
 */
package com.sonyericsson.album.view;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.RemoteShareHolder;
import com.sonyericsson.album.remote.RemoteShareUtils;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.components.UiButtonDialog;
import com.sonyericsson.album.ui.components.UiComponent;
import com.sonyericsson.album.ui.components.UiDialog;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Utils;

/**
 * Remote share dialog display task.
 */
class ShowRemoteShareDialogTask extends AsyncTaskWrapper<String, Void, Integer> {
    private final Context mContext;
    private final ScrollUiBase<?> mScrollUiBase;

    private final String mDeviceId;
    private final String mDeviceName;
    // 0 = disconnected, 1 = connecting/connected
    private int mConnectedStatus = 0;
    private final CollectionListener mListener;

    public ShowRemoteShareDialogTask(Context context, ScrollUiBase<?> scrollUiBase,
            CollectionListener listener, RemoteShareHolder holder) {
        mScrollUiBase = scrollUiBase;
        mContext = context;
        mListener = listener;
        // The id and title are copied from the holder at construction; the holder itself is not
        // kept.
        mDeviceId = holder.getDeviceId();
        mDeviceName = holder.getTitle();
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params are not read; the status is fetched for the id captured at construction.
        return RemoteShareUtils.getRemoteShareStatus(mContext, mDeviceId);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Read once for the dialogs added now; the click handler reads the viewport again at click
        // time.
        int viewport = mScrollUiBase.getLayout().getViewport();
        // A null result leaves the status at 0, so the connect dialog is offered.
        if (result != null) {
            mConnectedStatus = result.intValue();
        }

        // -1 marks an id that is not a valid long, and an id of "-1" parses to the same value and
        // is handled the same way. Example: "abc" throws, deviceId stays -1, and the message
        // branch runs.
        long deviceId = -1L;
        try {
            deviceId = Long.parseLong(mDeviceId);
        } catch (NumberFormatException ex) {
            Logger.e("Could not convert " + mDeviceId + " to long.");
        }

        // A status other than 0 or 1 also falls through to the message branch.
        if ((deviceId != -1L) && (mConnectedStatus == 0)) {
            mListener.onShowProgress(false);
            UiComponent.OnClickListener listener = new UiComponent.OnClickListener() {

                @Override
                public void onClick() {
                    // If the user clicks "connect" on an remote share that was not connected, we should try to
                    // connect.
                    if (mConnectedStatus == 0) {
                        RemoteShareUtils.connectRemoteShare(mContext, mDeviceId);
                        // Every component is removed, including the connect dialog, before the
                        // connecting dialog is added.
                        mScrollUiBase.removeAllUiComponents();
                        mScrollUiBase.addUiComponent(createConnectingDialog(mContext, mScrollUiBase.getDefaultResources(),
                                mScrollUiBase.getLayout().getViewport()));
                        mListener.onShowProgress(true);
                    }
                }
            };

            mScrollUiBase.addUiComponent(createConnectToDeviceDialog(
                    mContext,
                    mScrollUiBase.getDefaultResources(),
                    viewport,
                    listener,
                    mDeviceName));
        } else if ((deviceId != -1L) && (mConnectedStatus == 1)) {
            mScrollUiBase.addUiComponent(createConnectingDialog(
                    mContext,
                    mScrollUiBase.getDefaultResources(),
                    viewport));
            mListener.onShowProgress(true);
        } else {
            // With no network the no-network text is shown; otherwise the no-content text is.
            if (!Utils.hasNetworkConnectivity(mContext)) {
                mScrollUiBase.showMessage(mContext.getResources().getString(
                        R.string.album_online_update_no_network_toast_txt));
            } else {
                mScrollUiBase.showMessage(mContext.getResources().getString(
                        R.string.album_toast_no_content_txt));
            }

        }
    }


    /**
     * Convenience method to create a UiButtonDialog for the case the content is disconnected
     *
     * @param context Application Context
     * @param defaultStuff Default stuff
     * @param viewport Viewport
     * @param additionalListener Additional on click listeners
     * @param deviceName Name of the device shown in the message
     * @return The UiDialog
     */
    private static UiComponent createConnectToDeviceDialog(Context context,
            DefaultStuff defaultStuff,
            int viewport,
            UiComponent.OnClickListener additionalListener,
            String deviceName) {
        Resources res = context.getResources();
        // The resource string is a format string whose placeholder takes the device name.
        String message = String.format(res.getString(R.string.album_msg_hint_picasa_txt), deviceName);
        String button = res.getString(R.string.gui_connect_txt);
        UiComponent dialog = new UiButtonDialog(defaultStuff, viewport, message, button);
        // The listener passed in is attached to the button dialog, so it receives the connect
        // click.
        dialog.addOnClickListener(additionalListener);
        return dialog;
    }

    /**
     * Convenience method to create a UiDialog for the case the content is connecting
     *
     * @param context Application Context
     * @param defaultStuff Default stuff
     * @param viewport Viewport
     * @return The UiDialog
     */
    private static UiComponent createConnectingDialog(Context context,
            DefaultStuff defaultStuff,
            int viewport) {
        // A plain dialog showing only the progress text, with no button.
        String msg = context.getResources().getString(R.string.pre_login_progress_text);
        return new UiDialog(defaultStuff, viewport, msg);
    }
}
