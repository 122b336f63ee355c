package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * An Album that contains all videos.
 */
public class VideoAlbum extends Album {

    /**
     * Instantiates a new VideoAlbum
     *
     * @param title The videos album title
     */
    public VideoAlbum(String title) {
        // Uri.EMPTY stands as the content uri, and the class name is passed as the fourth
        // argument.
        super(title, Uri.EMPTY, ContentTypes.VIDEOS, VideoAlbum.class.getName());
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools pools, Context context) {
        // Opens a grid of all videos using the videos properties.
        return GridAdapterFactory.createAdapter(context, uiItemRequester, pools,
                PropertiesCreator.getVideosProperties(context, true, 0));
    }

    @Override
    public boolean supportsSelections() {
        // Items in this album can be selected.
        return true;
    }

}
