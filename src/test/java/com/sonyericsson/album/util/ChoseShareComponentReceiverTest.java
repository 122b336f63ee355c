/*
 * Registers a mail compose activity that takes image sends, opens the album's send chooser for one
 * image, then plays the system chooser's part by firing the chooser's result IntentSender with
 * that activity as the chosen component. IntentHelper's stored latest component is the state the
 * test checks before and after. The order matters: the target must be registered before the
 * chooser starts, and the main looper must run before the final read.
 */
package com.sonyericsson.album.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Looper;

import com.sonyericsson.album.idd.IddShareEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sharing one item: the chooser reports the picked app back through the album's pending
 * broadcast, and the receiver keeps it as the latest share target.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoseShareComponentReceiverTest {

    @Test
    public void pickedShareTargetBecomesTheLatestOne() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ComponentName target = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(target, filter);
        // A fresh application stores no share target, so the last assertion can only pass if the
        // broadcast stored one.
        assertNull(IntentHelper.getLatestShareComponentName(context));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The chooser is started through the host activity, so Robolectric records it instead of
        // showing it.
        IntentHelper.startSendChooser(activity, IntentHelper.createSendIntent(
                Uri.parse("content://media/external/images/media/3"), "image/jpeg",
                IddShareEvent.ShareAsNotOriginal.COVER), "/sdcard/DCIM/a.jpg");
        // The recorded intent is popped; if nothing was started this is null and the next line
        // throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's result sender as this platform's createChooser stores it.
        IntentSender sender = chooser.getParcelableExtra(
                "android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        assertNotNull(sender);

        // What the system chooser does once the user picks an app.
        sender.sendIntent(context, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, target),
                null, null);
        // The fired broadcast is only delivered when the main looper runs; without idling, the
        // latest component would still be null.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(target, IntentHelper.getLatestShareComponentName(context));
    }
}
