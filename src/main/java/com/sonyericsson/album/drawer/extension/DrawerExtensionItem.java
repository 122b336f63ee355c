package com.sonyericsson.album.drawer.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.ui.UiItemRequester;

/**
 * Album data implementation for the drawer extensions.
 */
public class DrawerExtensionItem extends Album implements DrawerExtension {
    /**
    * Constant for missing value for resource id.
    */
    private static final int NO_VALUE = -1;

    /**
    * Constant for zero launch flags.
    */
    private static final int NO_FLAGS = 0;

    /**
     * Analytics screen prefix string.
     * This string will be prepended to the extension package name.
     */
    private static final String ANALYTICS_PREFIX = "dashboard_extension/";

    /**
     * The ComponentName used to launch the corresponding extension.
     */
    private final ComponentName mComponent;

    /**
     * The uri of the icon used for this DrawerExtension.
     */
    private final String mIconUri;

    /**
     * Creates a new DrawerExtension instance.
     *
     * @param title Title of this drawer extension.
     * @param component ComponentName to launch corresponding content.
     * @param iconPackage The package of the icon used for this drawer extension.
     * @param iconResource The icon resource id.
     */
    private DrawerExtensionItem(String title, ComponentName component, String iconPackage,
            int iconResource) {
        // The analytics screen is the prefix plus the component's package, so package "p" yields
        // "dashboard_extension/p". Title and analytics screen are the only values handed to Album;
        // the two middle arguments are always null here.
        super(title, null, null, ANALYTICS_PREFIX + component.getPackageName());
        mComponent = component;
        StringBuilder builder = new StringBuilder("android.resource://");
        // A null or empty iconPackage falls back to the extension's own package.
        if (!TextUtils.isEmpty(iconPackage)) {
            builder.append(iconPackage);
        } else {
            builder.append(mComponent.getPackageName());
        }
        mIconUri = builder.append("/").append(iconResource).toString();
    }

    @Override
    public boolean performClickedAction(Context context) {
        Intent intent = new Intent("com.velnenor.media.dashboard.ACTION_VIEW_ALBUM_TILE");
        intent.setComponent(mComponent);
        // Only start the activity if it still resolves. A component that was uninstalled or
        // disabled would otherwise make startActivity throw. The click is reported as handled
        // either way.
        if (context.getPackageManager().resolveActivity(intent, NO_FLAGS) != null) {
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Creates a new DrawerExtensionItem from the specified component name.
     *
     * @param componentName ComponentName flattened to String, obtained through
     *            {@link ComponentName#flattenToString()}. The ComponentName is supposed to point to
     *            an Activity that should meet the requirements of a Drawer extension.
     * @param context Context
     * @return a new DrawerExtensionItem. If there is an invalid ComponentName or the associated
     *         Activity does not match the requirements, a {@code null} will be returned.
     */
    public static DrawerExtension create(String componentName, Context context) {
        ComponentName componentNameObj = ComponentName.unflattenFromString(componentName);
        DrawerExtension ext = null;
        // unflattenFromString returns null for a string without a '/' separator, so malformed
        // input yields null here.
        if (componentNameObj == null) {
            return ext;
        }

        try {
            PackageManager pm = context.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(componentNameObj, PackageManager.GET_META_DATA);
            // isValidExtension already rejects null metadata. The null check keeps the getInt
            // calls below safe even if that check changes.
            if (ExtensionManager.isValidExtension(context, info) && info.metaData != null) {
                // Try to get application package and creates an extension from it.
                int appPackageResId = info.metaData.getInt(
                        "com.velnenor.media.dashboard.APPLICATION_PACKAGE", NO_VALUE);
                // The linked-package form wins: title and icon come from the linked app. If that
                // app is missing, ext stays null and the declaring package's own resources are
                // used instead.
                if (appPackageResId != NO_VALUE) {
                    ext = getExtensionFromForeignPackage(context, info, appPackageResId,
                            componentNameObj);
                }
                if (ext == null) {
                    // As a fallback, if not in foreign package, look for small icon.
                    int iconResId = info.metaData.getInt(
                            "com.velnenor.media.dashboard.SMALL_ICON", NO_VALUE);
                    // SMALL_ICON is preferred over BACKGROUND_ICON. isValidExtension requires
                    // BACKGROUND_ICON and TITLE, so after this both ids are set for any activity
                    // that passed it.
                    if (iconResId == NO_VALUE) {
                        // Or even inferior, the background icon.
                        iconResId = info.metaData.getInt(
                                "com.velnenor.media.dashboard.BACKGROUND_ICON", NO_VALUE);
                    }
                    int nameResId = info.metaData.getInt("com.velnenor.media.dashboard.TITLE",
                            NO_VALUE);
                    if (nameResId != NO_VALUE && iconResId != NO_VALUE) {
                        // The ids came from the extension's metadata, so they must be resolved
                        // against its own application resources. A NameNotFoundException here
                        // falls through to the outer catch.
                        Resources res = pm.getResourcesForApplication(info.applicationInfo);
                        try {
                            String title = res.getString(nameResId);
                            ext = new DrawerExtensionItem(title, componentNameObj,
                                    componentNameObj.getPackageName(), iconResId);
                        } catch (Resources.NotFoundException e) {
                            Logger.e("Could not find title resource. Res id: "
                                    + nameResId, e);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package can vanish between the caller listing it and this lookup; that case also
            // returns null.
            Logger.w("NameNotFoundException when trying to create album drawer extension "
                    + componentNameObj.getClassName() + "! Application probably uninstalled.", e);
        }
        return ext;
    }

    @Override
    public String getIconUri() {
        return mIconUri;
    }

    /**
     * Create a DrawerExtension instance from a package different than the one
     * declaring the extension.
     *
     * @param context Context
     * @param activityInfo ActivityInfo for this extension
     * @param resId The string resource in the metadata that points to which app the extension
     *            should use.
     * @param component ComponentName of this extension.
     * @return a new DrawerExtensionItem
     */
    private static DrawerExtension getExtensionFromForeignPackage(Context context,
            ActivityInfo activityInfo, int resId, ComponentName component) {
        // An empty default lets the single isEmpty check below cover both a skipped lookup and the
        // null that getLinkedPackageName returns on failure.
        String packageName = "";
        if (resId != NO_VALUE) {
            packageName = getLinkedPackageName(context, activityInfo.packageName, resId);
        }
        if (!TextUtils.isEmpty(packageName)) {
            ApplicationInfo appInfo = getApplicationInfoByPackageName(
                    context, packageName);
            if (appInfo != null) {
                // The label and icon are the linked app's. The icon URI is therefore built with
                // packageName, so appInfo.icon resolves in that package and not the declaring one.
                String title = appInfo.loadLabel(context.getPackageManager()).toString();
                int iconResource  = appInfo.icon;
                return new DrawerExtensionItem(title, component, packageName, iconResource);
            }
        }
        return null;
    }

    /**
      * Return the name of the package linked in the current activity Info
      * meta-data.
      *
      * @param context Context
      * @param actInfoPkgName The package name of the component we are querying
      *            (including the protected linked tag).
      * @param resId The string resource in the metadata that point to which the
      *            embedded application should be.
      * @return The embedded App package name if the linked application is
      *         available, null otherwise.
      */
     private static String getLinkedPackageName(
             Context context, String actInfoPkgName, int resId) {
         // The linked name is a string resource of the declaring package. Any lookup failure gives
         // null, which callers treat as "no link".
         String pkgName = null;
         try {
             Resources actInfoResources = context.getPackageManager()
                     .getResourcesForApplication(actInfoPkgName);
             pkgName = actInfoResources.getString(resId);
         } catch (android.content.res.Resources.NotFoundException e) {
             Logger.w("Resource does not exist");
         } catch (PackageManager.NameNotFoundException e) {
             Logger.w("Class does not exist");
         }
         return pkgName;
     }

     /**
      * Returns the ApplicationInfo for this package.
      *
      * @param context Context
      * @param packageName The package we are interested in.
      * @return The ApplicationInfo if the package is installed, null otherwise.
      */
     private static ApplicationInfo getApplicationInfoByPackageName(Context context,
             String packageName) {
         ApplicationInfo appInfo = null;
         try {
             if (!TextUtils.isEmpty(packageName)) {
                 // Flags 0 is enough: only the label and icon id are read from the result.
                 appInfo = context.getPackageManager().getApplicationInfo(
                         packageName, 0);
             }
         } catch (PackageManager.NameNotFoundException e) {
             Logger.w("Application not found : " + packageName);
         }
         return appInfo;
     }

    /**
     * There is no content list behind this item; its only behaviour is the launch in
     * performClickedAction.
     */
    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools,
            Context context) {
        // No adapter needed.
        return null;
    }
}
