/*
 * Shows a delete image button only when the item supports deleting or removing from its album, and
 * on click reports DELETE to the action listener.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;

/**
 * Action to delete a media item.
 */
public class DeleteAction extends AbstractImageButtonAction {

    /**
     * Calls the super class constructor with the resource for the delete icon.
     */
    public DeleteAction() {
        super(R.id.action_layer_action_delete);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        ActionListener listener = getActionListener();
        if (listener != null) {
            listener.onAction(ActionType.DELETE);
        }
    }

    @Override
    public void update() {
        super.update();

        AlbumItem albumItem = getAlbumItem();
        // With no item, the visibility is left unchanged instead of hidden.
        if (albumItem == null) {
            return;
        }

        // One button serves both deleting and removing from an album; the listener decides which
        // one applies.
        setButtonVisible(albumItem.hasActionSupport(AlbumItemActions.DELETE)
                || albumItem.hasActionSupport(AlbumItemActions.REMOVE_FROM_ALBUM));
    }
}
