package com.sonyericsson.album.video.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.UserSetting;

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

    private static void waitUntilLoaded(UserSetting setting) throws InterruptedException {
        // The settings are read on a background task whose end is posted to the main thread.
        for (int i = 0; i < 500 && !setting.isLoaded(); i++) {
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
        ShadowLooper.idleMainLooper();

        SubtitleSettingsFragment fragment = (SubtitleSettingsFragment) activity
                .getFragmentManager().findFragmentByTag("SubtitleSettingsFragment");
        assertNotNull(fragment);
        PreferenceCategory category = (PreferenceCategory) fragment.findPreference(
                app.getString(R.string.pref_key_sbt_header_font_settings));
        SubtitleSettingsFragment.ListItem[] items = SubtitleSettingsFragmentListItems.getItems();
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
        UserSetting.getInstance(activity).writeAsync(
                "is_enabled_subtitle_custom_values_prefs", !fontRowWasEnabled);
        ShadowLooper.idleMainLooper();
        assertEquals(!fontRowWasEnabled, category.getPreference(0).isEnabled());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i].isEnabled(activity), category.getPreference(i).isEnabled());
        }
    }
}
