package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * This {@link Album} is used to display albums related to face detection.
 */
public class FaceDetectionAlbum extends Album {

    /**
     * @param title the primary title
     * @param contentTypes the content options for this album
     */
    public FaceDetectionAlbum(String title, ContentTypes contentTypes) {
        super(title, null, contentTypes, Screen.FACES.name());
        // The base Album uses this flag. Set in the constructor, it applies to every instance.
        setHasSubFolders(true);
    }

    @Override
    public Adapter createAdapter(UiItemRequester callbacks, ItemPools pools, Context context) {
        // A new adapter is created on every call. Nothing is cached here.
        return new FaceListAdapter(context, callbacks, pools);
    }
}
