/*
 * Represents one remote-share host as an album of its images. The device id supplied at
 * construction builds the host's items URI for the browsing adapter and is exposed through
 * RemoteShareAlbumProperties. Each createAdapter call builds a new Properties and BrowserAdapter
 * from that id and the inherited query data.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesFactory;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.remote.RemoteShareAlbumProperties;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.UriData;
import com.velnenor.remotefileaccess.RemoteShareContract;

/**
 * Specific {@link Album} for Remote Share albums.
 */
public class RemoteShareAlbum extends Album implements RemoteShareAlbumProperties {
    /**
     * Identifies the host; it is reused for the items URI, the adapter and getDeviceId.
     */
    private final String mDeviceId;

    /**
     * Creates a RemoteShareAlbum.
     *
     * @param deviceName The name of the remote device.
     * @param deviceId The device unique identifier.
     */
    public RemoteShareAlbum(String deviceName, String deviceId) {
        // The device name becomes the album title, and REMOTE_SHARE_IMAGE matches the content type
        // later given to the adapter's properties.
        super(deviceName, null, ContentTypes.REMOTE_SHARE_IMAGE, Screen.REMOTE_SHARE.name());
        mDeviceId = deviceId;
    }

    @Override
    public Adapter createAdapter(UiItemRequester itemRequester, ItemPools thumbnailPool, Context context) {
        // This single path is the only URI data for the properties, and it points at the items of
        // this host.
        UriData remoteSharePath = new UriData(RemoteShareContract.Items.getUri(mDeviceId));
        Properties properties = PropertiesFactory.newProperties(context,
                ContentTypes.REMOTE_SHARE_IMAGE, mQueryData, new UriData[]{remoteSharePath});

        // The device id is passed alongside the properties, and the null arguments are left unset
        // as in DlnaAlbum.
        return new BrowserAdapter(context, itemRequester, thumbnailPool,
                mDeviceId, null, properties, null, ContentTypes.REMOTE_SHARE_IMAGE);
    }

    @Override
    public boolean supportsLoadingProgress() {
        // Returning true lets callers show loading progress while the host is browsed.
        return true;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public boolean isRemoteShareOptionsSupported() {
        // Always true for this album type, so the remote-share options apply to every instance.
        return true;
    }
}
