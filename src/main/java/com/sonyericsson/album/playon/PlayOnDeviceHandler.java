/*
 * Tracks which Play On target is selected and whether one is nearby, using either Play Anywhere
 * broadcasts or the DLNA renderer manager, chosen once in the constructor from the detected API.
 * onResume starts discovery and onPause stops it. Both discovery paths write
 * mDeviceAvailableNearby and notify the PlayOnDeviceListener. Selection results from the picker,
 * from the video player or from a Play Anywhere connection broadcast all go through
 * setConnectedDevice, which builds a new PlayOnDevice and notifies the listener. The connected
 * device id is then passed on to the picker and video launch intents.
 */
package com.sonyericsson.album.playon;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.dlna.DlnaFactory;
import com.sonyericsson.dlna.DlnaRendererManager;

/**
 * Handler for discovering Play on devices.
 */
public class PlayOnDeviceHandler {

    /**
     * The requestcode that should be used when the DLNA picker is fired.
     */
    public static final int REQUEST_CODE_PICK_RENDERER = 10;

    /**
     * Passed by the Play Anywhere receiver to setConnectedDevice, whose Play Anywhere branch
     * ignores the request code.
     */
    private static final int REQUEST_CODE_NONE = -1;

    /**
     * Used with startActivityForResult when launching video, so setConnectedDevice can tell that
     * the result carries VIDEO_EXTRA_RENDERER_UDN rather than the picker's extra.
     */
    private static final int REQUEST_CODE_LAUNCH_VIDEO = 11;

    private Context mContext;

    private DlnaRendererManager mDlnaRendererManager;

    private DlnaRendererManager.IDlnaRendererListener mDlnaRendererListener;

    private PlayAnywhereDeviceListener mPlayAnywhereDeviceListener;

    private PlayOnDevice mCurrentlyConnectedDevice;

    private Intent mScanClientIntent;

    private IntentFilter mDeviceListenerIntentFilter;

    /**
     * Set only from the Play Anywhere connection extras and cleared by reset; it stays false under
     * DLNA.
     */
    private boolean mIsMirroring;

    private int mNumNearbyDevices;

    private PlayOnDeviceListener mDeviceListener;

    /**
     * Written by whichever discovery listener is active and forced to false in onPause, so it only
     * reflects discovery while resumed.
     */
    private boolean mDeviceAvailableNearby;

    private final PlayOnAvailabilityManager.PlayOnApi mApi;

    private static final String VIDEO_EXTRA_RENDERER_UDN = "com.sonyericsson.video.intent.extra.RENDERER_UDN";

    /**
     * Default sink id when the extra is missing; an id equal to this means no Play Anywhere sink
     * is connected.
     */
    private static final int DEVICE_ID_NONE = 0;

    /** Listener for Play anywhere events. */
    private class PlayAnywhereDeviceListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.velnenor.playanywhere.DEVICE_FOUND")) {
                // A missing extra reads as false, so a malformed broadcast reports no device
                // nearby.
                mDeviceAvailableNearby = intent.getBooleanExtra(
                        "KEY_DEVICE_LIST_SINK_DEVICE_IS_FOUND", false);
                if (mDeviceListener != null) {
                    mDeviceListener.onDeviceAvailabilityChanged();
                }
            } else if (action.equals("com.velnenor.playanywhere.DEVICE_CONNECTION")) {
                // A connection broadcast is treated like a picker result, so connection changes
                // made outside this app still update the connected device.
                setConnectedDevice(intent, REQUEST_CODE_NONE);
            }
        }
    }

    /** Listener for DLNA events. */
    private class DlnaDeviceListener implements DlnaRendererManager.IDlnaRendererListener {

        @Override
        public void onRendererCountChanged(int numOfRenderers) {
            mNumNearbyDevices = numOfRenderers;
            // For example, a count of 3 marks a device as available and a count of 0 clears the
            // flag.
            mDeviceAvailableNearby = mNumNearbyDevices > 0;
            if (mDeviceListener != null) {
                mDeviceListener.onDeviceAvailabilityChanged();
            }
        }
    }

    /** Constructor. */
    public PlayOnDeviceHandler(Context context) {
        mContext = context;
        mApi = PlayOnAvailabilityManager.whatApi(mContext);
        // Starts with no id and output type 0, so deviceIsConnected is false and equals in
        // setConnectedDevice always has a non-null target.
        mCurrentlyConnectedDevice = new PlayOnDevice(null, 0);
        // The receiver, scan-client intent and filter are only built for the Play Anywhere APIs;
        // onResume and onPause use them only in those same cases.
        if (mApi == PlayOnAvailabilityManager.PlayOnApi.PLAY_ANYWHERE_V1
                || mApi == PlayOnAvailabilityManager.PlayOnApi.PLAY_ANYWHERE_V2
                || mApi == PlayOnAvailabilityManager.PlayOnApi.PLAY_ANYWHERE_V3) {
            mPlayAnywhereDeviceListener = new PlayAnywhereDeviceListener();
            mScanClientIntent = new Intent(
                    "com.velnenor.playanywhere.action.REGISTER_BACKGROUND_SCAN_CLIENT");
            // The package name identifies this client, and onPause sends the same key to
            // unregister it.
            mScanClientIntent.putExtra(
                    "KEY_BACKGROUND_SCAN_CLIENT_PACKAGE_NAME",
                    mContext.getPackageName());
            mDeviceListenerIntentFilter = new IntentFilter();
            mDeviceListenerIntentFilter.addAction("com.velnenor.playanywhere.DEVICE_CONNECTION");
            mDeviceListenerIntentFilter.addAction("com.velnenor.playanywhere.DEVICE_FOUND");
        }
    }

    /** Set the Play On device listener. */
    public void setDeviceListener(PlayOnDeviceListener deviceListener) {
        mDeviceListener = deviceListener;
    }

    /** Start to listen for device availability. */
    public void onResume() {
        switch (mApi) {
            case PLAY_ANYWHERE_V1:
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                // Registering as a background scan client is what makes DEVICE_FOUND broadcasts
                // arrive at the receiver registered next.
                mContext.sendBroadcast(mScanClientIntent);
                mContext.registerReceiver(mPlayAnywhereDeviceListener, mDeviceListenerIntentFilter);
                break;
            case DLNA:
                // A new manager is created on every resume and may be null, in which case no DLNA
                // availability updates arrive.
                mDlnaRendererManager = DlnaFactory.createDlnaRendererManager(mContext);
                if (mDlnaRendererManager != null) {
                    mDlnaRendererListener = new DlnaDeviceListener();
                    mDlnaRendererManager.addDlnaRendererListener(mDlnaRendererListener);
                }
                break;
            default:
                break;
        }
    }

    /** Stop listening for device availability. */
    public void onPause() {
        switch (mApi) {
            case PLAY_ANYWHERE_V1:
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                // Unregisters the receiver registered in onResume, so each onPause must follow an
                // onResume under a Play Anywhere API.
                mContext.unregisterReceiver(mPlayAnywhereDeviceListener);
                final Intent intent = new Intent(
                        "com.velnenor.playanywhere.action.UNREGISTER_BACKGROUND_SCAN_CLIENT");
                intent.putExtra("KEY_BACKGROUND_SCAN_CLIENT_PACKAGE_NAME",
                        mContext.getPackageName());
                mContext.sendBroadcast(intent);
                break;
            case DLNA:
                if (mDlnaRendererManager != null) {
                    mDlnaRendererManager.removeDlnaRendererListener(mDlnaRendererListener);
                }
                break;
            default:
                break;
        }
        // No availability events arrive while paused, so a stale true is cleared here.
        mDeviceAvailableNearby = false;
    }

    /** Is a device available nearby. */
    public boolean isDeviceAvailableNearby() {
        return mDeviceAvailableNearby;
    }

    /** Display the Play On device picker. */
    public void displayDevicePicker(Fragment fragment) {
        final Activity activity = fragment.getActivity();
        switch (mApi) {
            case PLAY_ANYWHERE_V1:
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                final Intent intent = new Intent(
                        "com.velnenor.playanywhere.DEVICE_SELECTOR");
                // Passed as the content type the selector should list devices for.
                final int videoContentMask = 3;
                intent.putExtra("KEY_DEVICE_LIST_CONTENT_TYPE",
                        videoContentMask);
                activity.startActivity(intent);
                break;
            case DLNA:
                final Intent dlnaIntent = new Intent(Intent.ACTION_PICK);
                dlnaIntent.setType("vnd.android.cursor.dir/renderer");
                dlnaIntent.putExtra("com.sonyericsson.dlna.intent.extra.SHOW_LOCAL_DEVICE", true);
                dlnaIntent.putExtra("com.sonyericsson.dlna.intent.extra.FULL_SCREEN_MODE", true);
                // Passes the current device id so the picker can show which renderer is selected;
                // it is null when nothing is connected.
                dlnaIntent.putExtra("com.sonyericsson.dlna.intent.extra.DEVICE_UDN",
                        mCurrentlyConnectedDevice.getDeviceId());
                // Started from the fragment so the result reaches it with
                // REQUEST_CODE_PICK_RENDERER, which setConnectedDevice expects in order to read
                // the DEVICE_UDN extra.
                activity.startActivityFromFragment(fragment, dlnaIntent, REQUEST_CODE_PICK_RENDERER);
                break;
            default:
                break;
        }
    }

    /**
     * Starts to display video to the specific Play On device. If no device is specified the device local player is
     * used.
     */
    public void startVideoWithPlayOnDeviceInfo(Fragment fragment, Uri videoUri, String mimeType) {
        final Intent intent = IntentHelper.buildVideoLaunchIntent(mContext, videoUri, mimeType);
        if (intent != null) {
            final String deviceId = mCurrentlyConnectedDevice.getDeviceId();
            // A null or empty id leaves the intent without a renderer extra, so playback stays on
            // the local player.
            if (deviceId != null && !deviceId.isEmpty()) {
                intent.putExtra(VIDEO_EXTRA_RENDERER_UDN, deviceId);
            }
            // The result for REQUEST_CODE_LAUNCH_VIDEO can be given to setConnectedDevice to pick
            // up the renderer chosen inside the player.
            fragment.startActivityForResult(intent, REQUEST_CODE_LAUNCH_VIDEO);
        }
    }

    /** Sets all internal running variables to their reset position for example for the on pause method. */
    public void reset() {
        // Changes the existing device in place instead of replacing it, and sends no listener
        // notification.
        mCurrentlyConnectedDevice.setDeviceId(null);
        mCurrentlyConnectedDevice.setOutputType(0);
        mIsMirroring = false;
    }

    /**
     * Returns the connected device.
     */
    PlayOnDevice getConnectedDevice() {
        return mCurrentlyConnectedDevice;
    }

    /**
     * Event that should be called when a device is selected, the provided intent will contain the data that is
     * used to acquire the information about the selected device.
     */
    public void setConnectedDevice(Intent intent, int requestCode) {
        PlayOnDevice connectedDevice;
        boolean deviceReconnet = false;
        // Without extras the selection always resolves to no device.
        final Bundle arguments = intent.getExtras();
        if (arguments != null) {
            switch (mApi) {
                case PLAY_ANYWHERE_V1:
                case PLAY_ANYWHERE_V2:
                case PLAY_ANYWHERE_V3: {
                    final int sinkDeviceId = arguments
                            .getInt("KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_ID",
                                    DEVICE_ID_NONE);
                    final int sinkDeviceStatus = arguments
                            .getInt("KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_STATUS",
                                    0);
                    mIsMirroring = arguments.getBoolean(
                            "KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_IS_LOCAL");
                    // Both a real id and a nonzero status are needed; for example, id 5 with
                    // status 1 gives device "5" with output type 2, while id 5 with status 0 gives
                    // no device.
                    if (sinkDeviceId != DEVICE_ID_NONE
                        && sinkDeviceStatus != 0) {
                        // Output type 2 marks a Play Anywhere sink and 1 marks a DLNA renderer;
                        // both make deviceIsConnected true.
                        connectedDevice = new PlayOnDevice(String.valueOf(sinkDeviceId),
                                2);
                        deviceReconnet = true;
                    } else {
                        connectedDevice = new PlayOnDevice(null,
                                0);
                    }
                    break;
                }
                case DLNA: {
                    // Only results from the picker or the video player carry a renderer UDN; any
                    // other request code resolves to no device.
                    if (requestCode == REQUEST_CODE_PICK_RENDERER || requestCode == REQUEST_CODE_LAUNCH_VIDEO) {
                        String extra;
                        if (requestCode == REQUEST_CODE_LAUNCH_VIDEO) {
                            extra = arguments.getString(VIDEO_EXTRA_RENDERER_UDN);
                        } else {
                            extra = arguments.getString("com.sonyericsson.dlna.intent.extra.DEVICE_UDN");
                        }
                        // The UDN can be null if the result lacked the extra, yet the device still
                        // gets output type 1 and counts as connected.
                        connectedDevice = new PlayOnDevice(extra,
                                1);
                        deviceReconnet = true;
                    } else {
                        connectedDevice = new PlayOnDevice(null, 0);
                    }
                    break;
                }
                default: {
                    // Thrown for APIs other than Play Anywhere and DLNA, but only when the intent
                    // has extras.
                    throw new IllegalStateException();
                }
            }
        } else {
            connectedDevice = new PlayOnDevice(null, 0);
        }

        // The listener is used without a null check here, so setDeviceListener must have been
        // called first. A changed device always triggers a notification; an unchanged one triggers
        // it only on an explicit reconnect, so repeated "no device" results stay silent.
        if (!mCurrentlyConnectedDevice.equals(connectedDevice)) {
            mCurrentlyConnectedDevice = connectedDevice;
            mDeviceListener.onNewDeviceConnectionEstablished();
        } else if (deviceReconnet) {
            mDeviceListener.onNewDeviceConnectionEstablished();
        }
    }

    /**
     * Check if a Play On device is connected.
     */
    public boolean deviceIsConnected() {
        // Output type 0 is the value used for "no device" by the constructor, reset and
        // setConnectedDevice.
        return mCurrentlyConnectedDevice.getOutputType() != 0;
    }

    /**
     * Check if a Play Anywhere device is connected with mirroring.
     */
    public boolean connectedDeviceUsesMirroring() {
        return mIsMirroring;
    }

}
