/*
 * Drives the welcome activities with Robolectric and reads the default shared preferences they
 * write to. setUp resolves the upload-method key from resources, and the tests check the value
 * stored under that key after clicking real views. The sign-in test follows the chain of login
 * activities, building each one from the intent the previous one started, and pumps the main
 * looper until the last one finishes.
 */
package com.sonyericsson.album.online.playmemories.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.login.Npam2LoginActivity;
import com.sonyericsson.album.online.playmemories.login.Npam3LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The welcome screens of the online photo service: choosing how photos are synced, and the
 * sign-in that the welcome screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMemoriesWelcomeJobsTest {

    /**
     * The application's default preferences, where the upload network choice is stored.
     */
    private SharedPreferences mPrefs;
    /**
     * Preference key read from resources, so the test follows whatever key the app uses.
     */
    private String mUploadMethodKey;

    @Before
    public void setUp() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        mUploadMethodKey = RuntimeEnvironment.getApplication().getString(R.string.prefs_upload_method);
    }

    @Test
    public void turningOnAllSyncStoresTheChosenUploadNetwork() {
        // setup() runs the activity through create, start and resume, so its views exist before
        // they are looked up.
        Activity activity = Robolectric.buildActivity(WelcomeAllSyncActivity.class).setup().get();
        // Wi-Fi only is offered first when nothing is stored yet.
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.radio_wifi_only))
                .isChecked());

        // Choosing mobile-or-Wi-Fi and then turning sync on stores the prefs_3G value under the
        // key.
        activity.findViewById(R.id.radio_mobile_or_wifi).performClick();
        activity.findViewById(R.id.turn_on_autosync_button).performClick();

        assertEquals(activity.getString(R.string.prefs_3G), mPrefs.getString(mUploadMethodKey, null));
        // Turning sync on also closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notNowKeepsTheStoredUploadNetwork() {
        Activity activity = Robolectric.buildActivity(AllSyncPromoActivity.class).setup().get();
        activity.findViewById(R.id.radio_mobile_or_wifi).performClick();
        // Not now discards the radio choice, so nothing at all is written under the key.
        activity.findViewById(R.id.not_now_button).performClick();

        assertFalse(mPrefs.contains(mUploadMethodKey));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInFromTheWelcomeScreenEndsInTheNetworkErrorWithoutAServer() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Not signed in: Connect and Create account show, Get started does not.
        assertEquals(View.GONE, welcome.findViewById(R.id.get_started_button).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.signup_button).getVisibility());
        // Connect starts the older login activity first.
        welcome.findViewById(R.id.login_button).performClick();
        // Robolectric only records the started activity; the test builds the next activity from
        // this intent by hand.
        Intent login = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Npam2LoginActivity.class.getName(), login.getComponent().getClassName());

        // The old account SDK is not on the phone, so the login hands on to the newer one.
        Activity npam2 = Robolectric.buildActivity(Npam2LoginActivity.class, login).setup().get();
        Intent next = shadowOf(npam2).getNextStartedActivity();
        assertEquals(Npam3LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity npam3 = Robolectric.buildActivity(Npam3LoginActivity.class, next).setup().get();
        // Idles the main looper every 20 ms, up to 100 times, so work posted to the main thread
        // runs while the login gives up.
        for (int i = 0; i < 100 && !npam3.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(npam3.isFinishing());
        // With no server to reach, the login ends by showing the network error toast.
        assertEquals(npam3.getString(R.string.npam_network_error), ShadowToast.getTextOfLatestToast());
    }
}
