package com.sonyericsson.album.list;

import com.sonyericsson.album.adapter.AdapterResultHolder;

/**
 * Holds the id and title of a remote share host.
 */
public class RemoteShareHolder implements AdapterResultHolder<RemoteShareHolder> {

    /**
     * Both fields are final, so a holder never changes after creation.
     */
    private final String mDeviceId;
    private final String mTitle;

    /**
     * @param deviceId
     * @param title of the host
     */
    public RemoteShareHolder(String deviceId, String title) {
        mDeviceId = deviceId;
        mTitle = title;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The holder is its own payload, which is why the type parameter is this class itself.
     */
    @Override
    public RemoteShareHolder getHolder() {
        return this;
    }
}
