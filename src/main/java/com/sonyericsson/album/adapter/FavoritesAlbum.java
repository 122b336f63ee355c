/*
 * Defines the favorites entry in the album list: an Album with an empty URI and the favorites
 * content type whose adapter is a selectable grid built from favorites properties.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * Favorites album item
 */
public class FavoritesAlbum extends Album {

    /**
     * Favorites album constructor
     * @param title The album title
     */
    public FavoritesAlbum(String title) {
        // No content URI is given; the FAVORITES screen name is passed as the last argument.
        super(title, Uri.EMPTY, ContentTypes.FAVORITES, Screen.FAVORITES.name());
    }

    @Override
    public boolean supportsSelections() {
        // Items in the favorites grid can be selected.
        return true;
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools,
            Context context) {
        Properties[] properties = PropertiesCreator.getFavoritesProperties(context, true, 0);
        // The no-favorites text is handed to the grid adapter along with the properties.
        return GridAdapterFactory.createAdapter(context, uiItemRequester, itemPools,
                context.getResources().getString(R.string.album_toast_no_favorites_txt),
                properties);
    }

}
