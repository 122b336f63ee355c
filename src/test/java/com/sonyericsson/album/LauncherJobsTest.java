package com.sonyericsson.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The launcher chain: the manifest's application class is created, the launcher intent resolves
 * to MainActivity, and its startup runs the storage and permission checks before it builds the
 * main screen (content view, toolbar, drawer) and then its 3D grid. The grid's scene view needs
 * the scene engine's native library (sceniccore); on a host without it the start stops there,
 * after the screen parts are built.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    private static final String LAUNCHER = "com.sonyericsson.album.MainActivity";

    private Application mApp;
    private Intent mLaunch;
    private Class<? extends AppCompatActivity> mLauncherClass;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Looked up by name, as the phone does from the manifest.
        mLauncherClass = (Class<? extends AppCompatActivity>) Class.forName(LAUNCHER);
        mLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
    }

    @Test
    public void launcherBuildsMainScreen() throws Exception {
        assertEquals("com.sonyericsson.album.AlbumApplication", mApp.getClass().getName());
        ResolveInfo info = mApp.getPackageManager().resolveActivity(mLaunch, 0);
        assertEquals(LAUNCHER, info.activityInfo.name);
        grantStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        ActivityController<? extends AppCompatActivity> controller =
                Robolectric.buildActivity(mLauncherClass, mLaunch);
        Throwable stop = null;
        try {
            controller.setup();
        } catch (Throwable t) {
            stop = t;
        }
        if (stop != null) {
            // Without the scene engine's native library the start ends at the grid's scene view.
            StringWriter trace = new StringWriter();
            stop.printStackTrace(new PrintWriter(trace));
            String text = trace.toString();
            assertTrue(text, text.contains("UnsatisfiedLinkError"));
            assertTrue(text, text.contains("sceniccore"));
            assertTrue(text, text.contains("MainActivity.setupScenic"));
            assertTrue(text, text.contains("MainActivity.handleFirstStartupPostOnResume"));
        }

        AppCompatActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.findViewById(R.id.content));
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void withoutMountedStorageStartupStopsAtTheNoStorageDialog() {
        grantStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        AppCompatActivity activity = Robolectric.buildActivity(mLauncherClass, mLaunch).setup()
                .get();

        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("alert_dialog");
        assertNotNull(dialog);
        assertNull(activity.findViewById(R.id.toolbar));
        assertNull(Shadows.shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingStoragePermissionIsRequestedBeforeTheScreenIsBuilt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        AppCompatActivity activity = Robolectric.buildActivity(mLauncherClass, mLaunch).setup()
                .get();

        ShadowActivity.PermissionsRequest request =
                Shadows.shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(activity.findViewById(R.id.toolbar));
    }

    private void grantStorage() {
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
