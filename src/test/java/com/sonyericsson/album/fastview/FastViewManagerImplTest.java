/*
 * Writes a 64x48 blue JPEG into a temporary folder and reads it twice through
 * FastViewManagerImpl.getBitmap with the same context. The first read uses the application as
 * built and expects the photo at its own size. The second comes after marking the application
 * debuggable and turning the debug preference on, and expects a single red pixel.
 */
package com.sonyericsson.album.fastview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sonyericsson.album.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Fast view as the camera reads a photo it just took: the photo decoded; on a debug build with the debug
 * screen's "Change color of FastView" on, a 1x1 red bitmap instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FastViewManagerImplTest {

    /**
     * Gives each run a fresh folder that JUnit deletes afterwards, so the JPEG never outlives the
     * test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void getBitmapDecodesThePhotoAndTheDebugColourMakesItOneRedPixel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = mFolder.newFile("shot.jpg");
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.fromFile(photo);

        Bitmap bitmap = new FastViewManagerImpl().getBitmap(context, uri);
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());

        // The flag is set on the live ApplicationInfo and the preference is written with commit,
        // which writes synchronously, so the next getBitmap call already sees both.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.debug_prefs_fastview_change_color), true).commit();
        Bitmap coloured = new FastViewManagerImpl().getBitmap(context, uri);
        assertEquals(1, coloured.getWidth());
        assertEquals(1, coloured.getHeight());
        assertEquals(Color.RED, coloured.getPixel(0, 0));
    }
}
