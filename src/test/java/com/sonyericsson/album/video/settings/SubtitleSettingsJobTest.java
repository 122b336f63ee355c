/*
 * Checks, on Robolectric, that SettingsActivity opened with the subtitle-settings action shows
 * SubtitleSettingsFragment. Its font category must hold one SubtitleSettingsPreference per list
 * item, with the item's title and enabled state, and must follow the custom-style flag written
 * through UserSetting. The second test opens the size row's choice page, where OK and Cancel
 * appear and the choices and notice swap as the flag changes. It then picks Large and confirms,
 * waiting until the stored pen size changes and the page closes. Settings are read and written in
 * the background, so each test waits for loading before its first write and alternates main-looper
 * idling with short sleeps.
 */
package com.sonyericsson.album.video.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.SubtitleConstants;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.player.service.MediaButtonCommandJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: the subtitle style settings open from the player's settings action and list one row per
 * style setting, each usable only while the custom style is on.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleSettingsJobTest {

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s in all, then fails on the assertion if
     * loading never finished.
     */
    private static void waitUntilLoaded(UserSetting setting) throws InterruptedException {
        // The settings are read on a background task whose end is posted to the main thread.
        for (int i = 0; i < 500 && !setting.isLoaded(); i++) {
            // Running the posted main-thread tasks lets the load's completion run; the sleep gives
            // the background task time to post it.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(setting.isLoaded());
    }

    @Test
    public void subtitleSettingsListEveryStyleRow() throws InterruptedException {
        Application app = ApplicationProvider.getApplicationContext();
        Intent intent = new Intent(SettingsTransitionManager.ACTION_SHOW_SUBTITLE_SETTINGS)
                .setClass(app, SettingsActivity.class);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent)
                .setup().get();
        // Runs tasks posted during setup before the fragment is looked up.
        ShadowLooper.idleMainLooper();

        SubtitleSettingsFragment fragment = (SubtitleSettingsFragment) activity
                .getFragmentManager().findFragmentByTag("SubtitleSettingsFragment");
        assertNotNull(fragment);
        PreferenceCategory category = (PreferenceCategory) fragment.findPreference(
                app.getString(R.string.pref_key_sbt_header_font_settings));
        SubtitleSettingsFragment.ListItem[] items = SubtitleSettingsFragmentListItems.getItems();
        // Row i is compared with item i, so the category must keep the order of the list items.
        assertEquals(items.length, category.getPreferenceCount());
        for (int i = 0; i < items.length; i++) {
            Preference row = category.getPreference(i);
            assertTrue(row instanceof SubtitleSettingsPreference);
            assertEquals(app.getString(items[i].mTextId), row.getTitle().toString());
            assertEquals(items[i].isEnabled(activity), row.isEnabled());
        }
        // The rows follow the custom style switch: turned on, the font row becomes usable.
        boolean fontRowWasEnabled = category.getPreference(0).isEnabled();
        waitUntilLoaded(UserSetting.getInstance(activity));
        // Once the change is delivered by the idle below, every row is compared again with its
        // item's own answer, not only the font row.
        UserSetting.getInstance(activity).writeAsync(
                "is_enabled_subtitle_custom_values_prefs", !fontRowWasEnabled);
        ShadowLooper.idleMainLooper();
        assertEquals(!fontRowWasEnabled, category.getPreference(0).isEnabled());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i].isEnabled(activity), category.getPreference(i).isEnabled());
        }
    }

    @Test
    public void styleRowOpensItsChoicesWithOkAndCancel() throws InterruptedException {
        Application app = ApplicationProvider.getApplicationContext();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(SettingsTransitionManager.ACTION_SHOW_SUBTITLE_SETTINGS)
                        .setClass(app, SettingsActivity.class)).setup().get();
        UserSetting setting = UserSetting.getInstance(activity);
        waitUntilLoaded(setting);
        // The flag must be on so the size row can be used and the page opens showing its choices.
        setting.writeAsync("is_enabled_subtitle_custom_values_prefs", true);
        ShadowLooper.idleMainLooper();
        Preference sizeRow = ((SubtitleSettingsFragment) activity.getFragmentManager()
                .findFragmentByTag("SubtitleSettingsFragment"))
                .findPreference(app.getString(R.string.pref_key_sbt_font_size));
        ListView rows = MediaButtonCommandJobTest.findView(
                activity.getWindow().getDecorView(), ListView.class);
        // Clicks the adapter position that holds the size row, as a tap on the list does.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == sizeRow) {
                rows.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();

        View page = activity.getFragmentManager()
                .findFragmentByTag(SubtitleSettingItemFragment.FRAGMENT_TAG).getView();
        Button ok = (Button) page.findViewById(R.id.ok_button);
        Button cancel = (Button) page.findViewById(R.id.cancel_button);
        assertTrue(ok.isShown() && cancel.isShown());
        assertEquals("OK", ok.getText().toString());
        assertEquals("Cancel", cancel.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_body).getVisibility());
        // With the custom style on, the body shows and the notice stays INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.subtitle_disable_text).getVisibility());
        // With the custom style off, the choices give way to the notice.
        setting.writeAsync("is_enabled_subtitle_custom_values_prefs", false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.fragment_body).getVisibility());
        assertTrue(page.findViewById(R.id.subtitle_disable_text).isShown());
        // Turned back on so the choice list is usable for the pick below.
        setting.writeAsync("is_enabled_subtitle_custom_values_prefs", true);
        ShadowLooper.idleMainLooper();

        // The large size chosen and confirmed is stored, and the choices close.
        ((ListView) page.findViewById(R.id.subtitle_selection_list)).performItemClick(null,
                SubtitleConstants.PenSize.LARGE.ordinal(), 0);
        ok.performClick();
        // The confirmed value is stored asynchronously; this polls up to 200 times with 10 ms
        // sleeps until it arrives.
        for (int i = 0; i < 200 && setting.getSubtitleSetting().getPenSize()
                != SubtitleConstants.PenSize.LARGE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(SubtitleConstants.PenSize.LARGE, setting.getSubtitleSetting().getPenSize());
        ShadowLooper.idleMainLooper();
        // After one more idle, the choice page's fragment is removed from the manager.
        assertEquals(null, activity.getFragmentManager()
                .findFragmentByTag(SubtitleSettingItemFragment.FRAGMENT_TAG));
    }
}
