package com.sonyericsson.album.adapter;

import android.content.Context;
import android.os.AsyncTask;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.tracker.Usage;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * Represents a service provided by that can be connected to, and then albums an media can be viewed.
 */
public class SocialAlbum extends Album {
    private AsyncTask<String, Void, Boolean> mConnectOnlineServiceTask;

    /**
     * Constructor
     * @param title the title of the album
     * @param pluginId the id of the online service plugin
     */
    public SocialAlbum(String title, String pluginId) {
        // Id -1 and a null URI are passed because this entry has no row of its own. Its sub-albums
        // come from SocialListAdapter for the plugin.
        super(title, -1L, null, ContentTypes.SOCIAL, null);
        setHasSubFolders(true);
        mPluginId = pluginId;
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools pools, Context context) {
        return new SocialListAdapter(context, uiItemRequester, pools, mPluginId);
    }

    /**
     * Starts connecting to the online service once, when the album has no content
     */
    public boolean handleNoContent(Context context, ScrollUiBase<?> scrollUiBase, CollectionListener listener) {
        // The task is created only once per album instance, even if it returned false. Later calls
        // simply report the no-content case as handled.
        if (mConnectOnlineServiceTask == null) {
            mConnectOnlineServiceTask = new ConnectOnlineServiceTask(context, scrollUiBase,
                    listener, mTitle, mPluginId).execute();
        }
        return true;
    }

    public Usage getAnalyticsUsage() {
        return Usage.ONLINE_SERVICE;
    }
}
