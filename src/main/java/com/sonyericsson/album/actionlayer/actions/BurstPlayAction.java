/*
 * Action-layer button that tells its listener to play a burst. It is shown only for items that
 * support burst playback.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;

/**
 * The burst play action.
 */
public class BurstPlayAction extends AbstractImageButtonAction {

    /**
     * Constructor.
     */
    public BurstPlayAction() {
        super(R.id.action_layer_action_play_burst);
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        ActionListener listener = getActionListener();
        // A click with no listener attached does nothing beyond the base class handling.
        if (listener != null) {
            listener.onAction(ActionType.PLAY_BURST);
        }
    }

    @Override
    public void update() {
        super.update();
        AlbumItem albumItem = getAlbumItem();
        // The button is hidden when no item is bound, which also keeps the support check off a
        // null item.
        setButtonVisible(albumItem != null &&
                albumItem.hasActionSupport(AlbumItemActions.BURST_PLAYBACK));
    }
}
