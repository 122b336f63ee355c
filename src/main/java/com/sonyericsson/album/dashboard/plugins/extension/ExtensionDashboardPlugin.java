package com.sonyericsson.album.dashboard.plugins.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardPlugin;
import com.sonyericsson.album.util.ContentChangeObserverListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of an extension dashboard plugin. The class depends on
 * {@link AbstractDashboardPlugin}, which is part of the Dashboard API,
 * and is used to send data from an extension to the Album app.
 */
public class ExtensionDashboardPlugin extends AbstractDashboardPlugin implements
        ContentChangeObserverListener {

    /** Constructor. */
    public ExtensionDashboardPlugin() {
        super(5);
    }

    @Override
    public AbstractDashboardItem[] sync(Context context) {
        final List<AbstractDashboardItem> dashboardsItems
                = new ArrayList<AbstractDashboardItem>();

        // Already filtered by ExtensionManager. create checks each component again and may still
        // return null.
        List<ResolveInfo> activities = ExtensionManager.getActivities(context,
                DashboardExtension.ACTION_VIEW_ALBUM_TILE);
        for (int i = 0, n = activities.size(); i < n; i++) {
            ActivityInfo info = activities.get(i).activityInfo;
            ComponentName cn = new ComponentName(info.packageName, info.name);
            AbstractDashboardItem item = ExtensionDashboardItem.create(cn.flattenToString(),
                    context);
            if (item != null) {
                // Positions are 400 plus the index in the query result, not in the kept list. A
                // rejected activity therefore leaves a gap, e.g. items at 400 and 402.
                item.setPosition(400 + i);
                dashboardsItems.add(item);
            }
        }

        // An empty array, never null, when no extension qualifies.
        AbstractDashboardItem[] retVal = new AbstractDashboardItem[dashboardsItems.size()];
        dashboardsItems.toArray(retVal);

        return retVal;
    }
}
