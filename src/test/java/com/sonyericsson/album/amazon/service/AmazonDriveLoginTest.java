/*
 * Checks that a login request sent to the authenticator service ends in a failure broadcast and
 * leaves the user signed out. The test grants the internal broadcast permission and registers a
 * receiver for the login action. It then starts the service with a reply pending intent and pumps
 * the main looper until the answer arrives. Finally it checks the result, the error code and the
 * stored login flag.
 */
package com.sonyericsson.album.amazon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.album.amazon.AmazonDriveConstants;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.settings.BooleanValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The first-time sign-in: the authenticator service asks the Amazon sign-in, which no device here
 * can reach, and reports the refusal to the caller; the user stays signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonDriveLoginTest {

    @Test
    public void loginIsRefusedAndReportedToTheCaller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The result broadcast is limited to holders of the app's internal permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                AmazonDriveConstants.getInternalBroadcastPermissionName(context.getPackageName()));
        // A one-element array lets the anonymous receiver hand the broadcast intent back to the
        // test method.
        final Intent[] result = new Intent[1];
        // The filter only matches if the service puts the login action on the intent it sends
        // through the reply.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result[0] = intent;
            }
        }, new IntentFilter(AmazonDriveAuthenticatorService.ACTION_LOGIN));
        // Like the auth activity's delegate: an empty intent the service fills with its result.
        PendingIntent reply = PendingIntent.getBroadcast(context, 0, new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Intent request = new Intent(context, AmazonDriveAuthenticatorService.class)
                .setAction(AmazonDriveAuthenticatorService.ACTION_LOGIN)
                .putExtra(AmazonDriveAuthenticatorService.EXTRA_RESULT_DESTINATION, reply);
        // The request carries the reply intent, so the answer can only come back through that
        // broadcast.
        Robolectric.buildIntentService(AmazonDriveAuthenticatorService.class, request).create().handleIntent();

        // This polls at most 100 times with 20 ms sleeps, about two seconds. Each round idles the
        // main looper so a queued broadcast reaches the receiver, and the loop ends as soon as one
        // does.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("the service answers the login request", result[0]);
        assertEquals(AmazonDriveAuthenticatorService.RESULT_FAILED,
                result[0].getIntExtra(AmazonDriveAuthenticatorService.EXTRA_RESULT, 0));
        assertEquals(AmazonDriveAuthenticatorService.ERROR_CODE_UNKNOWN,
                result[0].getIntExtra(AmazonDriveAuthenticatorService.EXTRA_ERROR_CODE, 0));
        // The login flag is read with a default of false, so a missing entry also counts as signed
        // out.
        assertFalse(new AmazonSettings(context).get("is_logged_in", new BooleanValue(false)).get());
    }
}
