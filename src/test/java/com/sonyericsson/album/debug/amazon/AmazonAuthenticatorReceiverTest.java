/*
 * Sends the authenticator's login and logout result broadcasts and reads the toast the receiver
 * shows. The RESULT extra decides the message. In these tests, 1 with an error code gives a
 * failure text ending in that code, 0 on logout gives the logged-out text, 5 shows nothing, and a
 * login without the extra reads as canceled.
 */
package com.sonyericsson.album.debug.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The authenticator's login and logout result broadcasts show the outcome as a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonAuthenticatorReceiverTest {

    /**
     * Extra key that holds the result code in each broadcast.
     */
    private static final String RESULT = "com.velnenor.album.amazon.intent.extra.RESULT";

    /**
     * Broadcasts are delivered on the main looper, so it must be idled before the toast can be
     * read.
     */
    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resultsShowTheirToastAndOtherCodesStaySilent() {
        Context context = RuntimeEnvironment.getApplication();
        send(context, new Intent("com.velnenor.album.amazon.intent.action.LOGIN")
                .putExtra(RESULT, 1)
                .putExtra("com.velnenor.album.amazon.intent.extra.ERROR_CODE", 7));
        assertEquals("Login failed. (7)", ShadowToast.getTextOfLatestToast());

        send(context, new Intent("com.velnenor.album.amazon.intent.action.LOGOUT")
                .putExtra(RESULT, 0));
        assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());

        send(context, new Intent("com.velnenor.album.amazon.intent.action.LOGIN")
                .putExtra(RESULT, 5));
        // The count is still 2, so result 5 on login showed no toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void loginWithoutResultReadsAsCanceled() {
        Context context = RuntimeEnvironment.getApplication();
        // No toast has been shown yet in this test, so the one checked below comes from this
        // broadcast.
        assertNull(ShadowToast.getTextOfLatestToast());
        send(context, new Intent("com.velnenor.album.amazon.intent.action.LOGIN"));
        assertEquals("Login canceled.", ShadowToast.getTextOfLatestToast());
    }
}
