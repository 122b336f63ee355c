package com.sonyericsson.album.dashboard.plugins.statical;

import android.content.Context;
import android.content.Intent;

/**
 * A Dashboard tile for maps.
 */
public class MapsDashboardItem extends StaticalDashboardItem {
    /**
     * A Dashboard tile for maps.
     * @param title The title String to set.
     */
    public MapsDashboardItem(String title) {
        super(title, MapsDashboardItem.class.getName());
        // Shares its icon resource with GlobeDashboardItem; only the background differs.
        setDashboardIconUri("android.resource://com.sonyericsson.album/2130837630");
        setFileUri("android.resource://com.sonyericsson.album/2130837624");
    }

    @Override
    public boolean performClickedAction(Context context) {
        // StaticalDashboardPlugin adds this tile only when Google Maps is installed.
        Intent intent = new Intent("com.sonyericsson.album.places.ACTION_VIEW");
        context.startActivity(intent);
        return true;
    }

}
