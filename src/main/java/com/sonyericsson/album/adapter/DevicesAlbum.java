package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.remote.RemoteShareAlbumProperties;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * An Album for finding all devices supporting DLNA and RemoteShare.
 */
public class DevicesAlbum extends Album implements RemoteShareAlbumProperties {

    /**
     * Creates a new DevicesAlbum.
     * @param name the name of the album.
     */
    public DevicesAlbum(String name) {
        super(name, null, ContentTypes.DEVICES, Screen.DEVICES.name());
        setHasSubFolders(true);
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester,
            ItemPools itemPools, Context context) {
        ObservableAdapter adapter =
                new DevicesListAdapter(context, uiItemRequester, itemPools);
        // The adapter is handed to AdapterManager, which registers its observer at once. After
        // that, the observer is toggled on pause and resume until the adapter closes.
        AdapterManager.INSTANCE.addAdapter(adapter);
        return adapter;

    }

    @Override
    public String getDeviceId() {
        // This album lists all devices rather than one, so it has no device id.
        return null;
    }

    @Override
    public boolean isRemoteShareOptionsSupported() {
        return true;
    }

    /**
     * Returns true if this album supports displaying loading progress.
     * @return true if loading progress is supported.
     */
    @Override
    public boolean supportsLoadingProgress() {
        return true;
    }

}
