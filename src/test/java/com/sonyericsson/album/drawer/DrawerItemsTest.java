/*
 * Loads the drawer's generators directly and checks the entries they produce. The load helper
 * asserts that a generator's load succeeds and maps its items to their DrawerType, so order and
 * membership can be compared as a list. The first test covers the local section changing with the
 * drawer-visibility preferences. The second checks that a DrawerItemHandler reports one reload
 * after the network permission is switched off in the app's permission settings. The third checks
 * that the extension footer keeps only the package whose signature equals the album's own.
 */
package com.sonyericsson.album.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.settings.AppPermission;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.start.PhoneStorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's local section: which entries it lists, in which order, and how the drawer
 * settings switch entries off; and which extensions its footer lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerItemsTest {

    private static List<DrawerType> load(Generatable generator) {
        // A failed load stops the test here, instead of letting it compare an empty list.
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
        // Only keys the generator observes should cause a reload; an unrelated key must not be
        // observed.
        assertTrue(local.isPrefsKeyObserved(videosKey));
        assertFalse(local.isPrefsKeyObserved("some_other_setting"));
        // commit writes synchronously, so the next load already sees both entries switched off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(videosKey, false)
                .putBoolean(app.getString(R.string.drawer_item_folders_is_enabled), false)
                .commit();

        List<DrawerType> reduced = load(local);
        assertFalse(reduced.contains(DrawerType.VIDEOS));
        assertFalse(reduced.contains(DrawerType.FOLDERS));
        assertEquals(DrawerType.ALL_CONTENT, reduced.get(0));
        // Exactly the two switched-off entries are gone and nothing else moved; for example, 7
        // entries would become 5.
        assertEquals(types.size() - 2, reduced.size());
    }

    @Test
    @Config(shadows = PhoneStorageManager.class)
    public void drawerReloadsWhenTheNetworkPermissionIsRevoked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> reloads = new ArrayList<String>();
        // Each onContentChange is logged, so the test can count reloads.
        DrawerItemHandler drawer = new DrawerItemHandler(app, new DrawerObserver() {
            @Override
            public void onContentChange() {
                reloads.add("reload");
            }
        });
        // The local section's Places entry follows the network permission, revoked in the
        // permission settings' list (the network entry comes first).
        AppPermission[] permissions = AppPermissionSettings.getAppPermissions(app);
        // Index 0 is taken as the network entry; switching it off and saving the whole array
        // through setAppPermissions is the change the drawer must react to.
        permissions[0].setEnabled(false);
        AppPermissionSettings.setAppPermissions(app, permissions);
        // The reload arrives after background work, so the loop sleeps 20 ms and runs the main
        // looper up to 250 times, about 5 seconds, stopping at the first reload.
        for (int i = 0; i < 250 && reloads.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The handler is closed before the assertions, so it is released even when one of them
        // fails.
        drawer.close();
        // Exactly one reload: a single permission change must not be reported twice.
        assertEquals(1, reloads.size());
        assertFalse(AppPermissionSettings.isAuthorized(app, Permission.WIFI_MOBILE_DATA));
    }

    @Test
    public void extensionNamedInTheVendorsNamespaceShowsOnlyWhenSignedLikeTheAlbum() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The phone carries the media dashboard, which the drawer's extensions plug into.
        packages.addSystemSharedLibraryName("com.velnenor.media.dashboard");
        // The cache is cleared so the newly added shared library is seen, and cleared again after
        // load so this setup does not carry into other tests.
        DependencyManager.clearCache();
        // The album's own package is given the signature "3003020100". The two extensions differ
        // from it and from each other only in the last digit, so the signature comparison alone
        // decides which one shows.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3003020100")};
        installExtension(app, "com.velnenor.tiles.own", "3003020100");
        installExtension(app, "com.velnenor.tiles.other", "3003020101");

        Generatable extensions = ExtensionGenerator.create(app);
        assertTrue(extensions.load());
        DependencyManager.clearCache();
        // Only one of the two installed extensions reaches the footer.
        assertEquals(1, extensions.getFooterItems().length);
        assertEquals("com.velnenor.tiles.own",
                extensions.getFooterItems()[0].getComponent().getPackageName());
    }

    /** Installs an app whose tile activity asks for, and was granted, the tiles permission. */
    private static void installExtension(Application app, String packageName, String signature) {
        // The tile activity is named after its package, and the intent filter added below is
        // registered on this same component.
        ComponentName tile = new ComponentName(packageName, packageName + ".TileActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = 10123;
        info.signatures = new Signature[] {new Signature(signature)};
        info.requestedPermissions = new String[] {"com.velnenor.media.permission.TILES_ACCESS"};
        // The permission and its granted flag sit at the same index of the two arrays, which is
        // how PackageInfo pairs them.
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = tile.getClassName();
        activity.applicationInfo = info.applicationInfo;
        // The meta-data points at the album's own drawable and string ids; the package's resources
        // are mapped to the album's below, so the extension's icon and title can be looked up.
        activity.metaData = new Bundle();
        activity.metaData.putInt("com.velnenor.media.dashboard.BACKGROUND_ICON",
                R.drawable.drawer_folders);
        activity.metaData.putInt("com.velnenor.media.dashboard.TITLE",
                R.string.drawer_item_title_folders);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        packages.addIntentFilterForActivity(tile,
                new IntentFilter("com.velnenor.media.dashboard.ACTION_VIEW_ALBUM_TILE"));
        // Without this mapping, the package manager would hold no resources under this package
        // name in which to find those ids.
        ShadowPackageManager.resources.put(packageName, app.getResources());
    }
}
