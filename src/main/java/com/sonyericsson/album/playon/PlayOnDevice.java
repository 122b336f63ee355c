package com.sonyericsson.album.playon;

/**
 * PlayOnDevice is used to hold a specific play on device id and its associated output type.
 */
class PlayOnDevice {

    private String mDeviceId;

    private int mOutputType;

    PlayOnDevice(String deviceId, int outputType) {
        mDeviceId = deviceId;
        mOutputType = outputType;
    }

    /**
     * Returns the devices id.
     * @return mDeviceId
     */
    String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Sets the device id.
     * @param deviceId
     */
    void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Returns outputType.
     * @return mOutputType
     */
    int getOutputType() {
        return mOutputType;
    }

    /**
     * Sets the type of output.
     * @param outputType
     */
    void setOutputType(int outputType) {
        mOutputType = outputType;
    }

    /**
     * Built from the same fields as equals, so equal devices produce the same string. For example,
     * id "tv1" with type 2 hashes "tv12". A null id contributes "null".
     */
    @Override
    public int hashCode() {
        StringBuilder hashStringBuilder = new StringBuilder();
        hashStringBuilder.append(mDeviceId);
        hashStringBuilder.append(Integer.toString(mOutputType));
        return hashStringBuilder.toString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Devices are equal when their output types match and their ids are equal. A null id
        // matches only another null id.
        boolean equals = false;

        if (object instanceof PlayOnDevice) {
            PlayOnDevice otherDevice = (PlayOnDevice)object;

            if (mDeviceId == null) {
                if ((otherDevice.getDeviceId() == null)
                        && (otherDevice.getOutputType() == mOutputType)) {
                    equals = true;
                }
            } else {
                if ((otherDevice.getOutputType() == mOutputType)
                        && mDeviceId.equals(otherDevice.getDeviceId())) {
                    equals = true;
                }
            }
        }
        return equals;
    }

}
