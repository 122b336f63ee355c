/*
 * Writes small JPEGs, stamps EXIF tags into them with ExifInterface and runs
 * PhotoExifParser.readPhotoParametersAsync on each path. The parse helper waits for the Result
 * listener to record a callback, sleeping briefly and draining the main looper each round, and the
 * listener itself asserts that it runs on the main looper. The tests cover a photo with all four
 * tags, one with only a flash tag, and a path with no file, which must produce onExifFailed with
 * the same file name and user data.
 */
package com.sonyericsson.album.fullscreen.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The fullscreen viewer reads the shown photo's EXIF (orientation, ISO, flash, camera model) off
 * the UI thread, for the image quality settings, and gets the result back on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoExifParserTest {

    /** Keeps the single callback the parser makes. */
    private static final class Result implements PhotoExifParser.Listener {
        String mFileName;
        Object mUserData;
        PhotoParameters mParameters;
        boolean mFailed;
        /**
         * Set by both callbacks, so parse stops waiting whichever one arrives.
         */
        boolean mCalled;

        @Override
        public void onExifParsed(String fileName, Object userData, PhotoParameters exifData) {
            mFileName = fileName;
            mUserData = userData;
            mParameters = exifData;
            mCalled = true;
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
        }

        @Override
        public void onExifFailed(String fileName, Object userData) {
            mFileName = fileName;
            mUserData = userData;
            mFailed = true;
            mCalled = true;
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
        }
    }

    private static File writeJpeg(String name) throws IOException {
        Application app = ApplicationProvider.getApplicationContext();
        // Each test passes its own name, so the files of different tests do not clash.
        File photo = new File(app.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Asserted so that a failed encode shows up here rather than later as a confusing
            // parse failure.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return photo;
    }

    private static Result parse(String path, Object userData) throws InterruptedException {
        Result result = new Result();
        new PhotoExifParser().readPhotoParametersAsync(path, userData, result);
        // A 5 s wall-clock bound: a parser that never calls back fails with "no callback" instead
        // of hanging the test.
        long end = System.currentTimeMillis() + 5000;
        while (!result.mCalled && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Runs whatever the parser has posted to the main looper; without this the callback
            // would stay queued and mCalled would never become true.
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no callback", result.mCalled);
        return result;
    }

    @Test
    public void photoExifIsReadAndReportedOnTheMainLooper() throws Exception {
        File photo = writeJpeg("exif.jpg");
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "400");
        // 0x19: flash fired in auto mode.
        exif.setAttribute(ExifInterface.TAG_FLASH, "25");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Test Camera");
        // Writes the tags back into the JPEG file before the parser opens it.
        exif.saveAttributes();

        Object userData = new Object();
        Result result = parse(photo.getAbsolutePath(), userData);

        assertFalse(result.mFailed);
        assertEquals(photo.getAbsolutePath(), result.mFileName);
        // Identity check: the very object passed in must come back.
        assertTrue(result.mUserData == userData);
        PhotoParameters parameters = result.mParameters;
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, parameters.getOrientation());
        assertTrue(parameters.hasISOSpeedRatingsValue());
        assertEquals(400, parameters.getISOSpeedRatings());
        assertTrue(parameters.hasFlashValue());
        assertTrue(parameters.getFlash());
        assertTrue(parameters.hasModelValue());
        assertEquals("Test Camera", parameters.getModel());
    }

    @Test
    public void missingTagsStayUnsetAndAnUnreadableFileFails() throws Exception {
        File photo = writeJpeg("plain.jpg");
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // 0x10: flash present but did not fire (bit 0 clear).
        exif.setAttribute(ExifInterface.TAG_FLASH, "16");
        exif.saveAttributes();

        Result result = parse(photo.getAbsolutePath(), null);
        assertFalse(result.mFailed);
        PhotoParameters parameters = result.mParameters;
        assertNotNull(parameters);
        // Without an orientation tag, the parser reports 0.
        assertEquals(0, parameters.getOrientation());
        assertFalse(parameters.hasISOSpeedRatingsValue());
        // hasFlashValue tracks whether the tag exists and getFlash whether the flash fired, so a
        // flash that is present but did not fire gives true, then false.
        assertTrue(parameters.hasFlashValue());
        assertFalse(parameters.getFlash());
        assertFalse(parameters.hasModelValue());
        assertNull(parameters.getModel());

        // A path in the same directory with no file behind it, so reading must fail.
        String missing = new File(photo.getParentFile(), "gone.jpg").getAbsolutePath();
        Result failed = parse(missing, "tag");
        assertTrue(failed.mFailed);
        assertEquals(missing, failed.mFileName);
        assertEquals("tag", failed.mUserData);
    }
}
