/*
 * Describes an output device by id, output type, display name, icon URI and connection type, all
 * fixed at construction. Identity rests only on the id and output type, and equals and hashCode
 * both follow that rule.
 */
package com.sonyericsson.album.playon;

import android.text.TextUtils;

/**
 * A Media Render is an end point where a track can be send and played.
 */
public class Device {
    /**
     * Serves as the output type of the empty device built by the no-argument constructor.
     */
    static final int DEVICE_ID_NONE = 0;

    private final String mDeviceId;

    private final int mOutputType;

    private final ConnectionTypes mConnectionType;

    private final String mFriendlyName;

    private final String mIconUri;

    /**
     * Builds an empty device: null id, DEVICE_ID_NONE output type, no name or icon, NOT_CONNECTED.
     */
    public Device() {
        this(null, DEVICE_ID_NONE, null, null, ConnectionTypes.NOT_CONNECTED);
    }

    public Device(String deviceId, int outputType, String friendlyName, String iconUri,
            ConnectionTypes connectionType) {
        mDeviceId = deviceId;
        mOutputType = outputType;
        mFriendlyName = friendlyName;
        mIconUri = iconUri;
        mConnectionType = connectionType;
    }

    /**
     * A null or empty id counts as invalid, so the empty device reports false.
     */
    public boolean isDeviceIdValid() {
        return !TextUtils.isEmpty(mDeviceId);
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getIconUri() {
        return mIconUri;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getOutputType() {
        return mOutputType;
    }

    public ConnectionTypes getConnectionType() {
        return mConnectionType;
    }

    /**
     * Devices that are equal share id and output type, so their hashes match; id "abc" with type 2
     * hashes "abc2", and a null id with type 0 hashes "null0".
     */
    @Override
    public int hashCode() {
        // String concatenation keeps a null device id from throwing
        String tmp = mDeviceId + Integer.toString(mOutputType);
        return tmp.hashCode();
    }

    /**
     * Name, icon and connection type are ignored; two devices with null ids are equal when their
     * output types match.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = true;
        if (!(object instanceof Device)) {
            result = false;
        } else {
            Device device = (Device) object;

            if (mDeviceId != null) {
                if (device.getOutputType() != mOutputType || !mDeviceId.equals(
                        device.getDeviceId())) {
                    result = false;
                }
            } else {
                if (device.getDeviceId() != null || device.getOutputType() != mOutputType) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "Device Id : " + mDeviceId +
                "  OutputType : " + mOutputType +
                "  FriendlyName : " + mFriendlyName +
                "  IconUri : " + mIconUri +
                "  ConnectionType : " + mConnectionType;
    }
}
