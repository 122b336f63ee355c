/*
 * Exercises the checks MainActivity makes before it builds its screen, by launching it with
 * Robolectric under different storage states and permission grants. Removed storage stops at the
 * "alert_dialog" fragment before any permission is asked for. Mounted storage without permission
 * leads to a request for both storage permissions with request code 1. Granting them while the
 * activity is paused and then resuming builds the toolbar, drawer and content. Denying them shows
 * a rationale dialog whose negative button finishes the activity. In each test a missing toolbar
 * is how the test tells that the screen was not built.
 */
package com.sonyericsson.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.sonyericsson.album.start.PhoneStorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The launcher's startup checks: MainActivity runs the storage and permission checks before it
 * builds the main screen (the full start is AppStartTest), and goes on once the user grants them.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    /**
     * Loaded by name in setUp, so the tests do not reference the activity class directly.
     */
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
        // Permissions are granted here so the storage state is the only check that can fail; the
        // null last request below then shows that the storage check comes first and ends startup.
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
        // Nothing is granted in this test, so both storage permissions are missing when the
        // activity checks them.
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

    /**
     * Of the four tests, only this one installs the PhoneStorageManager shadow, since it is the
     * only one that goes on to build the main screen.
     */
    @Test
    @Config(shadows = PhoneStorageManager.class)
    public void grantedStoragePermissionLetsTheStartGoOnToTheMainScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<? extends AppCompatActivity> controller =
                Robolectric.buildActivity(mLauncherClass, mLaunch).setup();
        AppCompatActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request =
                Shadows.shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);

        // The user allows both in the system's permission dialog, which then closes.
        controller.pause();
        // The grant is recorded before the result callback, as on a phone, where the permission is
        // already held when the result arrives, so later checks by the activity find it.
        grantStorage();
        // One PERMISSION_GRANTED per requested permission, so the array matches the request's
        // length and order.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                granted);
        controller.resume();
        // Idling the main looper runs any work posted from the result callback or resume before
        // the screen is checked.
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(((ViewGroup) activity.findViewById(R.id.content)).getChildCount() > 0);
    }

    @Test
    public void deniedStoragePermissionExplainsItselfAndCancelClosesTheApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone's platform knows its storage permissions (Robolectric lists only the app's).
        for (String permission : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            // Each permission is registered as the platform package's own before the activity is
            // built, so it is already known the first time the activity looks it up.
            PermissionInfo info = new PermissionInfo();
            info.name = permission;
            info.packageName = "android";
            Shadows.shadowOf(mApp.getPackageManager()).addPermissionInfo(info);
        }
        AppCompatActivity activity = Robolectric.buildActivity(mLauncherClass, mLaunch).setup()
                .get();
        ShadowActivity.PermissionsRequest request =
                Shadows.shadowOf(activity).getLastRequestedPermission();

        // An all-denied result of the same length and order as the request, as the system returns
        // after a refusal.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                denied);
        // Fragment transactions commit later on the main looper, so the looper is idled before the
        // rationale dialog is looked up.
        ShadowLooper.idleMainLooper();
        DialogFragment rationale = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("post_rationale_dialog");
        assertNotNull(rationale);

        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        // Finishing with no toolbar shows that the negative button closes the app rather than
        // going on to build the screen.
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.toolbar));
    }

    /**
     * Grants both external storage permissions to the application, so permission checks made
     * through the app see them held.
     */
    private void grantStorage() {
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
