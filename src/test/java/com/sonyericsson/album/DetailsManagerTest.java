/*
 * Checks that a photo's details show its EXIF exposure time as written. A blank JPEG is written to
 * the app's cache directory and its exposure tag is set to 0.8 through ExifInterface. A
 * DetailsManager is then given the file as a local image item. Each detail's text is joined with
 * newlines, and the result is searched for the expected line.
 */
package com.sonyericsson.album;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.util.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The details of a photo show the exposure time from its EXIF. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStorageManager.class)
public class DetailsManagerTest {

    @Test
    public void exposureOfEightTenthsOfASecondIsShownAsItIs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "dusk.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The expected line repeats this exact string, so any reformatting of the stored value,
        // for example into a fraction, fails the test.
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.8");
        exif.saveAttributes();

        DetailsManager details = new DetailsManager(app);
        details.setItem(AlbumItem.newLocalInstance(file.getAbsolutePath(), "image/jpeg", 0, 32, 24,
                0, MediaType.IMAGE));
        StringBuilder shown = new StringBuilder();
        for (ItemDetail detail : details.getDetails()) {
            shown.append(detail.getDetail(app)).append('\n');
        }
        // The manager is destroyed before asserting, so a failed assertion does not skip its
        // release.
        details.destroy();
        // The joined text is the failure message, so a failure prints every detail that was shown.
        assertTrue(shown.toString(), shown.toString().contains("Exposure time: 0.8 s\n"));
    }
}
