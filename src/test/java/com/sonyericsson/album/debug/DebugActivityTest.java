/*
 * Drives DebugActivity through Robolectric. The options list is a DebugOptionsFragment whose row
 * positions match each DebugOption's ordinal, and clicking a row shows that option's page, tagged
 * with the page class's simple name. The tests walk forward and back through this stack and
 * recreate the Activity. They also toggle a Misc setting and read it back from the debug setting
 * provider through a content URI, and enter bad values into the Notice and Pdc edit dialogs to
 * check that no preference is stored. After every click or back press the main looper is idled, so
 * fragment transactions and dialogs finish before the checks.
 */
package com.sonyericsson.album.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.debug.buildinfo.BuildInfoFragment;
import com.sonyericsson.album.debug.misc.MiscListFragment;
import com.sonyericsson.album.debug.notice.NoticeFragment;
import com.sonyericsson.album.debug.pdc.PdcFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The debug screen lists its options; an option opens its page, back returns to the list and a
 * second back leaves. A setting changed on a page is what the debug setting provider answers.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void optionOpensItsPageAndBackReturnsToTheListThenLeaves() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DebugOptionsFragment options = (DebugOptionsFragment) activity.getFragmentManager()
                .findFragmentByTag(DebugOptionsFragment.TAG);
        assertNotNull(options);
        // One row per DebugOption, which is what lets the tests use ordinal() as the row position.
        assertEquals(DebugOption.values().length, options.getListAdapter().getCount());
        // Compared by prefix, so extra text after the title does not fail the check.
        assertTrue(activity.getSupportActionBar().getTitle().toString()
                .startsWith(activity.getString(com.sonyericsson.album.R.string.album_options_debug)));

        ListView list = options.getListView();
        int position = DebugOption.BUILD_INFORMATION.ordinal();
        // The clicked view comes from the adapter, and position is passed as both the position and
        // the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getFragmentManager()
                .findFragmentByTag(BuildInfoFragment.class.getSimpleName());
        assertNotNull(page);

        // The first back pops the page and shows the list without finishing; the second, with only
        // the list left, finishes the Activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(activity.getFragmentManager()
                .findFragmentByTag(BuildInfoFragment.class.getSimpleName()));
        assertNotNull(activity.getFragmentManager().findFragmentByTag(DebugOptionsFragment.TAG));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fastViewColourSwitchedOnTheMiscPageIsAnsweredByTheSettingProvider() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DebugOptionsFragment options = (DebugOptionsFragment) activity.getFragmentManager()
                .findFragmentByTag(DebugOptionsFragment.TAG);
        ListView list = options.getListView();
        int position = DebugOption.MISC.ordinal();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        MiscListFragment misc = (MiscListFragment) activity.getFragmentManager()
                .findFragmentByTag(MiscListFragment.class.getSimpleName());
        assertNotNull(misc);
        Uri setting = Uri.parse("content://" + AlbumDebugSettingContract.AUTHORITY + "/"
                + AlbumDebugSettingContract.KEY_FASTVIEW_CHANGE_COLOR);
        // Before any tick the provider has no row for the setting, so answer() returns null.
        assertNull(answer(activity, setting));

        // The user ticks "Change color of FastView"; another app asks the provider.
        ListView rows = misc.getListView();
        int row = rowOf(rows, "Change color of FastView");
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // Ticking stores true, which the provider reports as 1, and the row's CheckedTextView
        // shows as checked.
        assertEquals(Integer.valueOf(1), answer(activity, setting));
        assertTrue(((CheckedTextView) rows.getAdapter().getView(row, null, rows)
                .findViewById(com.sonyericsson.album.R.id.list_item_row_title)).isChecked());

        // A second tick turns it off again.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // The second tick stores false, which reads as 0: a row with a value, not a missing row.
        assertEquals(Integer.valueOf(0), answer(activity, setting));
    }

    @Test
    public void pageShownWhenTheScreenTurnsStaysWithoutAListOverIt() {
        ActivityController<DebugActivity> controller =
                Robolectric.buildActivity(DebugActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        open(controller.get(), DebugOption.BUILD_INFORMATION);

        // After recreation the restored page is present, and the options list is not put back on
        // top of it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DebugActivity activity = controller.get();
        assertNotNull(activity.getFragmentManager()
                .findFragmentByTag(BuildInfoFragment.class.getSimpleName()));
        assertNull(activity.getFragmentManager().findFragmentByTag(DebugOptionsFragment.TAG));
    }

    @Test
    public void numberTooLongForTheNoticeVersionLeavesItsValue() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NoticeFragment notice = (NoticeFragment) open(activity, DebugOption.NOTICE);
        ListView rows = notice.getListView();
        // Stays -1 if no title starts with the key; the loop keeps the last matching row, not the
        // first.
        int row = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView title = (TextView) rows.getAdapter().getView(i, null, rows)
                    .findViewById(android.R.id.text1);
            if (title != null && title.getText().toString().startsWith("generic_info_version")) {
                row = i;
            }
        }
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        shadowOf(Looper.getMainLooper()).idle();

        // The edit dialog is the latest AlertDialog, and its custom view is the EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("99999999999999999999");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .contains("generic_info_version"));
    }

    @Test
    public void textThatIsNoNumberForTheRemarkPositionLeavesItsValue() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opened through onFragmentClicked() directly instead of a list row, then found by its
        // class's simple name like the other pages.
        activity.onFragmentClicked(new PdcFragment());
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ((PdcFragment) activity.getFragmentManager()
                .findFragmentByTag(PdcFragment.class.getSimpleName())).getListView();
        int row = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView title = (TextView) rows.getAdapter().getView(i, null, rows)
                    .findViewById(android.R.id.text1);
            if (title != null && title.getText().toString().startsWith("remark_pos_x")) {
                row = i;
            }
        }
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("left");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .contains("remark_pos_x"));
    }

    /** Clicks the option in the list and returns the page it opens. */
    private static Fragment open(DebugActivity activity, DebugOption option) {
        // Expects the options list to be showing; the opened page is then looked up by the simple
        // name of the class the option names.
        ListView list = ((DebugOptionsFragment) activity.getFragmentManager()
                .findFragmentByTag(DebugOptionsFragment.TAG)).getListView();
        int position = option.ordinal();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager()
                .findFragmentByTag(option.getFragment().getSimpleName());
    }

    /**
     * Returns the index of the first row whose title equals text exactly; contentEquals compares
     * against any CharSequence, styled text included. Throws AssertionError when no row matches.
     */
    private static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CheckedTextView title = (CheckedTextView) list.getAdapter().getView(i, null, list)
                    .findViewById(com.sonyericsson.album.R.id.list_item_row_title);
            if (text.contentEquals(title.getText())) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The provider's answer for the setting, or null when it has no row. */
    private static Integer answer(Context context, Uri setting) {
        try (Cursor cursor = context.getContentResolver().query(setting, null, null, null,
                null)) {
            // The first column of the first row as an int, or null when the cursor has no rows.
            return cursor.moveToFirst() ? cursor.getInt(0) : null;
        }
    }
}
