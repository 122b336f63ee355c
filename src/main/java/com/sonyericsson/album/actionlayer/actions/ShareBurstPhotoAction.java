/*
 * Button for sharing a burst photo: visible only when the current item supports SHARE_BURST_PHOTO,
 * and sending ActionType.SHARE_BURST_PHOTO to the action listener on click when one is set.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;

/**
 * Share burst photo action item in action layer.
 */

public class ShareBurstPhotoAction extends AbstractImageButtonAction {
    /**
     * Create share burst photo action item.
     */
    public ShareBurstPhotoAction() {
        super(R.id.action_layer_action_share_burst_photo);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        ActionListener actionListener = getActionListener();
        if (actionListener != null) {
            actionListener.onAction(ActionType.SHARE_BURST_PHOTO);
        }
    }

    @Override
    public void update() {
        super.update();
        AlbumItem albumItem = getAlbumItem();
        // With no item, visibility is not changed here, so the button keeps whatever state
        // super.update() left.
        if (albumItem != null) {
            setButtonVisible(albumItem.hasActionSupport(AlbumItemActions.SHARE_BURST_PHOTO));
        }
    }
}
