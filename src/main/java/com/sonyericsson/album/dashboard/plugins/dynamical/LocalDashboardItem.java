package com.sonyericsson.album.dashboard.plugins.dynamical;

import android.content.Context;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.adapter.LocalListAdapter;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

import java.util.Collections;

/**
 * A dashboard item representing local albums.
 *
 */
public class LocalDashboardItem extends AbstractDashboardItem {

    /** The folder of internal storage **/
    public static final String TYPE_CHILD_ID_INTERNAL = "local_internal";

    /** The folder of external storage **/
    public static final String TYPE_CHILD_ID_EXTERNAL = "local_external";

    /** The camera folder **/
    public static final String TYPE_CHILD_ID_CAMERA = "local.camera";

    /**
     * Creates a Local album dashboard item.
     *
     * @param titleText the title to be used.
     * @param typeChildName the type child name for this implementation.
     */
    public LocalDashboardItem(String titleText, String typeChildName) {
        // Type 3 must match the local case in DashboardItemFactory.
        super(titleText, 3, typeChildName);
        setHasSubFolders(true);
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools,
            Context context) {
        // The child name, one of the TYPE_CHILD_ID constants or another name, tells the adapter
        // which local set to list. The camera id uses a dot rather than an underscore and must be
        // matched exactly.
        String childName = getDashboardTypeChildName();
        LocalAlbum.Type type = TYPE_CHILD_ID_CAMERA.equals(childName) ? LocalAlbum.Type.CAMERA
                : TYPE_CHILD_ID_EXTERNAL.equals(childName) ? LocalAlbum.Type.EXTERNAL
                : LocalAlbum.Type.INTERNAL;
        return new LocalListAdapter(context, uiItemRequester, itemPools,
                Collections.singletonList(type));
    }


}
