/*
 * Describes the all-content PlayMemories library entry, which has no real album id (-1), points at
 * the items-with-users URI and uses the ALL_CONTENT type. Its grid is built from the library
 * property set, which is the same set PlayMemoriesCollectionsListAdapter.addLibrary uses to find
 * the cover and size.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * The class describes a library from the PlayMemories Online service.
 */
public class PlayMemoriesLibrary extends Album {

    /**
     * Creates a new PlayMemoriesLibrary.
     *
     * @param albumName The name of this collection
     */
    public PlayMemoriesLibrary(final String albumName) {
        super(albumName,
                -1L,
                Items.CONTENT_URI_ITEMS_WITH_USERS,
                ContentTypes.ALL_CONTENT,
                PlayMemoriesLibrary.class.getName());
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester,
                                 ItemPools itemPool, Context context) {

        // Uses the same property set as addLibrary, so the grid shows the content that the list
        // entry's count and cover were taken from.
        Properties[] columns = PropertiesCreator.getPlayMemoriesLibraryProperties();
        return GridAdapterFactory.createAdapter(context, uiItemRequester, itemPool, columns);
    }

    /**
     * Always allows selections, unlike a PlayMemoriesCollection, which allows them only when its
     * type is not 0.
     */
    @Override
    public boolean supportsSelections() {
        return true;
    }

    /**
     * Identifies the library by the PlayMemories provider authority.
     */
    @Override
    public String getPluginId() {
        return PlayMemoriesProvider.AUTHORITY;
    }

}
