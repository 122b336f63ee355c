/*
 * Shows the terms dialog in a bare activity with a do-nothing listener for both answers and
 * confirms the fragment manager holds it under its tag. It then recreates the activity and expects
 * the tag to find nothing, so a dialog rebuilt without the listeners it was shown with does not
 * stay on screen.
 */
package com.sonyericsson.album.dialogs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The updated terms of service dialog asks the user to agree or disagree; the answer goes to the
 * listeners it was shown with.
 */
@RunWith(RobolectricTestRunner.class)
public class ReacceptTosDialogFragmentTest {

    @Test
    public void dialogIsClosedWhenTheScreenIsRecreatedWithoutItsListeners() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        ReacceptTosDialogFragment.newInstance(listener, listener).show(
                controller.get().getFragmentManager(), ReacceptTosDialogFragment.FRAGMENT_ID);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getFragmentManager()
                .findFragmentByTag(ReacceptTosDialogFragment.FRAGMENT_ID));

        // Recreation replaces the activity; the looper idle that follows lets the fragment manager
        // settle before the lookup.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager()
                .findFragmentByTag(ReacceptTosDialogFragment.FRAGMENT_ID));
    }
}
