/*
 * Opens the slideshow-type setting dialog in a bare activity and reads which list rows draw their
 * check mark as checked, then taps a row and reads them again. The helper below collects those row
 * texts, so each assertion compares the list's string form, such as "[Recommended]".
 */
package com.sonyericsson.album.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.util.StateSet;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.banner.BannerSettingDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: the Header slideshow dialog shows the stored slideshow type as chosen, and the tapped one
 * after a tap, on the rows' check marks.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerSettingDialogJobTest {

    @Test
    public void storedTypeThenTappedTypeShowChecked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new BannerSettingDialogFragment().show(activity.getFragmentManager(),
                BannerSettingDialogFragment.BANNER_SETTING_FRAGMENT_ID);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((BannerSettingDialogFragment) activity
                .getFragmentManager().findFragmentByTag(
                        BannerSettingDialogFragment.BANNER_SETTING_FRAGMENT_ID)).getDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list);
        assertEquals("[Recommended]", checkedRows(list).toString());

        // The row second from the end is the one expected to read Random; with five rows, for
        // example, that is index 3, passed as both the position and the id.
        int random = list.getCount() - 2;
        list.performItemClick(list.getChildAt(random), random, random);
        // The tap's effect on the check marks only appears after the queued main-looper work has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Random]", checkedRows(list).toString());
    }

    /** The texts of the rows whose check mark is drawn checked. */
    private static List<String> checkedRows(ListView list) {
        List<String> texts = new ArrayList<String>();
        // Only the list's child views are walked, so rows scrolled out of view are never counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.text);
            // A row counts as checked when its text view's drawable state contains state_checked,
            // the state in which a checked mark is drawn.
            if (StateSet.stateSetMatches(new int[] {android.R.attr.state_checked},
                    text.getDrawableState())) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
