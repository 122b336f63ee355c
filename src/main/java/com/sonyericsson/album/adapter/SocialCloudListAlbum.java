package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * {@link Album} for Social Cloud Service.
 */
public class SocialCloudListAlbum extends Album {

    /**
     * The constructor always overwrites this default with the given id.
     */
    private long mAlbumId = INVALID_ALBUM_ID;
    public static final int INVALID_ALBUM_ID = -1;

    /**
     * Instantiates a new SocialCloudListAlbum.
     *
     * @param title The album title.
     * @param albumId The SocialCloud album id.
     * @param contentUri The content uri of the album.
     * @param type The content type.
     */
    public SocialCloudListAlbum(String title, long albumId, Uri contentUri, ContentTypes type) {
        // The content uri is the photos-in-album uri built by SocialCloudListAdapter.
        super(title, contentUri, type);
        mAlbumId = albumId;
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools,
            Context context) {
        // Opens a grid of the album's photos using properties built from that content uri.
        return GridAdapterFactory.createAdapter(context, uiItemRequester, itemPools,
                PropertiesCreator.getSocialCloudProperties(context, mContentUri));
    }

    /**
     * Return SocialCloud albumId.
     * @return the SocialCloud id
     */
    public long getAlbumId() {
        return mAlbumId;
    }

}
