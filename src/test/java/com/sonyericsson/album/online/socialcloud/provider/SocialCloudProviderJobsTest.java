/*
 * Checks the social-cloud provider through the app's ContentResolver: one service row, one album
 * and two photos tied to it by service_id, and an album_photos row that links one photo to the
 * album. The photos_in_album/<albumId> path must then return only the linked photo, with its
 * service's name joined in. Deleting that one service row must empty the albums, photos and
 * album_photos tables. Both helpers build each table's URI by appending a path to the provider's
 * root URI.
 */
package com.sonyericsson.album.online.socialcloud.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The social-cloud provider: the sync stores each online service with its albums and photos, and
 * the album screens read an album's photos through it.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialCloudProviderJobsTest {

    /**
     * Root URI; every table or query path used here is appended to it.
     */
    private static final Uri BASE = SocialCloudProvider.CONTENT_URI;

    /**
     * Inserts into the table named by the appended path and returns the id that
     * ContentUris.parseId reads from the last segment of the returned row URI. A null URI fails
     * the test with the table name as the message, so no later step runs with an id from a failed
     * insert.
     */
    private static long insert(ContentResolver resolver, String table, ContentValues values) {
        Uri row = resolver.insert(BASE.buildUpon().appendPath(table).build(), values);
        assertNotNull(table, row);
        return ContentUris.parseId(row);
    }

    /**
     * Counts every row under the path, with no projection or selection. appendEncodedPath keeps
     * any slashes in the path as segment separators. try-with-resources closes the cursor.
     */
    private static int count(ContentResolver resolver, String path) {
        try (Cursor c = resolver.query(BASE.buildUpon().appendEncodedPath(path).build(), null,
                null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void albumPhotosAreServedWithTheirServiceAndGoWithIt() {
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        ContentValues service = new ContentValues();
        service.put("authority", "com.example.photos");
        service.put("service_name", "Photos");
        service.put("badge_data", "badge");
        long serviceId = insert(resolver, "services", service);

        ContentValues album = new ContentValues();
        album.put("service_id", serviceId);
        album.put("album_title", "Trip");
        album.put("external_id", "a1");
        long albumId = insert(resolver, "albums", album);

        // Two photos share the one service, but only photoIds[0] gets a link row below, so the
        // album query can show that it filters on the link and not on the service.
        long[] photoIds = new long[2];
        for (int i = 0; i < photoIds.length; i++) {
            ContentValues photo = new ContentValues();
            photo.put("service_id", serviceId);
            photo.put("photo_title", "p" + i);
            photo.put("image_url", "https://example.com/p" + i + ".jpg");
            photo.put("content_url", "https://example.com/p" + i + ".jpg");
            photo.put("thumb_data", "https://example.com/t" + i + ".jpg");
            photo.put("external_id", "p" + i);
            photoIds[i] = insert(resolver, "photos", photo);
        }
        // Only the first photo belongs to the album.
        ContentValues link = new ContentValues();
        link.put("album_id", albumId);
        link.put("photo_id", photoIds[0]);
        insert(resolver, "album_photos", link);

        // The projection takes photo_title and the service's service_name. getString(0) and
        // getString(1) follow this projection order.
        try (Cursor c = resolver.query(BASE.buildUpon().appendPath("photos_in_album")
                .appendPath(String.valueOf(albumId)).build(),
                new String[] {"photo_title", "service_name"}, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("p0", c.getString(0));
            assertEquals("Photos", c.getString(1));
        }

        // Removing the service takes its albums, photos and album links with it.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(
                BASE.buildUpon().appendPath("services").build(), serviceId), null, null));
        // delete reported one row, the service. These counts show the rows tied to it went as
        // well: before the delete there were 1 album, 2 photos and 1 link.
        assertEquals(0, count(resolver, "albums"));
        assertEquals(0, count(resolver, "photos"));
        assertEquals(0, count(resolver, "album_photos"));
    }
}
