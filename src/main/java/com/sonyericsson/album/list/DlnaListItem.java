package com.sonyericsson.album.list;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.BrowserAdapter;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesFactory;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * The context we need to know to be able to display things correctly,
 * in the list.
 */
public class DlnaListItem extends AbstractDevicesListItem {

    /**
     * Creates a object holding the necessary information about a DLNA peripheral.
     * @param title The title, usually the name of the device.
     * @param deviceId The id we should use to read out contents from the peripheral.
     * @param deviceIconUri The place to find the icon.
     */
    public DlnaListItem(final String title, final String deviceId,
            final String deviceIconUri) {
        super(title, deviceId, deviceIconUri, ContentTypes.DLNA, Screen.DLNA_SERVER.name());
        setHasSubFolders(true);

        // TextUtils.isEmpty covers both null and "", so either falls back to the bundled DLNA
        // icon.
        if (TextUtils.isEmpty(deviceIconUri)) {
            // Default icon resource
            mDeviceIconUri = "android.resource://com.sonyericsson.album/2130837995";
        }
    }

    @Override
    public Adapter createAdapter(final UiItemRequester uiItemRequester,
            final ItemPools itemPools,
            final Context context) {
        // The query is keyed only by the device id given at construction.
        final QueryData queryData = DlnaUtils.getQueryData(context, mDeviceId);
        final Properties properties = PropertiesFactory.newProperties(context,
                ContentTypes.DLNA, queryData, DlnaUtils.createUriData(null));
        // DLNA browsing starts with no adapter result. The remote-share item instead passes an
        // EMPTY result carrying its host.
        final AdapterResult adapterResult = null;
        // The icon goes through a Uri and back to a string, so the adapter gets the parsed form.
        return new BrowserAdapter(context,
                uiItemRequester,
                itemPools,
                mDeviceId,
                getDeviceIconUri().toString(),
                properties,
                adapterResult,
                ContentTypes.DLNA);
    }
}
