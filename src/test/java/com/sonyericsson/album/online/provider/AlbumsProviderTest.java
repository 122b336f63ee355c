/*
 * Exercises the online albums content provider through the application's content resolver. Helper
 * methods insert a plugin row, album rows that point at it and media rows that point at an album,
 * filling every column, and the tests then count rows through the table URIs. The first test
 * checks storing, lookup by appended row id and a delete running from a plugin down through its
 * albums to their media. The second checks the synching URI, which answers only a projection
 * naming its column and rejects unknown paths.
 */
package com.sonyericsson.album.online.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The online albums store (AlbumsProvider) through the provider the manifest declares: the sync
 * writes plugins, their albums and the albums' media into it and the album screens query them.
 * The provider needs nothing of the album's application class, so a plain application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumsProviderTest {

    /**
     * Set again before every test, so each test resolves through its own application's providers.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The online id doubles as the plugin's name; the returned row id is what insertAlbum takes as
     * REF_PLUGIN.
     */
    private long insertPlugin(String onlineId) {
        ContentValues values = new ContentValues();
        values.put(Plugins.Columns.ONLINE_ID, onlineId);
        values.put(Plugins.Columns.NAME, onlineId);
        values.put(Plugins.Columns.SUPPORTS_COMMENTS, 1);
        values.put(Plugins.Columns.SUPPORTS_LIKES, 0);
        values.put(Plugins.Columns.SUPPORTS_DELETE, 0);
        values.put(Plugins.Columns.SUPPORTS_ADD_TO_ALBUM, 0);
        values.put(Plugins.Columns.SUPPORTS_SUBSCRIBERS, 0);
        values.put(Plugins.Columns.SYNC_TIME, 1L);
        values.put(Plugins.Columns.SUPPORTS_ACCOUNT_DETAILS, 0);
        // The row id is parsed from the last path segment of the URI that insert returns.
        return ContentUris.parseId(mResolver.insert(Plugins.URI_PLUGINS_SUPPRESS_NOTIFY, values));
    }

    /**
     * The online id is derived from the title, e.g. "Holiday" gives "Holiday-id", so albums with
     * different titles never share an online id.
     */
    private long insertAlbum(long pluginId, String title) {
        ContentValues values = new ContentValues();
        values.put(Albums.Columns.REF_PLUGIN, pluginId);
        values.put(Albums.Columns.ONLINE_ID, title + "-id");
        values.put(Albums.Columns.TITLE, title);
        values.put(Albums.Columns.DATE_UPDATED, 100L);
        values.put(Albums.Columns.TYPE, 1);
        values.put(Albums.Columns.SYNC_TIME, 1L);
        return ContentUris.parseId(mResolver.insert(Albums.URI, values));
    }

    /**
     * Returns nothing but asserts the insert produced a URI, so a rejected row fails here rather
     * than later as a wrong count.
     */
    private void insertMedia(long albumId, String title) {
        ContentValues values = new ContentValues();
        values.put(Media.Columns.REF_ALBUM, albumId);
        values.put(Media.Columns.ONLINE_ID, title + "-id");
        values.put(Media.Columns.TITLE, title);
        values.put(Media.Columns.IMAGE_URL, "http://localhost/" + title + ".jpg");
        values.put(Media.Columns.THUMB_URL, "http://localhost/" + title + "_t.jpg");
        values.put(Media.Columns.VIDEOS_CONTENT_URL, "");
        values.put(Media.Columns.WIDTH, 640);
        values.put(Media.Columns.HEIGHT, 480);
        values.put(Media.Columns.MIME_TYPE, "image/jpeg");
        values.put(Media.Columns.DATE_CREATED, 10L);
        values.put(Media.Columns.DATE_UPDATED, 20L);
        values.put(Media.Columns.ROTATION, 0);
        values.put(Media.Columns.OWNER_NAME, "me");
        values.put(Media.Columns.OWNER_THUMB, "");
        values.put(Media.Columns.SYNC_TIME, 1L);
        assertNotNull(mResolver.insert(Media.URI_MEDIA_SUPPRESS_NOTIFY, values));
    }

    /**
     * A query with null projection, selection and sort reads every column of every row; finally
     * closes the cursor even when getCount throws.
     */
    private int count(Uri uri) {
        Cursor cursor = mResolver.query(uri, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void storesAndAnswersPluginsAlbumsAndMedia() {
        // One plugin with two albums, but only "Holiday" gets media, so the expected counts below
        // are 1, 2 and 2.
        long flickr = insertPlugin("flickr");
        long holiday = insertAlbum(flickr, "Holiday");
        insertAlbum(flickr, "Work");
        insertMedia(holiday, "beach");
        insertMedia(holiday, "sunset");

        assertEquals(1, count(Plugins.URI));
        assertEquals(2, count(Albums.URI));
        assertEquals(2, count(Media.URI));
        // Appending the row id narrows the query to exactly that album.
        Cursor album = mResolver.query(ContentUris.withAppendedId(Albums.URI, holiday), null,
                null, null, null);
        try {
            assertEquals(1, album.getCount());
            album.moveToFirst();
            assertEquals("Holiday", album.getString(album.getColumnIndexOrThrow(
                    Albums.Columns.TITLE)));
        } finally {
            album.close();
        }

        // Removing the plugin removes its albums and, through them, their media.
        assertEquals(1, mResolver.delete(ContentUris.withAppendedId(Plugins.URI, flickr), null,
                null));
        // "Work" has no media, so zero albums shows the delete also reached albums without
        // children.
        assertEquals(0, count(Albums.URI));
        assertEquals(0, count(Media.URI));
    }

    @Test
    public void synchingFlagIsAnsweredOnlyForItsOwnColumn() {
        ContentValues values = new ContentValues();
        // The value is stored under the synching URI's single column name.
        values.put("is_synching", 1);
        // One row is reported changed for a non-empty update.
        assertEquals(1, mResolver.update(IsSynching.URI, values, null, null));
        Cursor cursor = mResolver.query(IsSynching.URI, new String[] {"is_synching"}, null, null,
                null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        // A null projection, asking for all columns, gets no cursor at all.
        assertNull(mResolver.query(IsSynching.URI, null, null, null, null));
        // Empty values change nothing and report zero rows.
        assertEquals(0, mResolver.update(IsSynching.URI, new ContentValues(), null, null));
        // The expected exception skips fail, which runs only if the query returns normally.
        try {
            mResolver.query(Uri.parse("content://" + AlbumsProvider.AUTHORITY + "/unknown"), null,
                    null, null, null);
            fail("unknown table accepted");
        } catch (IllegalStateException expected) {
            // the provider answers only its tables
        }
    }
}
