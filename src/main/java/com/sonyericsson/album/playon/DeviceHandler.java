/*
 * Tracks which external playback device is connected and whether any devices are available, using
 * one of two mechanisms chosen by the API value. The PlayAnywhere versions use a broadcast
 * receiver and a picker activity. DLNA uses a renderer manager and a result-returning picker.
 * Registration follows the lifecycle: the constructor, then resume() and pause() as a pair, then
 * release(). Picker and video results from the host activity, and connection broadcasts from the
 * receiver, all go through setConnectedDevice. That method replaces mCurrentlyConnectedDevice and
 * reports the outcome to the DeviceListener, together with the last known availability held in
 * mIsDevicesAvailable.
 */
package com.sonyericsson.album.playon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.dlna.DlnaFactory;
import com.sonyericsson.dlna.DlnaRendererManager;

/**
 * Depending on the Api (@see PlayOnApi) this class will get connected
 * devices using Device Picker.
 */
public class DeviceHandler {

    /**
     * Request code for the DLNA renderer picker, and one of the codes setConnectedDevice accepts;
     * the host activity must pass it back unchanged with the picker result.
     */
    private static final int REQUEST_CODE_PICK_RENDERER = 10;
    /**
     * Request code for a DLNA video launch; setConnectedDevice then reads the renderer id from
     * VIDEO_EXTRA_RENDERER_UDN instead of the picker's UDN extra.
     */
    private static final int REQUEST_CODE_LAUNCH_VIDEO = 11;
    /**
     * The receiver passes this value as both requestCode and resultCode. Because
     * Activity.RESULT_OK is also -1, a DEVICE_CONNECTION broadcast passes the resultCode check in
     * setConnectedDevice.
     */
    private static final int REQUEST_CODE_NONE = -1;
    private static final String VIDEO_EXTRA_RENDERER_UDN =
            "com.sonyericsson.video.intent.extra.RENDERER_UDN";

    private final DeviceListener mDeviceListener;
    private final Context mContext;
    private final PlayOnAvailabilityManager.PlayOnApi mApi;
    private PlayAnywhereDeviceListener mPlayAnywhereDeviceListener;
    private IntentFilter mDeviceListenerIntentFilter;
    /**
     * Never null: it starts as an empty Device and is replaced, not edited, on every accepted
     * result.
     */
    private Device mCurrentlyConnectedDevice;
    private DlnaRendererManager mDlnaRendererManager;
    private DlnaRendererManager.IDlnaRendererListener mDlnaRendererListener;
    /**
     * Guards addDlnaRenderListener and removeDlnaRenderListener, so the listener is registered at
     * most once and removed only when registered.
     */
    private boolean mIsDlnaRendererRegistered = false;
    /**
     * The last availability reported by either listener, false until the first report; it is sent
     * again whenever a disconnect is reported.
     */
    private boolean mIsDevicesAvailable;

    /**
     * Creates a new device handler for the given context and api
     * @param context Context - the app context
     * @param api PlayOnApi - the API to use
     * @param deviceListener DeviceListener - the listener
     */
    @Deprecated
    public DeviceHandler(final Context context, final PlayOnAvailabilityManager.PlayOnApi api,
            final DeviceListener deviceListener) {
        mDeviceListener = deviceListener;
        mContext = context;
        mApi = api;
        mCurrentlyConnectedDevice = new Device();
        // Only the branch for the current API gets set up. For any other API value, both the
        // filter and the renderer manager stay null, and the DLNA helpers do nothing.
        switch (mApi) {
            case PLAY_ANYWHERE_V1:
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                mDeviceListenerIntentFilter = new IntentFilter();
                mDeviceListenerIntentFilter
                        .addAction("com.velnenor.playanywhere.DEVICE_CONNECTION");
                mDeviceListenerIntentFilter
                        .addAction("com.velnenor.playanywhere.DEVICE_FOUND");
                break;
            case DLNA:
                mDlnaRendererManager = DlnaFactory
                        .createDlnaRendererManager(mContext);
                mDlnaRendererListener = new DlnaDeviceListener();
                break;
            default:
                break;
        }

        // If the platform cannot take repeated listener registrations, register once here for the
        // handler's whole life and remove in release(). Otherwise resume() and pause() add and
        // remove the listener.
        if (!DependencyManager.isAvailable(Dependency.DLNA_MULTIPLE_LISTENER_REGISTRATIONS)
                && mApi == PlayOnAvailabilityManager.PlayOnApi.DLNA) {
            addDlnaRenderListener();
        }
    }

    /**
     * Resume handler by creating broadcast receiver that listens to device
     * list results and adding a Dlna render listerner
     */
    public void resume() {
        switch (mApi) {
            case PLAY_ANYWHERE_V1:
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                // The null check lets resume() be called repeatedly without registering twice;
                // pause() sets the field back to null.
                if (mPlayAnywhereDeviceListener == null) {
                    // start listening for device picker results
                    mPlayAnywhereDeviceListener = new PlayAnywhereDeviceListener();
                    // The receiver gets both DEVICE_FOUND and DEVICE_CONNECTION;
                    // PlayAnywhereDeviceListener.onReceive routes them.
                    mContext.registerReceiver(mPlayAnywhereDeviceListener,
                            mDeviceListenerIntentFilter);

                    // Background scan registration intent; it is built but
                    // not broadcast
                    Intent backgroundScanRegIntent = new Intent(
                            "com.velnenor.playanywhere.action.REGISTER_BACKGROUND_SCAN_CLIENT");
                    backgroundScanRegIntent
                            .putExtra(
                                    "KEY_BACKGROUND_SCAN_CLIENT_PACKAGE_NAME",
                                            mContext.getPackageName());
                }
                break;
            case DLNA:
                // Pairs with the removal in pause(); when the dependency is absent, the
                // constructor and release() own the registration instead.
                if (DependencyManager
                        .isAvailable(Dependency.DLNA_MULTIPLE_LISTENER_REGISTRATIONS)) {
                    addDlnaRenderListener();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Release handler by unregistering any existing listener
     */
    public void pause() {
        switch (mApi) {
            case PLAY_ANYWHERE_V1:
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                // The unregister broadcast goes out only if resume() registered the receiver, so
                // calling pause() twice sends it once.
                if (mPlayAnywhereDeviceListener != null) {
                    mContext.unregisterReceiver(mPlayAnywhereDeviceListener);
                    mPlayAnywhereDeviceListener = null;

                    // Notify PlayAnywhere that we no longer wish to scan for
                    // devices in background
                    Intent backgroundScanRegIntent = new Intent(
                            "com.velnenor.playanywhere.action.UNREGISTER_BACKGROUND_SCAN_CLIENT");
                    backgroundScanRegIntent
                            .putExtra(
                                    "KEY_BACKGROUND_SCAN_CLIENT_PACKAGE_NAME",
                                    mContext.getPackageName());

                    mContext.sendBroadcast(backgroundScanRegIntent);
                }
                break;
            case DLNA:
                if (DependencyManager
                        .isAvailable(Dependency.DLNA_MULTIPLE_LISTENER_REGISTRATIONS)) {
                    removeDlnaRenderListener();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the device picker activity
     * @param activity Activity - the activity where the device picker should
     *            start
     */

    public void displayDevicePicker(final Activity activity) {
        Intent intent;
        switch (mApi) {
            case PLAY_ANYWHERE_V1:
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                intent = new Intent("com.velnenor.playanywhere.DEVICE_SELECTOR");
                intent.putExtra("KEY_DEVICE_LIST_CONTENT_TYPE", 3);
                // No result is requested here; a connection change reaches this class only through
                // the DEVICE_CONNECTION broadcast handled by the receiver.
                IntentHelper.startActivitySilent(activity, intent);
                break;
            case DLNA:
                intent = new Intent(android.content.Intent.ACTION_PICK);
                intent.setType("vnd.android.cursor.dir/renderer");
                intent.putExtra("com.sonyericsson.dlna.intent.extra.SHOW_LOCAL_DEVICE", true);
                intent.putExtra("com.sonyericsson.dlna.intent.extra.FULL_SCREEN_MODE", true);
                // Passes the current device's id to the picker. The result returns to the host
                // activity, which must forward it to setConnectedDevice with
                // REQUEST_CODE_PICK_RENDERER for the choice to take effect.
                intent.putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN",
                        mCurrentlyConnectedDevice.getDeviceId());
                IntentHelper.startActivityForResultSilent(activity, intent,
                        REQUEST_CODE_PICK_RENDERER);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a video with the current PlayOn device
     * @param activity - Activity - the activity to use
     * @param dataUri - Uri - the data uri
     * @param mimeType - String - the mime type
     */
    public void startVideoWithPlayOnDeviceInfo(final Activity activity, final Uri dataUri,
            final String mimeType) {
        Intent intent = IntentHelper.buildVideoLaunchIntent(mContext,
                dataUri, mimeType);
        // buildVideoLaunchIntent may give null, in which case nothing is started for any API.
        if (intent != null) {
            Logger.d(LogCat.PLAY_ON, "Starting Video with PlayOn device with Intent : " + intent);
            switch (mApi) {
                case PLAY_ANYWHERE_V1:
                case PLAY_ANYWHERE_V2:
                case PLAY_ANYWHERE_V3:
                    IntentHelper.startActivitySilent(activity, intent);
                    break;
                case DLNA:
                    String deviceId = mCurrentlyConnectedDevice.getDeviceId();
                    // The UDN is attached only when known. A result under
                    // REQUEST_CODE_LAUNCH_VIDEO is read back from this same extra in
                    // setConnectedDevice.
                    if (deviceId != null && !deviceId.isEmpty()) {
                        intent.putExtra(VIDEO_EXTRA_RENDERER_UDN, deviceId);
                    }
                    IntentHelper.startActivityForResultSilent(activity, intent,
                            REQUEST_CODE_LAUNCH_VIDEO);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * @return The currently connected device
     */
    public Device getConnectedDevice() {
        return mCurrentlyConnectedDevice;
    }

    /**
     * Sets the connected device
     * @param data Intent connected device data
     * @param requestCode int - To be able to handle if the device if from DLNA
     *            or Miracast
     * @param resultCode int result code
     */
    public void setConnectedDevice(final Intent data, int requestCode, int resultCode) {
        // Three sources are accepted: the picker code, the video code, or a DEVICE_CONNECTION
        // intent. Anything else, or a result other than RESULT_OK, leaves the current device
        // untouched.
        boolean validIntentCode = requestCode == REQUEST_CODE_PICK_RENDERER
                || requestCode == REQUEST_CODE_LAUNCH_VIDEO
                || (data != null && "com.velnenor.playanywhere.DEVICE_CONNECTION"
                .equals(data.getAction()));

        if (validIntentCode && resultCode == Activity.RESULT_OK) {
            Logger.d(LogCat.PLAY_ON, "Trying to set new Device from [Intent] "
                    + data + "  [RequestCode] " + requestCode + " [ResultCode] " + resultCode);

            // The device is reset before parsing, so every path that builds no new Device ends
            // with an empty one.
            mCurrentlyConnectedDevice = new Device();
            // Without data the current device is dropped
            if (data == null) {
                // With no data, only a picker result notifies the listener; a video-launch result
                // without data clears the device silently.
                if (requestCode == REQUEST_CODE_PICK_RENDERER) {
                    mDeviceListener.onDeviceDisconnected();
                    mDeviceListener.onDeviceAvailabilityChanged(mIsDevicesAvailable);
                }

            } else {
                Bundle bundle = data.getExtras();
                // If the bundle is null, the reset Device stays in place and is reported as
                // disconnected below.
                if (bundle != null) {
                    String friendlyName = bundle
                            .getString("com.sonyericsson.dlna.intent.extra.DEVICE_FRIENDLY_NAME");

                    String iconPlaceHolder = bundle
                            .getString("com.sonyericsson.dlna.intent.extra.DEVICE_ICON_URI");

                    int deviceIdInt = 0;
                    int deviceStatusInt = 0;

                    boolean isLocalMiracastDevice = false;
                    switch (mApi) {
                        case PLAY_ANYWHERE_V1:
                        case PLAY_ANYWHERE_V2:
                        case PLAY_ANYWHERE_V3:
                            // If the extra is missing, the id falls back to DEVICE_ID_NONE, so the
                            // check below rejects it.
                            deviceIdInt = bundle
                                    .getInt("KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_ID",
                                            Device.DEVICE_ID_NONE);
                            deviceStatusInt = bundle
                                    .getInt("KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_STATUS", 0);

                            isLocalMiracastDevice = bundle
                                    .getBoolean("KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_IS_LOCAL");

                            // The local flag alone picks the connection type: true gives MIRACAST,
                            // false gives DLNA.
                            ConnectionTypes connectionType = isLocalMiracastDevice ?
                                    ConnectionTypes.MIRACAST : ConnectionTypes.DLNA;
                            // Both an id and a non-zero status are required. For example, id 5
                            // with status 0 keeps the empty Device and leads to a disconnect
                            // report.
                            if (deviceIdInt != Device.DEVICE_ID_NONE && deviceStatusInt != 0) {
                                mCurrentlyConnectedDevice = new Device(
                                        String.valueOf(deviceIdInt),
                                        2,
                                        friendlyName,
                                        iconPlaceHolder,
                                        connectionType);
                            }
                            break;
                        case DLNA:
                            // In DLNA mode, only picker or video results build a Device; a
                            // DEVICE_CONNECTION intent, whose request code is -1, leaves it empty.
                            if (requestCode == REQUEST_CODE_PICK_RENDERER ||
                                    requestCode == REQUEST_CODE_LAUNCH_VIDEO) {
                                String deviceId;
                                if (requestCode == REQUEST_CODE_LAUNCH_VIDEO) {
                                    deviceId = bundle.getString(VIDEO_EXTRA_RENDERER_UDN);
                                } else {
                                    deviceId = bundle
                                            .getString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN");
                                }
                                mCurrentlyConnectedDevice = new Device(
                                        deviceId,
                                        1,
                                        friendlyName,
                                        iconPlaceHolder,
                                        ConnectionTypes.DLNA);
                            }
                            break;
                        default:
                            // Reached only for an API value with neither branch, when a valid OK
                            // result with extras arrives.
                            throw new IllegalStateException();
                    }
                }

                // The Device's own id check decides between the connected and disconnected
                // callbacks. On disconnect, availability is re-sent so the listener can refresh
                // its state.
                if (mCurrentlyConnectedDevice.isDeviceIdValid()) {
                    mDeviceListener.onDeviceConnected(mCurrentlyConnectedDevice
                            .getConnectionType());
                } else {
                    mDeviceListener.onDeviceDisconnected();
                    mDeviceListener.onDeviceAvailabilityChanged(mIsDevicesAvailable);
                }

                Logger.d(LogCat.PLAY_ON, "Current device is : "
                        + mCurrentlyConnectedDevice);
            }
        }
    }

    /**
     * Undoes the constructor's one-time DLNA registration; with multiple registrations available,
     * pause() has already done this.
     */
    public void release() {
        if (!DependencyManager
                .isAvailable(Dependency.DLNA_MULTIPLE_LISTENER_REGISTRATIONS)
                && mApi == PlayOnAvailabilityManager.PlayOnApi.DLNA) {
            removeDlnaRenderListener();
        }
    }

    private void removeDlnaRenderListener() {
        if (mDlnaRendererManager != null && mIsDlnaRendererRegistered) {
            mDlnaRendererManager
                    .removeDlnaRendererListener(mDlnaRendererListener);
            mIsDlnaRendererRegistered = false;
        }
    }

    private void addDlnaRenderListener() {
        if (mDlnaRendererManager != null && !mIsDlnaRendererRegistered) {
            mDlnaRendererManager.addDlnaRendererListener(mDlnaRendererListener);
            mIsDlnaRendererRegistered = true;
        }
    }

    /**
     * BroadcastReceiver listening for Device and DeviceList responses
     */
    private class PlayAnywhereDeviceListener extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // DEVICE_FOUND carries a flag that defaults to false when the extra is missing; it
            // becomes the stored availability.
            if (action.equals("com.velnenor.playanywhere.DEVICE_FOUND")) {
                mIsDevicesAvailable = intent.getBooleanExtra("KEY_DEVICE_LIST_SINK_DEVICE_IS_FOUND", false);
                mDeviceListener.onDeviceAvailabilityChanged(mIsDevicesAvailable);

            } else if (action.equals("com.velnenor.playanywhere.DEVICE_CONNECTION")) {
                // The intent is passed as the data, and its action satisfies the validity check;
                // see REQUEST_CODE_NONE for why the result check passes.
                setConnectedDevice(intent, DeviceHandler.REQUEST_CODE_NONE, DeviceHandler.REQUEST_CODE_NONE);
            }
        }
    }

    private class DlnaDeviceListener implements DlnaRendererManager.IDlnaRendererListener {

        @Override
        public void onRendererCountChanged(int deviceCount) {
            // The renderer count becomes a flag: 0 gives false, while 1 or more gives true.
            mIsDevicesAvailable = deviceCount > 0;
            mDeviceListener.onDeviceAvailabilityChanged(mIsDevicesAvailable);
        }
    }
}
