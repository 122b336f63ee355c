package com.sonyericsson.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The launcher's startup checks: MainActivity runs the storage and permission checks before it
 * builds the main screen (the full start is AppStartTest).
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
