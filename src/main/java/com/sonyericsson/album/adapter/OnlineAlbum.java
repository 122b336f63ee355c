package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesFactory;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumActions;
import com.sonyericsson.album.online.socialengine.provider.Albums;
import com.sonyericsson.album.online.socialengine.provider.Media;
import com.sonyericsson.album.online.socialengine.provider.Plugins;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.UriData;

/**
 * The Online_Service album. subclased from Album
 */
public class OnlineAlbum extends Album {

    /** The id of the album in its online service. */
    private String mOnlineId;

    /*
     * Constructor
     * @param name the album title
     * @param id the album id
     * @param uri the content uri of the album
     */
    public OnlineAlbum(String name, long id, Uri uri) {
        // The content type is always SOCIAL for these albums.
        super(name, id, uri, ContentTypes.SOCIAL, null);
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools pools, Context context) {
        // Builds the grid from mQueryData, the query set on this album; SocialListAdapter sets it
        // to the media whose ref_album is this album id. The extra URIs are the media table, this
        // album's own row and the plugins table.
        Properties properties = PropertiesFactory.newProperties(context, ContentTypes.SOCIAL, mQueryData,
                new UriData[] {
                        new UriData(Media.URI),
                        new UriData(Uri.withAppendedPath(Albums.URI, String.valueOf(mAlbumId))),
                        new UriData(Plugins.URI)
                });
        return GridAdapterFactory.createAdapter(context, uiItemRequester, pools, properties);
    }

    /**
     * Sets the id of the album in its online service.
     *
     * @param onlineId the online id
     */
    public void setOnlineId(String onlineId) {
        mOnlineId = onlineId;
    }

    /**
     * Gets the id of the album in its online service.
     *
     * @return the online id, or null when not set
     */
    public String getOnlineId() {
        return mOnlineId;
    }

    /**
     * Tells whether the user can unsubscribe from this album, that is whether it supports the
     * unsubscribe action.
     *
     * @return true if the album supports unsubscribing
     */
    public boolean hasUnsubscribeSupport() {
        return hasActionSupport(AlbumActions.UNSUBSCRIBE);
    }
}
