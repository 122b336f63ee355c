/*
 * Shows a one-item list bottom sheet in a fragment activity and checks that the fragment manager
 * holds it under its tag. It then recreates the activity and expects the tag to be gone. The sheet
 * is therefore not restored after recreation.
 */
package com.sonyericsson.album.common.dialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** A bottom sheet listing choices, kept open while its screen pauses. */
@RunWith(RobolectricTestRunner.class)
public class ListBottomSheetDialogFragmentTest {

    @Test
    public void sheetIsClosedWhenTheScreenIsRecreatedWithoutItsItems() {
        ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity(FragmentActivity.class).setup();
        ListBottomSheetDialogFragment.newInstance(Arrays.asList(
                new ListBottomSheetItem(android.R.drawable.ic_menu_save, "Save photos")), false)
                .show(controller.get().getSupportFragmentManager(), "sheet");
        // show() commits its fragment transaction asynchronously, so the main looper is idled
        // before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("sheet"));

        // recreate() destroys and rebuilds the activity along with its saved fragments; idling
        // lets any pending dismissal run before the check.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("sheet"));
    }
}
