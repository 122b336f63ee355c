/*
 * Turns each row of a content provider's devices table into a DLNA dashboard item, and registers
 * that table's URI so the base class asks for a resync when it changes. Every sync runs a fresh
 * query and builds new items from the device id, name and icon columns. Nothing is kept between
 * calls.
 */
package com.sonyericsson.album.dashboard.plugins.dynamical;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardPlugin;
import com.sonyericsson.album.dlna.DlnaUtils;
import com.sonyericsson.album.util.UriData;
import com.velnenor.mediacontent.ContentPlugin;

/**
 * The DLNA plugin.
 *
 */
public class DlnaDashboardPlugin extends AbstractDashboardPlugin {

    /**
     * Default constructor.
     */
    public DlnaDashboardPlugin() {
        // Registers under type 2, the value DashboardItemFactory also maps to DlnaDashboardItem.
        // The URI added next is what initForContentChange later registers for observation.
        super(2);
        mUriDatas.add(new UriData(
                ContentPlugin.Devices.getUri("com.velnenor.dlna.provider.cds")));
    }

    @Override
    public AbstractDashboardItem[] sync(Context context) {
        // Stays null when the query returns no cursor or no rows, so callers receive null rather
        // than an empty array.
        AbstractDashboardItem[] dashboardItems = null;
        Cursor devices =
                context.getContentResolver().query(
                        ContentPlugin.Devices.getUri("com.velnenor.dlna.provider.cds"), null, null,
                           null, null);
        if (devices != null) {
            try {
                int numberOfDevices = devices.getCount();
                int idColumnIndex = devices.getColumnIndex("device_id");
                int titleColumnIndex = devices.getColumnIndex(
                        DlnaUtils.getDlnaDeviceNameColumnName());
                int imageUriColumnIndex =
                        devices.getColumnIndex("uri_icon");

                if (numberOfDevices > 0) {
                    dashboardItems = new AbstractDashboardItem[numberOfDevices];
                    int index = 0;
                    while (devices.moveToNext()) {
                        String typeChildName = devices.getString(idColumnIndex);
                        String title = devices.getString(titleColumnIndex);
                        // A null or empty device name falls back to a localized unknown-device
                        // label.
                        if (TextUtils.isEmpty(title)) {
                            title = context.getResources().getString(
                                    R.string.album_dlna_device_unknown_txt);
                        }
                        String imageUri = devices.getString(imageUriColumnIndex);
                        DlnaDashboardItem dlnaDashboardItem =
                                new DlnaDashboardItem(title, typeChildName);
                        // Positions start at 500 and follow cursor order, so the third device
                        // (index 2) gets 502.
                        dlnaDashboardItem.setPosition(500 + index);
                        // Without an icon the item keeps the default photo URI set in the
                        // AbstractDashboardItem constructor.
                        if (imageUri != null) {
                            dlnaDashboardItem.setFileUri(imageUri);
                        }
                        dashboardItems[index] = dlnaDashboardItem;
                        index++;
                    }
                }
            } finally {
                devices.close();
            }
        }
        return dashboardItems;
    }

}
