/*
 * Shows an edit image button only when the item can be edited and reports EDIT to the action
 * listener on click. Editability needs EDIT_PHOTO support and some activity that handles
 * ACTION_EDIT for the item's MIME type. Sound photos also need the PHOTO_EDITOR_INSTALLED
 * dependency. mContext supplies the package manager and the dependency check.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.dependency.AlbumDependency;

/**
 * Action to edit an image.
 */
public class EditImageAction extends AbstractImageButtonAction {

    private final Context mContext;

    /**
     * Stores the context and calls the super class constructor with the
     * resource for the edit icon.
     *
     * @param context The context to use.
     */
    public EditImageAction(Context context) {
        super(R.id.action_layer_action_edit_image);
        mContext = context;
    }

    @Override
    public void update() {
        super.update();
        AlbumItem albumItem = getAlbumItem();
        setButtonVisible(albumItem != null && isEditable(albumItem));
    }

    /**
     * Checks run in order, cheapest first: item support, then an intent query, then, for sound
     * photos only, a dependency query.
     */
    private boolean isEditable(AlbumItem item) {
        if (!item.hasActionSupport(AlbumItemActions.EDIT_PHOTO)) {
            return false;
        }
        // Without any activity for ACTION_EDIT on this MIME type, there would be nothing to
        // launch, so the button stays hidden.
        if (!IntentHelper.isActionAvailable(mContext.getPackageManager(), Intent.ACTION_EDIT, item.getMimeType())) {
            return false;
        }

        // Special case for sound photo.
        if (item.getSomcMediaType() == SomcMediaType.SOUND_PHOTO) {
            // For a sound photo, the result depends only on this dependency; every other media
            // type that passes the two checks above is editable.
            return DependencyManager.isAvailable(mContext, AlbumDependency.PHOTO_EDITOR_INSTALLED);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        ActionListener listener = getActionListener();
        if (listener != null) {
            listener.onAction(ActionType.EDIT);
        }
    }
}
