/*
 * Checks that a luminance-histogram request for a file path, taken from a RequestObjectPool and
 * run by its provider, is answered to its requester exactly once, with the id it was given. A
 * small gray JPEG is written to a temporary folder so the provider has a real image to decode. The
 * requester records a result as the id and a failure as the negated id, so one list shows both
 * which callback fired and for which request.
 */
package com.prirevik.tile.imageinfo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The image info job for files: a request queued by ImageInfoProvider is run by the file provider,
 * as the info thread runs it, and answered to its requester.
 */
@RunWith(RobolectricTestRunner.class)
public class FileInfoProviderTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void luminanceHistogramOfPathIsAnsweredWithTheRequestId() throws Exception {
        File jpeg = mTemp.newFile("photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        FileOutputStream out = new FileOutputStream(jpeg);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        final List<Long> answered = new ArrayList<Long>();
        IImageInfoRequester requester = new IImageInfoRequester() {
            @Override public void onLuminanceHistogramResult(long id, int[] histogram) { answered.add(id); }
            @Override public void onLuminanceHistogramFailed(long id) { answered.add(-id); }
            @Override public void onImageSizeResult(long id, int width, int height) { }
            @Override public void onImageSizeFailed(long id) { }
            @Override public void onBrightnessIndexResult(long id, int index) { }
            @Override public void onBrightnessIndexFailed(long id) { }
        };
        FileInfoProvider provider = new FileInfoProvider();

        RequestObject request = new RequestObjectPool().obtainRequest(
                InfoProvider.RequestType.LUMINANCE_HISTOGRAM, 42L, jpeg.getPath(), provider, requester);
        // The request is run through its own mProvider field, so obtainRequest must have kept the
        // provider it was given. The assertion right after the call relies on the answer arriving
        // before execute returns.
        request.mProvider.execute(request);

        List<Long> expected = new ArrayList<Long>();
        expected.add(42L);
        // Comparing the whole list catches a failure (-42), a second answer, or no answer at all.
        assertEquals(expected, answered);
    }
}
