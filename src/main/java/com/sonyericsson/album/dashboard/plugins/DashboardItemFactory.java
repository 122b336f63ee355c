package com.sonyericsson.album.dashboard.plugins;

import android.content.Context;

import com.sonyericsson.album.dashboard.plugins.dynamical.DlnaDashboardItem;
import com.sonyericsson.album.dashboard.plugins.dynamical.FaceDashboardItem;
import com.sonyericsson.album.dashboard.plugins.dynamical.LocalDashboardItem;
import com.sonyericsson.album.dashboard.plugins.dynamical.SocialDashboardItem;
import com.sonyericsson.album.dashboard.plugins.extension.ExtensionDashboardItem;
import com.sonyericsson.album.dashboard.plugins.statical.StaticalDashboardItem;

/**
 * Creates a proper DashboardItem based on a type and type child name.
 *
 */
public class DashboardItemFactory {

    /**
     * Creates a dashboard item based from values given out.
     *
     * @param title the title to set.
     * @param type the type to set.
     * @param typeChildName the type child name.
     * @param context a context to use.
     * @return an appropriate implementation of an AbstractDashboardItem
     */
    public static AbstractDashboardItem create(
            String title, int type, String typeChildName, Context context) {
        AbstractDashboardItem dashboardItem = null;
        // Each case must match the type code the item's constructor passes to super; for example
        // Dlna uses 2, Local 3 and Face 6.
        switch (type) {
            case 5:
                // Extension items are built from the child name and context only; the title
                // argument is not used for them.
                dashboardItem = ExtensionDashboardItem.create(typeChildName, context);
                break;
            case 2:
                dashboardItem = new DlnaDashboardItem(title, typeChildName);
                break;
            case 4:
                dashboardItem =  StaticalDashboardItem.create(title, typeChildName);
                break;
            case 1:
                dashboardItem = new SocialDashboardItem(title, typeChildName);
                break;
            case 3:
                dashboardItem = new LocalDashboardItem(title, typeChildName);
                break;
            case 6:
                dashboardItem = new FaceDashboardItem(title, typeChildName);
                break;
            default:
                // Unknown type codes throw instead of returning null, so callers never get a null
                // item back.
                throw new UnsupportedOperationException("Unknown type!");
        }
        return dashboardItem;
    }
}
