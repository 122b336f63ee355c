package com.sonyericsson.album.adapter;

import android.content.Context;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * An album containing Social Cloud photos and video
 */
public class SocialCloudAlbum extends Album {

    /**
     * Instantiates a new SocialCloudAlbum
     * @param title the albums title
     * @param pluginId identifier for social cloud service
     */
    public SocialCloudAlbum(String title, String pluginId) {
        // No content uri is set; opening this album lists the service's albums through
        // SocialCloudListAdapter.
        super(title, null, ContentTypes.SOCIAL_CLOUD, null);
        setHasSubFolders(true);
        // The plugin id is handed to the list adapter as the service authority.
        mPluginId = pluginId;
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools,
            Context context) {
        return new SocialCloudListAdapter(context, uiItemRequester, itemPools, mPluginId);
    }
}
