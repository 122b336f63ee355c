package com.sonyericsson.album.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.sonyericsson.album.online.SocialEngineUriBuilder;
import com.sonyericsson.socialengine.plugins.PluginManager;
import com.sonyericsson.socialengine.plugins.PluginManagerFactory;
import com.velnenor.socialengine.plugins.playmemories.PhotoServicePluginProvider;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The social-engine plugin apps of the phone: installs the photo-service plugin (its stand-in
 * provider, another app's package with the plugin meta-data and its capabilities file) and announces
 * the installation as the phone does, so the app's social engine takes it up; and uninstalls it.
 */
public final class PhonePlugins {

    private static final String PROVIDE_PLUGIN = "com.sonyericsson.socialengine.PROVIDE_PLUGIN";

    private PhonePlugins() {
    }

    /**
     * Installs the photo-service plugin and waits until the app's social engine lists it.
     *
     * @param context the application
     */
    public static void install(Context context) throws Exception {
        String pkg = PhotoServicePluginProvider.AUTHORITY;
        // On a phone the plugin's app was there before the album started: the social engine's first
        // query waits for its own load of the plugins, so the installation is announced after it.
        Cursor loaded = context.getContentResolver().query(SocialEngineUriBuilder.getPluginUri(pkg), null, null,
                null, null);
        if (loaded != null) {
            loaded.close();
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = new File(PhonePlugins.class
                .getResource("/plugin-playmemories.ap_").toURI()).getAbsolutePath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        info.requestedPermissions = new String[] {PROVIDE_PLUGIN};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ProviderInfo provider = new ProviderInfo();
        provider.authority = pkg;
        provider.packageName = pkg;
        provider.name = PhotoServicePluginProvider.class.getName();
        provider.applicationInfo = info.applicationInfo;
        provider.metaData = new Bundle();
        provider.metaData.putString(PluginManager.METADATA_KEY_PLUGIN_NAME_RES_ID, "Online albums");
        provider.metaData.putInt(PluginManager.METADATA_KEY_API_VERSION,
                PluginManager.CURRENT_API_VERSION);
        info.providers = new ProviderInfo[] {provider};
        shadowOf(context.getPackageManager()).installPackage(info);
        // The meta-data names the icon and the capabilities file by their ids in the plugin's resources.
        Resources res = context.createPackageContext(pkg, 0).getResources();
        provider.metaData.putInt(PluginManager.METADATA_KEY_ICON_RES_ID,
                res.getIdentifier("icon", "drawable", pkg));
        provider.metaData.putInt(PluginManager.METADATA_KEY_CAPABILITIES_RES_ID,
                res.getIdentifier("capabilities", "xml", pkg));
        shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.buildContentProvider(PhotoServicePluginProvider.class).create(provider);
        announce(context, Intent.ACTION_PACKAGE_ADDED, true);
    }

    /**
     * Removes the photo-service plugin's app and waits until the app's social engine drops it.
     *
     * @param context the application
     */
    public static void uninstall(Context context) throws Exception {
        shadowOf(context.getPackageManager()).deletePackage(PhotoServicePluginProvider.AUTHORITY);
        announce(context, Intent.ACTION_PACKAGE_REMOVED, false);
    }

    /**
     * Delivers the package broadcast to the social engine's receiver, as the phone's system does,
     * and waits until the engine lists the plugin or not. The engine keeps one plugin manager for
     * the process, which outlives a test's application, so it is handed the broadcast directly.
     */
    private static void announce(Context context, String action, boolean listed) throws Exception {
        String pkg = PhotoServicePluginProvider.AUTHORITY;
        PluginManagerFactory.getOrCreateManager(context).onReceive(context,
                new Intent(action, Uri.parse("package:" + pkg)));
        Uri plugin = SocialEngineUriBuilder.getPluginUri(pkg);
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = context.getContentResolver().query(plugin, null, null, null, null);
            if (c != null) {
                c.close();
            }
            if ((c != null) == listed) {
                return;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("the social engine did not take " + action + " of " + pkg);
    }
}
