/*
 * Walks through the program's start under Robolectric. It checks that the application class in use
 * is the manifest's, grants both external storage permissions, marks storage mounted, and resolves
 * the launcher intent to its activity. It then builds that activity through its full lifecycle and
 * checks that it is not finishing and has reached resumed. It also checks that the activity built
 * its toolbar, drawer and support action bar, and put a scene view first in its content area. The
 * PhoneStorageManager shadow is installed for the whole class.
 */
package com.sonyericsson.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import com.sonyericsson.album.start.PhoneStorageManager;

/**
 * The program's start, as the phone does it: the application class named in the manifest is
 * created, and the launcher intent opens the manifest's launcher activity, which reaches resumed
 * with its toolbar, drawer and the 3D grid's scene view in its content area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStorageManager.class)
public class AppStartTest {

    @Test
    public void launcherIntentOpensMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.sonyericsson.album.AlbumApplication", app.getClass().getName());
        // Both grants and the mounted state come before the activity is built, so the launcher's
        // startup checks pass and setup reaches the main screen instead of stopping at a storage
        // dialog or a permission request.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A phone has its storage mounted; Robolectric reports it unmounted by default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Setting the package limits matching to this app's activities; a null result means the
        // manifest has no launcher activity.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity in the manifest", info);
        assertEquals("com.sonyericsson.album.MainActivity", info.activityInfo.name);

        // The class is loaded from the resolved name, so the test follows whatever the manifest
        // declares; the cast is unchecked because Class.forName returns Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup runs create, start, post-create, resume and visible, so each view checked below
        // exists only if the activity built the screen during that sequence.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();

        assertFalse(activity.isFinishing());
        // The lifecycle state shows that resume completed, not only that the activity object
        // exists; the cast assumes the launcher is an AppCompatActivity.
        assertEquals(Lifecycle.State.RESUMED,
                ((AppCompatActivity) activity).getLifecycle().getCurrentState());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content);
        // Only the first child is checked, so the scene view must be the first view added to the
        // content container.
        assertTrue(content.getChildAt(0) instanceof AlbumScenicView);
        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
    }
}
