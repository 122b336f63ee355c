/*
 * Checks that AccountHelperServiceLauncher.manageUpdate sets the enabled state of
 * FlickrAuthenticatorService from the stored WIFI_MOBILE_DATA permission. runManageUpdate catches
 * the service intent the launcher starts, runs AccountHelperService with it synchronously, and
 * returns the component setting the package manager then reports.
 */
package com.sonyericsson.album.online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.online.socialcloud.flickr.FlickrAuthenticatorService;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * After an application update the account helper switches the Flickr sign-in on or off, as the
 * user's network permission allows Flickr.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperJobsTest {

    private static int runManageUpdate(Context context) {
        AccountHelperServiceLauncher.manageUpdate(context);
        // The launcher only starts the service; handleIntent runs its work here, so the setting
        // read afterwards reflects this call.
        Intent started = shadowOf((Application) context).getNextStartedService();
        Robolectric.buildIntentService(AccountHelperService.class, started).create()
                .handleIntent();
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, FlickrAuthenticatorService.class));
    }

    @Test
    public void flickrSignInFollowsTheNetworkPermission() {
        Context context = ApplicationProvider.getApplicationContext();

        // The permission goes off first, then on, so each run has to change the state the previous
        // run left.
        AppPermissionSettings.setAppPermission(context, Permission.WIFI_MOBILE_DATA, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, runManageUpdate(context));

        AppPermissionSettings.setAppPermission(context, Permission.WIFI_MOBILE_DATA, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, runManageUpdate(context));
    }
}
