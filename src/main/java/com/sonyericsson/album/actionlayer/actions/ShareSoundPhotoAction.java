/*
 * Button for sharing a sound photo: visible only when the current item supports SHARE_SOUND_PHOTO,
 * and reporting ActionType.SHARE_SOUND_PHOTO to the action listener on click when one is set.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;

/**
 * Share sound photo action item in action layer.
 */
public class ShareSoundPhotoAction extends AbstractImageButtonAction {
    /**
     * Create sound photo share item.
     */
    public ShareSoundPhotoAction() {
        super(R.id.action_layer_action_share_sound_photo);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        ActionListener actionListener = getActionListener();
        if (actionListener != null) {
            actionListener.onAction(ActionType.SHARE_SOUND_PHOTO);
        }
    }

    @Override
    public void update() {
        super.update();
        AlbumItem albumItem = getAlbumItem();
        // When no item is set, this method does not touch visibility, and the state from
        // super.update() remains.
        if (albumItem != null) {
            setButtonVisible(albumItem.hasActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO));
        }
    }
}
