/*
 * Each test gets the shared Preferences from AlbumPreferences, registers an anonymous listener
 * that records each reported key, writes through edit() and apply(), and then idles the main
 * looper so pending notifications arrive before the checks. The first test covers reading by type,
 * contains(), removal and the keys reported. The second covers a listener that unregisters itself
 * inside onChanged: it must be called exactly once, and dispatch must not fail on the changed
 * listener list.
 */
package com.sonyericsson.album.util.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sonyericsson.album.common.util.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Album preferences read and written through the preferences provider: values come back by type,
 * removal falls back to the default, and listeners hear the changed key.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPreferencesProviderTest {

    @Test
    public void writtenValuesAreReadBackAndListenersHearTheKey() {
        Context context = RuntimeEnvironment.getApplication();
        Preferences preferences = AlbumPreferences.getPreferences(context);
        // Keys are added in call order and duplicates are kept.
        final List<String> changed = new ArrayList<>();
        preferences.registerOnChangeListener(new Preferences.OnChangeListener() {
            @Override
            public void onChanged(Preferences prefs, String key) {
                changed.add(key);
            }
        });

        assertFalse(preferences.contains("auto_sync"));
        // An absent key returns the caller's default, here true.
        assertTrue(preferences.getBoolean("auto_sync", true));
        // Both puts share one editor, so a single apply writes them together.
        preferences.edit().putBoolean("auto_sync", false).putString("account", "me").apply();
        // Listener calls may be posted to the main looper; idling delivers them before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(preferences.contains("auto_sync"));
        assertFalse(preferences.getBoolean("auto_sync", true));
        assertEquals("me", preferences.getString("account", null));
        // contains() rather than equality, because neither the order nor the count of
        // notifications is checked.
        assertTrue(changed.contains("auto_sync"));
        assertTrue(changed.contains("account"));

        preferences.edit().remove("account").apply();
        // Read right after apply, without idling: the removal is already visible and the supplied
        // default "none" comes back.
        assertEquals("none", preferences.getString("account", "none"));
    }

    @Test
    public void listenerMayUnregisterItselfWhileBeingTold() {
        final Preferences preferences =
                AlbumPreferences.getPreferences(RuntimeEnvironment.getApplication());
        final List<String> changed = new ArrayList<>();
        preferences.registerOnChangeListener(new Preferences.OnChangeListener() {
            @Override
            public void onChanged(Preferences prefs, String key) {
                changed.add(key);
                // The listener list is changed while it is being walked; the dispatch has to
                // tolerate that.
                preferences.unregisterOnChangeListener(this);
            }
        });

        preferences.edit().putBoolean("auto_sync", false).apply();
        shadowOf(Looper.getMainLooper()).idle();

        // A one-element list prints as "[auto_sync]", so a second call would fail this check.
        assertEquals("[auto_sync]", changed.toString());
    }
}
