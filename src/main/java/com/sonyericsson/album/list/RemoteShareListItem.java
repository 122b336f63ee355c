package com.sonyericsson.album.list;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.AdapterResult;
import com.sonyericsson.album.adapter.AdapterResultHolder;
import com.sonyericsson.album.adapter.BrowserAdapter;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesFactory;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.remote.RemoteShareAlbumProperties;
import com.sonyericsson.album.remote.RemoteShareUtils;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.UriData;
import com.velnenor.remotefileaccess.RemoteShareContract;

/**
 * The context we need to know to be able to display things correctly, in the list.
 */
public class RemoteShareListItem extends AbstractDevicesListItem implements RemoteShareAlbumProperties {

    /**
     * Creates a object holding the necessary information about a Remote Share peripheral.
     *
     * @param title         The title, usually the name of the device.
     * @param deviceId      The id we should use to read out contents from the peripheral.
     * @param deviceIconUri The place to find the icon.
     */
    public RemoteShareListItem(String title, String deviceId,
            String deviceIconUri) {
        super(title, deviceId, deviceIconUri, ContentTypes.REMOTE_SHARE_IMAGE,
                Screen.REMOTE_SHARE.name());
        setHasSubFolders(true);
        // Same fallback as the DLNA item: a null or empty icon string is replaced by a bundled
        // resource URI.
        if (TextUtils.isEmpty(deviceIconUri)) {
            // Default icon resource
            mDeviceIconUri = "android.resource://com.sonyericsson.album/2130838000";
        }
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools,
            Context context) {
        // Reads mDeviceId through the RemoteShareAlbumProperties accessor.
        String deviceId = getDeviceId();
        Uri contentUri = RemoteShareContract.Items.getUri(deviceId);
        String[] columns = RemoteShareUtils.getRemoteImageColumns();
        // The last argument names "class", which is one of the projected columns returned by
        // getRemoteImageColumns.
        QueryData queryData = new QueryData(contentUri,
                columns,
                null,
                null,
                "class");
        final Properties properties = PropertiesFactory.newProperties(context,
                ContentTypes.REMOTE_SHARE_IMAGE,
                queryData,
                new UriData[] {new UriData(RemoteShareContract.Items.getUri(deviceId))});
        // Host id and title travel with the result, so the browser has them even before any items
        // load.
        final AdapterResultHolder<RemoteShareHolder> remoteShareHolder =
                new RemoteShareHolder(mDeviceId, mTitle);
        // The browser starts from an EMPTY status rather than null, unlike the DLNA item.
        final AdapterResult adapterResult
                = new RemoteShareAdapterResult<RemoteShareHolder>(AdapterResult.Status.EMPTY,
                remoteShareHolder);
        return new BrowserAdapter(context,
                uiItemRequester,
                itemPools,
                deviceId,
                getDeviceIconUri().toString(),
                properties,
                adapterResult,
                ContentTypes.REMOTE_SHARE_IMAGE);
    }

    /**
     * Every remote-share device item offers remote-share options.
     */
    @Override
    public boolean isRemoteShareOptionsSupported() {
        return true;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }
}
