/*
 * Runs AnimatedPhotoEncodeTask on an album item while the test's media store holds no frames for
 * it. The test waits for the background work with get(), then idles the main looper so the posted
 * callbacks run. A recording listener logs each callback name in arrival order. The test expects
 * only prepare followed by completed, with an ERROR_NO_ITEM result and neither a started nor a
 * progress call.
 */
package com.sonyericsson.album.burst.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Turning a burst into an animated photo: the task gathers the burst's frames from its folder and
 * reports the outcome to its listener on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatedPhotoJobsTest {

    @Test
    public void burstWithoutFramesEndsWithNoItem() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Callback names in the order they arrive; the result array lets the anonymous listener
        // hand the final EncodeResult back to the test.
        final List<String> calls = new ArrayList<>();
        final EncodeResult[] result = new EncodeResult[1];
        AlbumItem burst = AlbumItem.newLocalInstance("/sdcard/DCIM/100ANDRO/DSC_0001_BURST/DSC_0001.JPG",
                "image/jpeg", 0, 640, 480, 0, MediaType.IMAGE);
        // Gives the item a bucket id; the empty test media store holds no frames under it.
        burst.setBucketId("42");

        AnimatedPhotoEncodeTask task = new AnimatedPhotoEncodeTask(context,
                new AnimatedPhotoEncodeTask.AnimatedPhotoEncodeListener() {
                    @Override
                    public void onPrepareEncode() {
                        calls.add("prepare");
                    }

                    @Override
                    public void onEncodeStarted(EncodeProgress progress) {
                        calls.add("started");
                    }

                    @Override
                    public void onEncodeProgress(EncodeProgress progress) {
                        calls.add("progress");
                    }

                    @Override
                    public void onEncodeCompleted(EncodeResult encodeResult) {
                        calls.add("completed");
                        result[0] = encodeResult;
                    }
                });
        task.execute(burst);
        // get() blocks until the background work ends, but callbacks posted to the main looper
        // only run at the idle that follows, so the assertions must come after both.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The media store holds no frame of the burst's folder: nothing is encoded.
        assertEquals(2, calls.size());
        assertEquals("prepare", calls.get(0));
        assertEquals("completed", calls.get(1));
        assertEquals(EncodeStatus.ERROR_NO_ITEM, result[0].getStatus());
    }
}
