package com.sonyericsson.album.dashboard.plugins.statical;

import android.content.Context;
import android.content.Intent;

/**
 * A Dashboard tile for globe.
 */
public class GlobeDashboardItem extends StaticalDashboardItem {

    /**
     * A Dashboard tile for globe.
     *
     * @param title
     *            The title String to set.
     */
    public GlobeDashboardItem(String title) {
        super(title, GlobeDashboardItem.class.getName());
        // Both ids are resources in this app's own package. The icon id is shared with
        // MapsDashboardItem.
        setDashboardIconUri("android.resource://com.sonyericsson.album/2130837630");
        setFileUri("android.resource://com.sonyericsson.album/2130837623");
    }

    @Override
    public boolean performClickedAction(Context context) {
        // StaticalDashboardPlugin adds this tile only when the GEO_POINT API is available.
        Intent intent = new Intent("com.sonyericsson.album.globe.ACTION_VIEW");
        context.startActivity(intent);
        return true;
    }
}
