package com.sonyericsson.album.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;

import com.sonyericsson.album.debug.buildinfo.BuildInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The debug screen lists its options; an option opens its page, back returns to the list and a
 * second back leaves.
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
        assertEquals(DebugOption.values().length, options.getListAdapter().getCount());
        assertTrue(activity.getSupportActionBar().getTitle().toString()
                .startsWith(activity.getString(com.sonyericsson.album.R.string.album_options_debug)));

        ListView list = options.getListView();
        int position = DebugOption.BUILD_INFORMATION.ordinal();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getFragmentManager()
                .findFragmentByTag(BuildInfoFragment.class.getSimpleName());
        assertNotNull(page);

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
}
