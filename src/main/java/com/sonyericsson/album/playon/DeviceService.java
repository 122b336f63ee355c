package com.sonyericsson.album.playon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.velnenor.playanywhere.IPlayAnywhereCallback;
import com.velnenor.playanywhere.IPlayAnywhereSinkController;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Depending on the Api (@see PlayOnApi) this class will get connected devices
 * using a service.
 */
public class DeviceService {

    private enum State {
        UNBOUND, BINDING, BOUND
    }

    private static final int UNUSED = 0;
    private static final String UNKNOWN_NAME = "uknown";

    private final Context mContext;
    private final PlayOnAvailabilityManager.PlayOnApi mApi;
    private ServiceConnection mPlayAnywhereConnection;
    private IPlayAnywhereSinkController mPlayAnywhere;
    private State mState;
    private final DeviceServiceListerner mListener;
    private boolean mIsRegistered;
    private IPlayAnywhereCallback mPlayAnywhereCallback;

    /**
     * DeviceService is intended to keep a bound service connection open to
     * PlayOn application so that a few operations can be done on the hardware,
     * such as:
     *
     * - Register a callback so as to get notified when 4K is ready to be used.
     * - Get Available devices
     * - Set media uri to be transmitted
     * - Find out what kind of technology is used for transmission ( Miracast,
     * Bluetooth ... )
     * - Find out what kind of input types a connected device can display (
     * Video, Photo, Music .. )
     *
     * DeviceService inherently relies on PlayOn for it to work properly so
     * precaution should be taken by the caller.
     *
     * @param context the context used to bind to the service
     * @param api the PlayOn API in use
     * @param listener the listener notified about 4K output availability
     */
    public DeviceService(final Context context, final PlayOnAvailabilityManager.PlayOnApi api,
            DeviceServiceListerner listener) {
        mContext = context;
        mListener = listener;
        mApi = api;
        mState = State.UNBOUND;
    }

    /**
     * Bind to PlayOn Service
     */
    public void resume() {

        switch (mApi) {
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                if (mState.equals(State.UNBOUND)) {
                    boolean ready = false; // class compatibility check
                    try {
                        mPlayAnywhereCallback = new PlayAnywhereCallbackImp(mListener);
                        ready = true;
                    } catch (NoClassDefFoundError e) {
                        Logger.w("NoClassDefFoundError PlayAnywhereCallbackImp dependant classes not found!");
                    }

                    if(ready){
                        mPlayAnywhereConnection = new PlayAnywhereServiceConnectionImp(mPlayAnywhereCallback);

                        Intent intent = new Intent(IPlayAnywhereSinkController.class.getName());
                        intent.setPackage(IPlayAnywhereSinkController.class.getPackage().getName());
                        if (mContext.bindService(intent, mPlayAnywhereConnection, Context.BIND_AUTO_CREATE)) {
                            mState = State.BINDING;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unbind from PlayOn Service if bound or binding
     */
    public void release() {

        switch (mApi) {
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                if (!mState.equals(State.UNBOUND)) {
                    unregisterCallback();
                    mContext.unbindService(mPlayAnywhereConnection);
                    mState = State.UNBOUND;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set the media source uri from where the service should fetch data
     * @param sourceUri Uri source file
     */
    public void setContentUri(Uri sourceUri) {
        switch (mApi) {
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                if (mState.equals(State.BOUND)) {
                    try {
                        mPlayAnywhere.setContentUri(sourceUri, 0);
                    } catch (RemoteException e) {
                        Logger.d(LogCat.PLAY_ON,
                                "RemoteException when trying to set uri "
                                        + e.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Toggle the output state between high quality and standard
     */
    public void toggleOutputState() {
        switch (mApi) {
            case PLAY_ANYWHERE_V2:
            case PLAY_ANYWHERE_V3:
                if (mState.equals(State.BOUND)) {
                    try {
                        mPlayAnywhere.switchHqMode();
                    } catch (RemoteException e) {
                        Logger.d(LogCat.PLAY_ON,
                                "RemoteException when trying to switch HQ mode "
                                        + e.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Get a list of the available devices
     * @return List<Integers> available device ids
     */
    public List<Integer> getAvailableDevicesIds() {
        List<Integer> ids = new ArrayList<Integer>();
        if (mState.equals(State.BOUND)) {
            try {
                int[] devicesIds = mPlayAnywhere.getAllSinkDeviceIds();
                if (devicesIds != null) {
                    for (int i : devicesIds) {
                        ids.add(Integer.valueOf(i));
                    }
                }
            } catch (RemoteException e) {
                Logger.d(LogCat.PLAY_ON,
                        "RemoteException when trying to get avaiable devices "
                                + e.getMessage());
            }
        }
        return ids;
    }

    /**
     * From a device id get a set of the support types of contents (
     * @see ContentType) that it can display.
     * @param deviceId int
     * @return a set of the supported content types
     */
    public EnumSet<ContentType> getSupportedContentTypes(int deviceId) {
        EnumSet<ContentType> types = EnumSet.of(ContentType.UKNOWN);
        if (mState.equals(State.BOUND)) {
            try {
                int supportedBitMask = mPlayAnywhere
                        .getSinkCapabilities(deviceId);

                // video
                if ((supportedBitMask & 2) > 0) {
                    types.add(ContentType.VIDEO);
                    types.remove(ContentType.UKNOWN);
                }

                // audio
                if ((supportedBitMask & 1) > 0) {
                    types.add(ContentType.AUDIO);
                    types.remove(ContentType.UKNOWN);
                }

                // image
                if ((supportedBitMask & 4) > 0) {
                    types.add(ContentType.IMAGE);
                    types.remove(ContentType.UKNOWN);
                }

            } catch (RemoteException e) {
                Logger.d(LogCat.PLAY_ON,
                        "RemoteException when trying to get supported content types for device ("
                                + deviceId + ") " + e.getMessage());
            }
        }

        return types;
    }

    /**
     * Query the PlayOn Service to find out if a device is connected and
     * return it's id.
     * @return connected device id
     */
    public int getConnectedDeviceId() {
        int deviceId = UNUSED;
        if (mState.equals(State.BOUND)) {
            try {
                deviceId = mPlayAnywhere.getOutputSink();
            } catch (RemoteException e) {
                Logger.d(LogCat.PLAY_ON,
                        "RemoteException when trying to get supported connected device id "
                                + e.getMessage());
            }
        }
        return deviceId;
    }

    /**
     * Query the Service to get the device bundle and return it as a bundle which can then be used
     * when the picker activity is needed, or to find out what connection technology is used
     * for transmission
     * @return Bundle containing the connected device info
     */
    public Bundle getConnectedDeviceBundle() {
        Bundle b = new Bundle();
        b.putInt("KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_ID", UNUSED);
        b.putInt("KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_STATUS", UNUSED);
        if (mState.equals(State.BOUND)) {
            try {
                b = mPlayAnywhere.getDeviceConnection();
            } catch (RemoteException e) {
                Logger.d(LogCat.PLAY_ON,
                        "RemoteException when trying to get connected device bundle "
                                + e.getMessage());
            }
        }
        return b;
    }

    /**
     * Get the connection technology used for playack to the connected device and debug it.
     * @param deviceId the device id
     * @return the conection type id : Not used yet !!
     */
    public int getConnectionTechnology(int deviceId) {
        int Id = UNUSED;
        if (mState.equals(State.BOUND)) {
            try {
                int technologies = mPlayAnywhere
                        .getSinkConnectionMethods(deviceId);

                if (technologies == 0) {
                    Logger.d(LogCat.PLAY_ON, "CONNECTION_METHOD_UNKNOWN");
                }
                if ((technologies & 1) > 0) {
                    Logger.d(LogCat.PLAY_ON, "CONNECTION_METHOD_BLUETOOTH_A2DP");
                }
                if ((technologies & 2) > 0) {
                    Logger.d(LogCat.PLAY_ON, "CONNECTION_METHOD_DLNA_PUSH");
                }
                if ((technologies & 4) > 0) {
                    Logger.d(LogCat.PLAY_ON, "CONNECTION_METHOD_WIFI_DISPLAY");
                }

            } catch (RemoteException e) {
                Logger.d(LogCat.PLAY_ON,
                        "RemoteException when trying to get connection technology for device ("
                                + deviceId + ") " + e.getMessage());
            }
        }

        return Id;
    }

    /**
     * Get the device name as per PlayOn interface
     * @return String - the device name
     */
    public String getDeviceFriendlyName(int deviceId) {
        String name = UNKNOWN_NAME;
        if (mState.equals(State.BOUND)) {
            try {
                name = mPlayAnywhere.getSinkName(deviceId);
            } catch (RemoteException e) {
                Logger.d(LogCat.PLAY_ON,
                        "RemoteException when trying to get supported friendly name of device ("
                                + deviceId + ") " + e.getMessage());
            }
        }
        return name;
    }

    /**
     * Get the amount of available devices
     * @return the number of available devices
     */
    public int getNumberOfAvailableDevices() {
        int number = 0;
        if (mState.equals(State.BOUND)) {
            try {
                number = mPlayAnywhere.getSinkCount();
            } catch (RemoteException e) {
                Logger.d(LogCat.PLAY_ON,
                        "RemoteException when trying to get number of available devices "
                                + e.getMessage());
            }
        }
        return number;
    }

    /**
     * Service connection class for the PlayAnywhere API
     */
    private class PlayAnywhereServiceConnectionImp implements ServiceConnection {

        private final IPlayAnywhereCallback mCallback;

        public PlayAnywhereServiceConnectionImp(IPlayAnywhereCallback callback){
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(LogCat.PLAY_ON, "onServiceConnected : " + name);
            mPlayAnywhere = IPlayAnywhereSinkController.Stub.asInterface(service);
            try {
                if (!mIsRegistered) {
                    mPlayAnywhere.registerCallback(mCallback, mContext.getPackageName());
                    mIsRegistered = true;
                }
            } catch (RemoteException e) {
                Logger.d(LogCat.PLAY_ON,
                        "RemoteException when connecting to service : "
                                + e.getMessage());
                mIsRegistered = false;
            }
            mState = State.BOUND;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(LogCat.PLAY_ON, "onServiceDisconnected : " + name);
            unregisterCallback();
            mState = State.BINDING;
        }
    }

    /**
     * Unregisters the callback if registered; the flag is cleared even when the service is gone.
     */
    private void unregisterCallback() {
        try {
            if (mIsRegistered) {
                mPlayAnywhere.unregisterCallback(mPlayAnywhereCallback, mContext.getPackageName());
            }
        } catch (RemoteException e) {
            Logger.d(LogCat.PLAY_ON,
                    "RemoteException when trying unregister callback "
                            + e.getMessage());
        }
        mIsRegistered = false;
    }
}
