package com.sonyericsson.album.dashboard.plugins.dynamical;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.BrowserAdapter;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.PropertiesFactory;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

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
        // The child name holds the device id from the devices cursor, so the query lists the
        // content of that one device, ordered by "class", browsed as in the devices list.
        String deviceId = getDashboardTypeChildName();
        Properties properties = PropertiesFactory.newProperties(context, ContentTypes.DLNA,
                DlnaUtils.getQueryData(context, deviceId), DlnaUtils.createUriData(null));
        return new BrowserAdapter(context, uiItemRequester, itemPools, deviceId,
                getDashboardIconUri(), properties, null, ContentTypes.DLNA);
    }

}
