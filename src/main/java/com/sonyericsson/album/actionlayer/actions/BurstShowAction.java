/*
 * Action-layer button that tells its listener to show a burst. It is visible only for items whose
 * media type is a burst cover.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.SomcMediaType;

/**
 * The burst show action.
 */
public class BurstShowAction extends AbstractImageButtonAction {

    /**
     * Constructor.
     */
    public BurstShowAction() {
        super(R.id.action_layer_action_show_burst);
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        ActionListener listener = getActionListener();
        AlbumItem albumItem = getAlbumItem();
        // Unlike the play action, the click is also dropped when no album item is bound, even if a
        // listener is set.
        if (listener != null && albumItem != null) {
            listener.onAction(ActionType.SHOW_BURST);
        }
    }

    @Override
    public void update() {
        super.update();
        AlbumItem albumItem = getAlbumItem();
        // Visibility depends on the item's media type, not on its action support flags, and a
        // missing item hides the button.
        setButtonVisible(albumItem != null &&
                albumItem.getSomcMediaType() == SomcMediaType.BURST_COVER);
    }
}
