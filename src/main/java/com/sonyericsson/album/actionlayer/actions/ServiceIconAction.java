/*
 * Sets the visibility of the online service icon in the action layer. onCreate caches the icon
 * view and update uses it, so onCreate must run first.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.playmemories.PlayMemoriesUtils;

public class ServiceIconAction extends AbstractAction {
    private View mOnlineServiceIcon;

    @Override
    public void onCreate(LayoutInflater inflater, View layout) {
        mOnlineServiceIcon = layout.findViewById(R.id.action_layer_online_icon);
    }

    @Override
    public void update() {
        AlbumItem item = getAlbumItem();
        // A null item, or an online item without metadata, leaves the icon's visibility unchanged.
        if (item != null) {
            if (item.isLocal()) {
                mOnlineServiceIcon.setVisibility(View.GONE);
            } else if (item.hasOnlineMetadata()) {
                // Only a PlayMemories authority makes the icon visible. Other online authorities
                // leave the current visibility as it is.
                if (PlayMemoriesUtils.isPlayMemoriesId(item.getOnlineMetadata().getAuthority())) {
                    mOnlineServiceIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
