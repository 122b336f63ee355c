package com.sonyericsson.album.online.docs.playmemories;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.aggregator.properties.ContentTypes;

/**
 * The virtual collection of all public online items.
 */
class LibraryCollection extends QueryCollection {

    /**
     * @param context the context
     */
    LibraryCollection(Context context) {
        super(context, "pmo_library", ContentTypes.ALL_CONTENT, R.string.album_header_playmemories_library_txt);
    }
}
