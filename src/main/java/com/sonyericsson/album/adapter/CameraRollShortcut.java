/*
 * Album entry standing for the camera roll that has no id or URI of its own and builds its grid
 * from camera-roll properties. It allows selections and hands the adapter work to
 * GridAdapterFactory.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.PropertiesCreator;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * Shortcut album pointing to the camera roll album.
 */
public class CameraRollShortcut extends Album {

    /**
     * Creates a new CameraRollShortcut.
     * @param name The name of the album.
     */
    public CameraRollShortcut(final String name) {
        // Passes -1 and Uri.EMPTY because the content comes from the camera-roll properties, not
        // from a stored album record.
        super(name, -1, Uri.EMPTY, ContentTypes.CAMERA_ROLL, Screen.CAMERA_ROLL.name());
    }

    @Override
    public boolean supportsSelections() {
        return true;
    }

    @Override
    public Adapter createAdapter(final UiItemRequester requester, final ItemPools itemPools,
            final Context context) {
        // The properties decide which content the grid shows; the adapter factory is shared with
        // other grid albums.
        Properties[] properties = PropertiesCreator.getCameraRollProperties(context);
        return GridAdapterFactory.createAdapter(context, requester, itemPools, properties);
    }
}
