/*
 * Share button of the action layer: shown only when the current item supports
 * AlbumItemActions.SHARE, and reporting ActionType.SHARE to the action listener on click if a
 * listener is set.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;

/**
 * Share action item in action layer.
 */
public class ShareAction extends AbstractImageButtonAction {

    /**
     * Create share action item.
     *
     */
    public ShareAction() {
        super(R.id.action_layer_action_share);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        ActionListener actionListener = getActionListener();
        if (actionListener != null) {
            actionListener.onAction(ActionType.SHARE);
        }
    }

    @Override
    public void update() {
        super.update();
        AlbumItem albumItem = getAlbumItem();
        // With no item, this method leaves the button's visibility as it stands after
        // super.update().
        if (albumItem != null) {
            setButtonVisible(albumItem.hasActionSupport(AlbumItemActions.SHARE));
        }
    }
}
