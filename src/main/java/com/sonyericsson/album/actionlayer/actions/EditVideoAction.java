/*
 * Shows an edit video image button only when the item supports EDIT_VIDEO and some activity
 * handles ACTION_EDIT for its MIME type. A click reports EDIT_TIMESHIFT_VIDEO, not EDIT, to the
 * action listener. A null item hides the button.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.util.IntentHelper;

/**
 * Action to edit a video.
 */
public class EditVideoAction extends AbstractImageButtonAction {

    private final Context mContext;

    /**
     * Stores the context and calls the super class constructor with the
     * resource for the edit icon.
     *
     * @param context The context to use.
     */
    public EditVideoAction(Context context) {
        super(R.id.action_layer_action_edit_video);
        mContext = context;
    }

    @Override
    public void update() {
        super.update();
        AlbumItem albumItem = getAlbumItem();
        setButtonVisible(albumItem != null && isEditable(albumItem));
    }

    /**
     * Unlike the image edit action, there is no special case here for a media type; the two checks
     * alone decide.
     */
    private boolean isEditable(AlbumItem item) {
        if (!item.hasActionSupport(AlbumItemActions.EDIT_VIDEO)) {
            return false;
        }
        if (!IntentHelper.isActionAvailable(mContext.getPackageManager(), Intent.ACTION_EDIT, item.getMimeType())) {
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        ActionListener listener = getActionListener();
        if (listener != null) {
            listener.onAction(ActionType.EDIT_TIMESHIFT_VIDEO);
        }
    }
}
