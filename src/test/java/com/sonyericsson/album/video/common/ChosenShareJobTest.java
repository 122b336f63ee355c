package com.sonyericsson.album.video.common;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.idd.IddCinemaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Job: the share chooser reports the app a Cinema Pro film was shared to, and the receiver turns
 * it into a usage event.
 */
@RunWith(RobolectricTestRunner.class)
public class ChosenShareJobTest {

    private static boolean waitForIddLog(String part) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Idd")) {
                if (item.msg.contains(part)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * The Cinema Pro folder as the usage helper holds it: it is read from external storage once,
     * when the class is loaded, and each test has its own external storage, so a test that played
     * a video before this one fixed it to that test's folder.
     */
    private static String cinemaProDir() throws Exception {
        Field dir = IddCinemaHelper.class.getDeclaredField("CINEMA_DIR");
        dir.setAccessible(true);
        return (String) dir.get(null);
    }

    @Test
    public void chosenShareTargetOfAFilmIsTracked() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        String film = cinemaProDir() + "/film_0001.mp4";
        // The chooser sends the pending broadcast ShareManager made, with the chosen app added.
        Intent chosen = new Intent(app, ChosenShareComponentReceiver.class)
                .setAction(ChosenShareComponentReceiver.ACTION_CHOOSE_COMPONENT)
                .putExtra(ChosenShareComponentReceiver.SHARE_CONTENT_PATH_EXTRA, film)
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                        new ComponentName("com.example.mail", "com.example.mail.Compose"));
        app.sendBroadcast(chosen);
        ShadowLooper.idleMainLooper();

        assertTrue(waitForIddLog("CinemaArchiveShareEvent"));
        assertTrue(waitForIddLog("\"share_to\":\"com.example.mail\""));
        assertTrue(waitForIddLog("\"screen\":\"final_film_player\""));
    }
}
