package com.sonyericsson.album.dashboard.plugins.dynamical;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.DlnaCursorAdapter;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.list.CursorInfo;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;
import com.velnenor.mediacontent.ContentPlugin;

/**
 * A dashboard item representing a DLNA device.
 */
public class DlnaDashboardItem extends AbstractDashboardItem {

    /**
     * Construct our dashboard item.
     *
     * @param title the title
     * @param typeChildName its type child name.
     */
    public DlnaDashboardItem(String title, String typeChildName) {
        super(title, 2, typeChildName);
        setHasSubFolders(true);
        // -1 clears the subtitle, so DLNA tiles show no count.
        setCountSubtitle(-1);
        // The icon is fixed here; the plugin only replaces the file URI with the device icon.
        setDashboardIconUri(RESOURCE_URI_WITH_PACKAGE_NAME + R.drawable.ic_options_dlna_input);
    }

    @Override
    public Adapter createAdapter(
            UiItemRequester uiItemRequester, ItemPools itemPools, Context context) {
        // The child name holds the device id from the devices cursor, so the query lists images of
        // that one device, ordered by "class".
        CursorInfo cursorInfo = new CursorInfo(ContentPlugin.Items.getUri(
                "com.velnenor.dlna.provider.cds",
                "image", getDashboardTypeChildName()),
                DlnaUtils.getDlnaImageProjection(context), null, null,
                "class");
        return new DlnaCursorAdapter(uiItemRequester, itemPools, context,
                getDashboardTypeChildName(), getDashboardIconUri(), cursorInfo);
    }

}
