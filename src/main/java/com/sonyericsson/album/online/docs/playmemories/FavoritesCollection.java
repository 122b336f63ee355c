package com.sonyericsson.album.online.docs.playmemories;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.ContentTypes;

/**
 * The virtual collection of the online items marked as favorites.
 */
class FavoritesCollection extends QueryCollection {

    /**
     * @param context the context
     */
    FavoritesCollection(Context context) {
        super(context, "pmo_favorites", ContentTypes.FAVORITES, R.string.album_docs_favorites_txt);
    }
}
