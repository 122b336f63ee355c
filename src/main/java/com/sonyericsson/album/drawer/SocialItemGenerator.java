/*
 * Produces the social entries of the drawer. On each load it asks OnlinePluginHelper for the
 * sorted plugins, turns each plugin enabled in OnlineItemPrefsHelper into a DrawerItem and records
 * every preference key whose change should be noticed. The constructor passes Plugins.URI to
 * ItemGenerator, and isPrefsKeyObserved answers from the keys gathered by the latest load.
 */
package com.sonyericsson.album.drawer;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialengine.provider.Plugins;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.util.OnlineUtils;
import com.sonyericsson.album.util.RestrictedUserUtil;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * ItemGenerator for Social DrawerItems.
 */
public class SocialItemGenerator extends ItemGenerator {

    private final OnlineItemPrefsHelper mOnlineItemPrefsHelper;
    /**
     * Rebuilt on every load. It holds the data permission key plus one key for each plugin found,
     * whether enabled or not.
     */
    private final List<String> mPrefsKeys;

    /**
     * Constructor.
     * @param context Application context.
     */
    private SocialItemGenerator(final Context context) {
        super(context, new Uri[] {Plugins.URI});
        mOnlineItemPrefsHelper = new OnlineItemPrefsHelper(context);
        mPrefsKeys = new ArrayList<String>();
    }

    /**
     * Factory for creating a social item generator.
     * @param context The context.
     * @return A social item generator.
     */
    public static Generatable create(final Context context) {
        return new SocialItemGenerator(context);
    }

    @Override
    public boolean load() {
        // The keys are cleared first so that a plugin which has disappeared stops being observed.
        mPrefsKeys.clear();
        // For a restricted user nothing is queried, no keys are kept and mDrawerItems is not
        // reassigned, so the return value reflects whatever mDrawerItems already held.
        if (!RestrictedUserUtil.isUserRestricted(mContext)) {

            // This key is recorded even when the permission is not granted, so granting it later
            // is recognised as an observed change.
            mPrefsKeys.add(mContext.getResources().getString(R.string.prefs_app_permission_wifi_mobile_data));
            long time = Logger.getUptimeMillis();
            final List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
            // Without the WIFI_MOBILE_DATA permission or the CREDENTIAL_MGR dependency, the list
            // stays empty and load returns false.
            if (AppPermissionSettings.isAuthorized(mContext, Permission.WIFI_MOBILE_DATA) && DependencyManager.isAvailable(mContext, Dependency.CREDENTIAL_MGR)) {
                List<OnlineItem> items = OnlinePluginHelper.getSortedPlugins(mContext);
                for (OnlineItem item : items) {
                    String pluginId = item.getPluginId();
                    // The key is added before the enabled check, so enabling a plugin that is
                    // currently left out is still observed.
                    mPrefsKeys.add(mOnlineItemPrefsHelper.getKey(pluginId));
                    if (mOnlineItemPrefsHelper.isEnabled(pluginId)) {
                        String title = item.getTitle();
                        String subTitle = item.getUserId();
                        String iconUri = item.getIconUri();
                        // An item is created for every enabled plugin, but it is marked enabled
                        // only when OnlineUtils reports that the provider has the plugin.
                        boolean isConnected = OnlineUtils.onlineProviderHasPlugin(pluginId, mContext);
                        DrawerItem onlineItem = new DrawerItem(DrawerType.SOCIAL)
                                .setTitle(title)
                                .setSubtitle(subTitle)
                                .setIconUri(iconUri)
                                .setPluginId(pluginId)
                                .setIsEnabled(isConnected);
                        drawerItems.add(onlineItem);
                    }
                }
            }
            Logger.d(LogCat.DRAWER, "Created online plugin drawer items", time);
            mDrawerItems = drawerItems.toArray(new DrawerItem[0]);
        }
        return mDrawerItems.length > 0;
    }

    @Override
    public boolean isPrefsKeyObserved(final String key) {
        for (String k : mPrefsKeys) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

}
