package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * The class describes a list of collections from the PlayMemories Online service.
 */
public class PlayMemoriesCollections extends Album {

    /**
     * Creates a new PlayMemoriesCollections.
     *
     * @param albumName The name of this collection
     */
    public PlayMemoriesCollections(final String albumName) {
        // This entry stands for the whole list of collections, so it has no single album id (-1),
        // no uri and no class-name tag.
        super(albumName,
                -1L,
                null,
                ContentTypes.COLLECTIONS,
                null);
        // Opening this entry shows further albums (the library and the collections) rather than
        // media items.
        setHasSubFolders(true);
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester,
                                 ItemPools imagePool, Context context) {
        return new PlayMemoriesCollectionsListAdapter(context, uiItemRequester, imagePool);
    }
}
