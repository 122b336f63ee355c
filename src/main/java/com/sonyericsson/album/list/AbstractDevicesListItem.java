package com.sonyericsson.album.list;

import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.ContentTypes;

/**
 * The context we need to know to be able to display things correctly,
 * in the list.
 */
public abstract class AbstractDevicesListItem extends Album implements DevicesListItem {

    /**
     * Final, unlike mDeviceIconUri, which subclass constructors may overwrite with a default icon.
     */
    protected final String mDeviceId;
    /** The URI for the icon of this device. */
    protected String mDeviceIconUri;

    /**
     * Creates a object holding the necessary information about a device.
     * @param title The title, usually the name of the device.
     * @param deviceId The id we should use to read out contents from the peripheral.
     * @param deviceIconUri The place to find the icon.
     * @param type the {@link ContentTypes} describing the media type of the android item
     * @param analyticsScreen The tracking for action on this item
     */
    AbstractDevicesListItem(String title, String deviceId, String deviceIconUri, ContentTypes type,
            String analyticsScreen) {
        super(title, null, type, analyticsScreen);
        mDeviceId = deviceId;
        mDeviceIconUri = deviceIconUri;
    }

    @Override
    public Uri getDeviceIconUri() {
        // Parses on every call, so each caller gets a new Uri. The shown subclasses replace a null
        // or empty icon string with a default resource URI, so this never parses an empty value
        // from them.
        return Uri.parse(mDeviceIconUri);
    }

    @Override
    public boolean supportsLoadingProgress() {
        return true;
    }

    @Override
    public ListItemTypes getListType() {
        return ListItemTypes.DEVICES;
    }
}
