/*
 * Tests FullscreenActivity under Robolectric when another app starts it with a VIEW intent, once
 * with no data and once with a file URI to a JPEG. setUp grants both storage permissions and
 * reports external storage as mounted before every test. Without data the activity must finish and
 * start MainActivity instead. With a photo the test polls the main looper until the activity has
 * added its scene view, then checks it is a FullscreenScenicView.
 */
package com.sonyericsson.album.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.sonyericsson.album.R;
import com.sonyericsson.album.viewer.ui.FullscreenScenicView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The fullscreen viewer started by another app (a file manager, the camera) with a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullscreenViewerJobTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Both permissions and the mounted state are set before any activity is built, so the
        // activity's start-up sees them from its first call.
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void viewIntentWithoutDataOpensTheMainAlbumInstead() {
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(mApp, FullscreenActivity.class);
        ActivityController<FullscreenActivity> controller =
                Robolectric.buildActivity(FullscreenActivity.class, view).setup();
        // Runs work the activity posted to the main looper during setup, so a start posted there
        // is already recorded when the assertions look.
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();

        assertTrue(activity.isFinishing());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        // The started component is compared by class name, since no MainActivity class is
        // referenced here.
        assertEquals("com.sonyericsson.album.MainActivity", next.getComponent().getClassName());
    }

    /**
     * The photo is looked up and its adapter loaded; the viewer then builds its 3D scene view.
     */
    @Test
    public void photoIsLoadedAndTheSceneViewBuilt() throws Exception {
        // The JPEG goes into the app's own files directory as a 32 by 24 green image, so this test
        // needs no media store row.
        File photo = new File(mApp.getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(photo), "image/jpeg")
                .setClass(mApp, FullscreenActivity.class);
        Activity activity = Robolectric.buildActivity(FullscreenActivity.class, view).setup().get();
        // Each round sleeps 20 ms so background loading can go on, then idles the main looper to
        // run what it posted; at most about 500 rounds fit in the 10 s limit.
        long end = System.currentTimeMillis() + 10000;
        while (activity.findViewById(R.id.currentscenicview) == null
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // The loop may also end by timeout, so both the activity's state and the view's type are
        // asserted here.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.currentscenicview) instanceof FullscreenScenicView);
    }
}
