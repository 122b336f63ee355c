package com.sonyericsson.album.fastview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The fast-view service: the camera binds it and asks it to decode a just-taken photo before the
 * viewer opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FastViewJobsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void boundServiceDecodesThePhotoItIsGiven() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File photo = mFolder.newFile("shot.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.fromFile(photo);

        FastViewService service = Robolectric.buildService(FastViewService.class).create().get();
        IFastViewService fastView = IFastViewService.Stub.asInterface(
                service.onBind(new Intent(context, FastViewService.class)));
        long start = System.currentTimeMillis();
        fastView.prepare(uri);
        // A decode that fails leaves the caller waiting for the whole three-second time-out.
        assertTrue(System.currentTimeMillis() - start < 3000);

        Bitmap decoded = new FastViewManagerImpl().getBitmap(context, uri);
        assertNotNull(decoded);
        assertTrue(decoded.getWidth() > 0 && decoded.getHeight() > 0);
    }
}
