package com.sonyericsson.album.online.plugins.flickr.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sonyericsson.album.AlbumApplication;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.plugins.flickr.share.ShareActivity;
import com.sonyericsson.album.util.Debug;

/**
 * When flickr app is installed or uninstalled lets hide or show flickr plugin.
 */
public class FlickrBroadcastReceiver extends BroadcastReceiver {

    /**
     * Built once in the static block from AlbumApplication's Java package name and ShareActivity's
     * class name.
     */
    private static final ComponentName PLUGIN_COMPONENT_NAME;

    // Package and component names to be checked
    private static final String FLICK_APP_PACKAGE_NAME = "com.yahoo.mobile.client.android.flickr";

    /**
     * A package broadcast's data string is "package:" plus the package name, so the whole string
     * is compared, scheme included.
     */
    private static final String FLICKR_PACKAGE_EVENT = "package:com.yahoo.mobile.client.android.flickr";

    static {
        // getPackage() can return null. Throwing here makes class initialisation fail instead of
        // building a component name with no package.
        Package albumPackage = AlbumApplication.class.getPackage();
        if (albumPackage == null) {
            // Should never happen
            throw new IllegalArgumentException("Package was null from getPackage() call!");
        }
        PLUGIN_COMPONENT_NAME = new ComponentName(albumPackage.getName(),
                ShareActivity.class.getName());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The logic is inverted on purpose: installing the Flickr app disables this plugin's share
        // entry, and uninstalling it enables the entry again. Other packages' events are ignored.
        if (verifyIntentAction(intent, Intent.ACTION_PACKAGE_ADDED)
                && FLICKR_PACKAGE_EVENT.equals(intent.getDataString())) {
            hideFlickrPlugin(context);
        } else if (verifyIntentAction(intent, Intent.ACTION_PACKAGE_REMOVED)
                && FLICKR_PACKAGE_EVENT.equals(intent.getDataString())) {
            showFlickrPlugin(context);
        }
    }

    /**
     * Setup plugin to be hidden from chooser dialogs.
     * @param context Caller context.
     */
    private void hideFlickrPlugin(Context context) {
        Logger.d(Debug.Log.format(FlickrBroadcastReceiver.class, "hideFlickrPlugin"));
        final PackageManager pManager = context.getPackageManager();
        // DONT_KILL_APP keeps the app process running while the component state changes.
        pManager.setComponentEnabledSetting(PLUGIN_COMPONENT_NAME,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Setup plugin to be NOT hidden from chooser dialogs.
     * @param context Caller context.
     */
    private void showFlickrPlugin(Context context) {
        Logger.d(Debug.Log.format(FlickrBroadcastReceiver.class, "showFlickrPlugin"));
        final PackageManager pManager = context.getPackageManager();
        pManager.setComponentEnabledSetting(PLUGIN_COMPONENT_NAME,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Verifies that Intent is not null and has same action as given with action parameter.
     *
     * @param intent Intent to verify.
     * @param action Action filter.
     * @return True if Intent is not null and its action equals to action parameter, otherwise false.
     */
    private boolean verifyIntentAction(Intent intent, String action) {
        // A null intent gives false, so onReceive does nothing for it.
        return intent != null && action.equals(intent.getAction());
    }
}
