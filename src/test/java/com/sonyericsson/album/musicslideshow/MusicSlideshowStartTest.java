/*
 * Checks the intent MusicSlideshowUtil starts for the slideshow app. Each test builds MediaStore
 * image URIs, calls startSlideshow with or without a start image, and reads the next started
 * activity from the application's shadow to inspect its action, extras and flags.
 */
package com.sonyericsson.album.musicslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Starting the music slideshow hands the images to the slideshow app by intent.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicSlideshowStartTest {

    /**
     * Action and extra keys the started intent is checked against.
     */
    private static final String ACTION = "com.velnenor.musicslideshow.intent.action.MUSIC_SLIDESHOW";
    private static final String EXTRA_IMAGES = "com.velnenor.musicslideshow.intent.extra.IMAGES";
    private static final String EXTRA_START = "com.velnenor.musicslideshow.intent.extra.SLIDESHOW_START_POSITION";

    @Test
    public void slideshowStartsFromTheChosenImageWithReadAccess() {
        Application app = ApplicationProvider.getApplicationContext();
        // Image ids 1 to 3; the second URI, id 2, is the chosen start, so the start extra must
        // hold exactly it.
        ArrayList<Uri> uris = images(3);

        MusicSlideshowUtil.startSlideshow(app, uris, uris.get(1));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ACTION, intent.getAction());
        assertEquals(uris, intent.getParcelableArrayListExtra(EXTRA_IMAGES));
        assertEquals(uris.get(1), intent.getParcelableExtra(EXTRA_START));
        // The read grant lets the receiving app open the content URIs, and NEW_TASK is required
        // because the activity is started from the application context rather than an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void longListsAreCutToTheFirstFiveHundred() {
        Application app = ApplicationProvider.getApplicationContext();
        // 501 is one over the cap: the sent list keeps indexes 0 to 499, so index 499 holds id 500
        // and id 501 is dropped.
        ArrayList<Uri> uris = images(501);

        MusicSlideshowUtil.startSlideshow(app, uris);

        Intent intent = shadowOf(app).getNextStartedActivity();
        ArrayList<Uri> sent = intent.getParcelableArrayListExtra(EXTRA_IMAGES);
        assertEquals(500, sent.size());
        assertEquals(uris.get(499), sent.get(499));
        // The overload without a start image puts no start position extra.
        assertNull(intent.getParcelableExtra(EXTRA_START));
    }

    /**
     * Ids start at 1, so index i holds the URI with id i + 1.
     */
    private static ArrayList<Uri> images(int count) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i));
        }
        return uris;
    }
}
