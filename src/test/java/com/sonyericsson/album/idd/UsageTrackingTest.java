package com.sonyericsson.album.idd;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sonyericsson.album.idd.common.DataSenderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A user action turned into a usage event: sharing a photo makes a share event, which the data
 * sender keeps until it knows the collector is there and then hands over as JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageTrackingTest {

    private static boolean waitForCollectorLog(String part) throws InterruptedException {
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

    @Test
    public void shareIsQueuedUntilInitAndThenHandedToTheCollector() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sent before the sender knows whether a collector exists: the event is kept.
        IddShareEvent.trackEvent("image/jpeg", "com.example.mail", true);
        DataSenderManager.getInstance().init(context);

        assertTrue(waitForCollectorLog("\"type\":\"AlbumShare\""));
        // The collector gets JSON, where "/" may be escaped.
        assertTrue(waitForCollectorLog("\"mime_type\":\"image"));
        assertTrue(waitForCollectorLog("\"app_to\":\"com.example.mail\""));
        assertTrue(waitForCollectorLog(context.getPackageName()));
    }
}
