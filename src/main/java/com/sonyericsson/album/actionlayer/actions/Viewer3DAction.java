/*
 * Button for MPO (3D) images. It is visible only when the current item is an MPO_IMAGE. On click
 * it converts the item's file link path into a SimpleFileProvider URI and passes that to
 * IntentHelper.startViewMpo.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.SimpleFileProvider;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.SomcMediaType;

import java.io.File;

/**
 * The action item for viewing 3D-items.
 */
public class Viewer3DAction extends AbstractImageButtonAction {

    private final Activity mActivity;

    /**
     * Create 3D viewer action item.
     *
     * @param activity The calling activity.
     */
    public Viewer3DAction(Activity activity) {
        super(R.id.action_layer_action_3D_viewer);
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final AlbumItem albumItem = getAlbumItem();
        if (albumItem != null) {
            // The path becomes a File and then a provider URI instead of being passed to the
            // viewer as a raw path.
            File file = new File(albumItem.getFileLinkPath());
            Uri uri = SimpleFileProvider.getUriForFile(file);
            IntentHelper.startViewMpo(mActivity, uri);
        }
    }

    @Override
    public void update() {
        super.update();
        AlbumItem albumItem = getAlbumItem();
        // Unlike the share actions, a missing item hides the button here.
        setButtonVisible(albumItem != null
                && albumItem.getSomcMediaType() == SomcMediaType.MPO_IMAGE);
    }
}
