package com.sonyericsson.album.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.sonyericsson.album.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The debug settings as another app reads them: the debug screen stores the fast view colour
 * setting under its preference key, and the debug setting provider answers it by key.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingProviderTest {

    private static Cursor query(Context context, String key) {
        Uri uri = Uri.parse("content://" + AlbumDebugSettingContract.AUTHORITY + "/" + key);
        return context.getContentResolver().query(uri, null, null, null, null);
    }

    @Test
    public void storedSettingIsAnsweredAndUnsetSettingGivesNoRow() {
        Context context = RuntimeEnvironment.getApplication();
        // The string resource and the contract constant must be the same key, so the screen and
        // the provider work on one preference.
        String key = context.getString(R.string.debug_prefs_fastview_change_color);
        assertEquals(AlbumDebugSettingContract.KEY_FASTVIEW_CHANGE_COLOR, key);

        Cursor unset = query(context, key);
        assertNotNull(unset);
        // An unset key gives a non-null cursor with zero rows, not null.
        assertEquals(0, unset.getCount());
        unset.close();

        // commit() writes synchronously, so the very next query already sees the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, true)
                .commit();
        Cursor cursor = query(context, key);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The stored true reads back as 1 from the column named by the key.
        assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(key)));
        cursor.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownStoredKeyIsRejected() {
        Context context = RuntimeEnvironment.getApplication();
        // Stored first, so the rejection comes from the key itself and not from a missing value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("other", true)
                .commit();
        query(context, "other");
    }
}
