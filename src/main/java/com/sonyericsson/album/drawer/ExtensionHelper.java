package com.sonyericsson.album.drawer;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.sonyericsson.album.drawer.extension.DrawerExtension;
import com.sonyericsson.album.drawer.extension.DrawerExtensionItem;
import com.sonyericsson.album.drawer.extension.ExtensionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for extensions, mainly used with the extension item generator.
 *
 * @see DrawerItem
 */
public final class ExtensionHelper {
    /**
     * Limits how many resolved activities are examined, not how many are accepted. If the first of
     * three is unapproved, only the second can appear.
     */
    private static final int NO_OF_ALLOWED_EXTENSIONS = 2;

    private ExtensionHelper() {
    }

    /**
     * Get the extensions. Can be extensions that are not enabled.
     *
     * @param context - context
     * @return the extensions as array of {@link DrawerItem}
     */
    public synchronized static DrawerItem[] getExtensions(Context context) {
        List<ResolveInfo> activities = ExtensionManager.getAlbumTileActivities(context);
        int noOfActivities = activities.size();
        DrawerItem[] extensions = new DrawerItem[0];
        if (noOfActivities > 0) {
            List<DrawerItem> items = new ArrayList<DrawerItem>();
            int i = 0;
            while (i < noOfActivities && i < NO_OF_ALLOWED_EXTENSIONS) {
                ResolveInfo activity = activities.get(i);
                ActivityInfo authorActivity = activity.activityInfo;
                // Unapproved activities are skipped, but they still count toward the limit.
                if (ExtensionManager.isApprovedExtension(context,
                        authorActivity.applicationInfo)) {
                    ComponentName componentName = new ComponentName(
                            authorActivity.packageName, authorActivity.name);
                    DrawerExtension extension = DrawerExtensionItem.create(
                            componentName.flattenToString(), context);
                    // Extensions that cannot be created are left out, so the result may be shorter
                    // than the number of approved activities.
                    if (extension != null) {
                        DrawerItem item = new DrawerItem(DrawerType.EXTENSION);
                        item.setTitle(extension.getTitle())
                                .setIconUri(extension.getIconUri())
                                .setComponent(componentName)
                                .setServiceName(extension.getAnalyticsScreen());
                        items.add(item);
                    }
                }
                ++i;
            }
            extensions = items.toArray(new DrawerItem[items.size()]);
        }
        return extensions;
    }

    /**
     * Get a bool from shared preferences if a drawer item is enabled
     * by settings value.
     *
     * @param context context to use when getting prefs
     * @param item the {@link DrawerItem} to get state for
     * @return returns true if enabled, false otherwise
     */
    public static boolean isEnabledByPrefs(Context context, DrawerItem item) {
        String key = getComponentKey(item);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default to true, the user has not disabled anything if
        // there's no setting.
        return prefs.getBoolean(key, true);
    }

    /**
     * Store in shared preferences if a {@link DrawerItem} is enabled.
     * @param context - context
     * @param item - the drawer item to set state for
     * @param isEnabled - the state to set
     */
    public static void setEnabledByPrefs(Context context, DrawerItem item, boolean isEnabled) {
        String key = getComponentKey(item);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        // apply() updates the in-memory value at once and writes to disk asynchronously.
        editor.putBoolean(key, isEnabled).apply();
    }

    /**
     * Get a unique key for the {@link DrawerItem} that is used in
     * shared preferences.
     * @param item the item to get the key from
     * @return the key, or an empty string if the item has no component
     */
    public static String getComponentKey(DrawerItem item) {
        // All items without a component map to the same key, so they share one enabled state.
        if (item.getComponent() != null) {
            return getComponentKey(item.getComponent());
        }
        return "";
    }

    /**
     * Gets a unique key for the {@link ComponentName} that is used in
     * shared preferences.
     * @param componentName the name to get the key from
     * @return the key
     */
    public static String getComponentKey(ComponentName componentName) {
        // getClassName is fully qualified, so package "a.b" and class "a.b.Tile" give the key
        // "a.b.a.b.Tile".
        return componentName.getPackageName() + "." + componentName.getClassName();
    }
}
