package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

public class BurstCameraAlbum extends Album {

    /**
     * Creates a new Album for burst photos.
     *
     * @param name       the name of the album
     * @param uri        the content uri used for retrieving the photos
     * @param resourceId not used
     */
    public BurstCameraAlbum(String name, Uri uri, int resourceId) {
        super(name, uri, ContentTypes.UNKNOWN);
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools, Context context) {
        // Photos are read through a local cursor adapter over the camera burst storage for this
        // album's content uri. The resourceId argument plays no part.
        return new LocalCursorAdapter(uiItemRequester, itemPools, context,
                StorageFactory.createCameraBurstStorage(context, getContentUri()));
    }
}
