/*
 * Turns an extension activity, named by its flattened component string, into a dashboard tile and
 * opens that activity when the tile is tapped. create checks the activity with ExtensionManager,
 * loads the title and optional info text from the extension's own resources, and hands the
 * resource ids to the private constructor. The constructor turns icon ids into resource URIs. The
 * component kept in the item is later used as the explicit target of the click intent.
 */
package com.sonyericsson.album.dashboard.plugins.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * The implementation of an extension dashboard item.
 */
public class ExtensionDashboardItem extends
        com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem {

    /**
     * Default for Bundle.getInt so that a missing meta-data key can be told apart from a real
     * resource id.
     */
    private static final int NO_VALUE = -1;
    private final ComponentName mComponent;

    private ExtensionDashboardItem(Context context, String title, int backgroundResId,
            int smallIconResId, String info, ComponentName component) {
        super(title, 5, component.flattenToString());
        mComponent = component;
        if (smallIconResId != NO_VALUE) {
            String packageToLoad = component.getPackageName();
            setDashboardIconUri("android.resource://" + packageToLoad + "/" + smallIconResId);
        }
        // info is null when the extension declares no TILE_INFO string.
        setDashboardSubTitle(info);
        if (backgroundResId != NO_VALUE) {
            String packageToLoad = component.getPackageName();
            setFileUri("android.resource://" + packageToLoad + "/" + backgroundResId);
        }
    }

    @Override
    public boolean performClickedAction(Context context) {
        // The intent is explicit, so only the stored extension activity can receive it.
        Intent intent = new Intent(DashboardExtension.ACTION_VIEW_ALBUM_TILE);
        intent.setComponent(mComponent);
        // startActivity would throw ActivityNotFoundException if the activity is gone or disabled
        // since sync, so the start is skipped then; the click still counts as handled.
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Creates and new ExtensionDashboardItem
     *
     * @param flattenedComponent The stringified ComponentName from a Dashboard Extension.
     * @param context The Application Context.
     * @return A new AbstractDashboardItem or null.
     */
    public static AbstractDashboardItem create(String flattenedComponent,
            Context context) {
        ComponentName component = ComponentName.unflattenFromString(flattenedComponent);
        try {
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(component,
                    PackageManager.GET_META_DATA);
            // Rejects components lacking background and title meta-data, or whose package does not
            // request TILES_PERMISSION or was not granted it.
            if (ExtensionManager.isValidExtension(context, activityInfo)) {
                Bundle metaData = activityInfo.metaData;
                if (metaData != null) {
                    // Any key absent from the meta-data reads as NO_VALUE.
                    int backgroundID = metaData.getInt(DashboardExtension.TILE_BACKGROUND_ICON, NO_VALUE);
                    int smallIconID = metaData.getInt(DashboardExtension.TILE_SMALL_ICON, NO_VALUE);
                    int titleID = metaData.getInt(DashboardExtension.TILE_TITLE, NO_VALUE);
                    int infoID = metaData.getInt(DashboardExtension.TILE_INFO, NO_VALUE);
                    // Background and title are required; small icon and info are optional and may
                    // stay NO_VALUE.
                    if (backgroundID != NO_VALUE && titleID != NO_VALUE) {
                        PackageManager pm = context.getPackageManager();
                        // Strings must be read from the extension's Resources, since the ids
                        // belong to its package.
                        Resources resources = pm.getResourcesForApplication(activityInfo.applicationInfo);
                        String title = resources.getString(titleID);
                        String info = null;
                        // Only a positive id is loaded, so both NO_VALUE and 0 leave info null.
                        if (infoID > 0) {
                            info = resources.getString(infoID);
                        }
                        return new ExtensionDashboardItem(context, title, backgroundID,
                                smallIconID, info, component);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing.
        }
        // Reached for an invalid extension, missing meta-data or required ids, or an unknown
        // package.
        return null;
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools pools,
            Context context) {
        // Extension tiles supply no adapter; their only behaviour is the click action.
        return null;
    }
}
