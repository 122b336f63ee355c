/*
 * Shows a download image button only for items that support downloading, and on click reports
 * DOWNLOAD to the action listener. Its analytics hook tracks a fixed event name.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.actionlayer.idd.IddActionLayerEvent;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;

/**
 * Action to download a media item.
 */
public class DownloadAction extends AbstractImageButtonAction {
    /**
     * The event name sent to IddActionLayerEvent by trackAnalyticsEvent.
     */
    private static final String DOWNLOAD_ACTION_EVENT = "download";

    /**
     * Calls the super class constructor with the resource for the download
     * icon.
     */
    public DownloadAction() {
        super(R.id.action_layer_action_download);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        AlbumItem albumItem = getAlbumItem();
        // Support is checked again at click time because the item may have changed since the last
        // update.
        if (albumItem == null || !albumItem.hasActionSupport(AlbumItemActions.DOWNLOAD)) {
            return;
        }

        ActionListener listener = getActionListener();
        if (listener != null) {
            listener.onAction(ActionType.DOWNLOAD);
        }
    }

    @Override
    protected void trackAnalyticsEvent() {
        IddActionLayerEvent.trackEvent(DOWNLOAD_ACTION_EVENT);
    }

    @Override
    public void update() {
        super.update();
        AlbumItem albumItem = getAlbumItem();
        // A null item hides the button, so nothing stale stays visible.
        setButtonVisible(albumItem != null && albumItem.hasActionSupport(AlbumItemActions.DOWNLOAD));
    }
}
