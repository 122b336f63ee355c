package com.sonyericsson.album.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.start.PhoneStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's local section: which entries it lists, in which order, and how the drawer
 * settings switch entries off.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerItemsTest {

    private static List<DrawerType> load(Generatable generator) {
        assertTrue(generator.load());
        List<DrawerType> types = new ArrayList<DrawerType>();
        for (DrawerItem item : generator.getItems()) {
            types.add(item.getType());
        }
        return types;
    }

    @Test
    public void localSectionStartsWithAllContentAndFollowsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        Generatable local = LocalItemGenerator.create(app);

        List<DrawerType> types = load(local);
        assertEquals(DrawerType.ALL_CONTENT, types.get(0));
        assertTrue(types.contains(DrawerType.FOLDERS));
        assertTrue(types.contains(DrawerType.VIDEOS));
        assertTrue(types.indexOf(DrawerType.FOLDERS) < types.indexOf(DrawerType.VIDEOS));
        // No private item exists, so the hidden entry stays out even though it is switched on.
        assertFalse(types.contains(DrawerType.HIDDEN));

        String videosKey = app.getString(R.string.drawer_item_videos_is_enabled);
        assertTrue(local.isPrefsKeyObserved(videosKey));
        assertFalse(local.isPrefsKeyObserved("some_other_setting"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(videosKey, false)
                .putBoolean(app.getString(R.string.drawer_item_folders_is_enabled), false)
                .commit();

        List<DrawerType> reduced = load(local);
        assertFalse(reduced.contains(DrawerType.VIDEOS));
        assertFalse(reduced.contains(DrawerType.FOLDERS));
        assertEquals(DrawerType.ALL_CONTENT, reduced.get(0));
        assertEquals(types.size() - 2, reduced.size());
    }

    @Test
    @Config(shadows = PhoneStorageManager.class)
    public void drawerReloadsWhenTheNetworkPermissionIsRevoked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> reloads = new ArrayList<String>();
        DrawerItemHandler drawer = new DrawerItemHandler(app, new DrawerObserver() {
            @Override
            public void onContentChange() {
                reloads.add("reload");
            }
        });
        // The local section's Places entry follows the network permission.
        AppPermissionSettings.setAppPermission(app, Permission.WIFI_MOBILE_DATA, false);
        for (int i = 0; i < 250 && reloads.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        drawer.close();
        assertEquals(1, reloads.size());
    }
}
