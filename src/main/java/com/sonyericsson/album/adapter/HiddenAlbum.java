/*
 * Sets up an album of hidden content: the base Album gets an empty URI, the HIDDEN content type
 * and the hidden screen name, and its adapter is a grid adapter built from the hidden-content
 * properties, with selection turned on.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * Hidden items with selections enabled.
 */
public class HiddenAlbum extends Album {

    /**
     * Base Album configuration.
     *
     * @param name    Album name.
     */
    public HiddenAlbum(String name) {
        super(name, Uri.EMPTY, ContentTypes.HIDDEN, Screen.HIDDEN.name());
    }

    @Override
    public Adapter createAdapter(UiItemRequester requester, ItemPools pools, Context context) {
        // The hidden properties are fetched on each call rather than kept in a field, so each new
        // adapter asks the context afresh.
        return GridAdapterFactory.createAdapter(context, requester, pools,
                PropertiesCreator.getHiddenProperties(context));
    }

    @Override
    public boolean supportsSelections() {
        return true;
    }
}
