/*
 * Represents one DLNA server as an album whose adapter browses that server's content. The device
 * id given at construction selects the server, both in the URI data for the properties and in the
 * BrowserAdapter that createAdapter returns.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesFactory;
import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * Specialized Album for load needs of DLNA.
 */
public class DlnaAlbum extends Album {

    private final String mDeviceId;

    /**
     * @param albumTitle The Album title
     * @param deviceId The unique device system id
     */
    public DlnaAlbum(String albumTitle, String deviceId) {
        // The album gets an UNKNOWN content type and no second argument, and the screen name tags
        // it as a DLNA server screen.
        super(albumTitle, null, ContentTypes.UNKNOWN, Screen.DLNA_SERVER.name());
        mDeviceId = deviceId;
    }

    @Override
    public Adapter createAdapter(UiItemRequester itemRequester, ItemPools thumbnailPool, Context context) {
        // Combines the inherited mQueryData with URI data derived from the device id, typed as
        // DLNA content.
        Properties properties = PropertiesFactory.newProperties(context, ContentTypes.DLNA, mQueryData,
                DlnaUtils.createUriData(mDeviceId));

        return new BrowserAdapter(context, itemRequester, thumbnailPool,
                mDeviceId, null, properties, null, ContentTypes.DLNA);
    }

    @Override
    public boolean supportsLoadingProgress() {
        // Returning true lets callers show loading progress while the server is browsed.
        return true;
    }
}
