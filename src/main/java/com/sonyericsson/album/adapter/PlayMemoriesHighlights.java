/*
 * Describes a PlayMemories Online Highlights album and supplies the grid adapter that shows its
 * content. The album itself carries only a title; its adapter is built from a property set fetched
 * from the context on each call.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * Encapsulate an Online Highlights album.
 */
public class PlayMemoriesHighlights extends Album {

    /**
     * Create a new PlayMemories Online Highlights album with the given title.
     *
     * @param title The album title.
     */
    public PlayMemoriesHighlights(String title) {
        // The album has no source URI of its own, so Uri.EMPTY is passed; the content type alone
        // marks it as online highlights.
        super(title, Uri.EMPTY,
                ContentTypes.PLAYMEMORIES_ONLINE_HIGHLIGHTS);
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools,
            Context context) {
        // Properties are created anew for each adapter from the supplied context and handed
        // unchanged to the shared grid adapter factory.
        Properties[] properties = PropertiesCreator.getPlayMemoriesHighlightsProperties(context);
        return GridAdapterFactory.createAdapter(context, uiItemRequester, itemPools,
                properties);
    }
}
