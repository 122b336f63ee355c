/*
 * Drives the dashboard content provider through the application's content resolver. The tests
 * insert cards, query all of them or one by item URI, and check MIME types. They also check that
 * updates and deletes stay scoped to an item URI, that bad URIs are rejected, and how the database
 * upgrades. insertCard fills the columns each test relies on, with enabled and visible set to 1.
 * The last test writes a database file by hand at a chosen old version and opens it through
 * DashboardDbHelper so the helper's upgrade path runs.
 */
package com.sonyericsson.album.dashboard.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard cards through the provider the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
// The album application class is not in the build yet; the manifest's components are still
// installed. Drop this once AlbumApplication compiles.
public class DashboardProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Inserts an enabled, visible card and returns the item URI the provider reports for it.
     */
    private Uri insertCard(int type, String title, int position) {
        ContentValues values = new ContentValues();
        values.put(Dashboard.Columns.TYPE, type);
        values.put(Dashboard.Columns.TITLE, title);
        values.put(Dashboard.Columns.POSITION, position);
        values.put(Dashboard.Columns.ENABLED, 1);
        values.put(Dashboard.Columns.VISIBLE, 1);
        return mResolver.insert(Dashboard.CONTENT_URI, values);
    }

    @Test
    public void answersQueriesForAllCardsAndForOne() {
        // The query below orders by position and expects Camera before Faces, so the LOCAL
        // position must sort lower than FACES.
        Uri faces = insertCard(Dashboard.Types.FACES, "Faces", Dashboard.Position.FACES);
        Uri local = insertCard(Dashboard.Types.LOCAL, "Camera", Dashboard.Position.LOCAL);
        assertNotNull(faces);

        // Selects enabled cards only; both inserted cards are enabled, so both come back.
        Cursor all = mResolver.query(Dashboard.CONTENT_URI, null,
                Dashboard.Columns.ENABLED + " = ?", new String[] {Dashboard.ENABLED},
                Dashboard.Columns.POSITION);
        try {
            assertEquals(2, all.getCount());
            all.moveToFirst();
            assertEquals("Camera", all.getString(all.getColumnIndex(Dashboard.Columns.TITLE)));
            all.moveToNext();
            assertEquals("Faces", all.getString(all.getColumnIndex(Dashboard.Columns.TITLE)));
        } finally {
            all.close();
        }

        // An item URI narrows the query to its row, whose id equals the one parsed from the URI.
        Cursor one = mResolver.query(local, null, null, null, null);
        try {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            assertEquals(ContentUris.parseId(local),
                    one.getLong(one.getColumnIndex(Dashboard.Columns._ID)));
        } finally {
            one.close();
        }
        // The collection URI gives a directory type and the item URI an item type.
        assertTrue(mResolver.getType(Dashboard.CONTENT_URI).startsWith(
                ContentResolver.CURSOR_DIR_BASE_TYPE));
        assertTrue(mResolver.getType(local).startsWith(ContentResolver.CURSOR_ITEM_BASE_TYPE));
    }

    @Test
    public void itemUriKeepsTheCallersSelectionBoundToItsRow() {
        Uri first = insertCard(Dashboard.Types.SOCIAL, "First", 1);
        insertCard(Dashboard.Types.SOCIAL, "Second", 2);

        // The OR would match every row if it were not wrapped together with the item id.
        ContentValues hidden = new ContentValues();
        hidden.put(Dashboard.Columns.VISIBLE, 0);
        assertEquals(1, mResolver.update(first, hidden, Dashboard.Columns.TYPE + " = ? OR 1",
                new String[] {String.valueOf(Dashboard.Types.SOCIAL)}));
        // Delete is scoped the same way: "nothing" matches no title, yet only the first row goes,
        // by its id.
        assertEquals(1, mResolver.delete(first, Dashboard.Columns.TITLE + " = ? OR 1",
                new String[] {"nothing"}));

        Cursor rest = mResolver.query(Dashboard.CONTENT_URI, null, null, null, null);
        try {
            assertEquals(1, rest.getCount());
            rest.moveToFirst();
            assertEquals("Second", rest.getString(rest.getColumnIndex(Dashboard.Columns.TITLE)));
            // The second card still has VISIBLE 1, so the update above touched only the first
            // card.
            assertEquals(1, rest.getInt(rest.getColumnIndex(Dashboard.Columns.VISIBLE)));
        } finally {
            rest.close();
        }
        // A selection matching nothing changes nothing.
        assertEquals(0, mResolver.delete(Dashboard.CONTENT_URI, Dashboard.Columns.TYPE + " = ?",
                new String[] {String.valueOf(Dashboard.Types.DLNA)}));
    }

    @Test
    public void rejectsInsertsIntoAnItemAndUnknownUris() {
        // Inserting into an item URI, and querying a path the provider does not know, must both
        // throw IllegalArgumentException.
        Uri item = insertCard(Dashboard.Types.LOCAL, "Camera", 1);
        try {
            mResolver.insert(item, new ContentValues());
            fail("insert into an item uri");
        } catch (IllegalArgumentException expected) {
            // expected
        }
        try {
            mResolver.query(Uri.parse("content://" + Dashboard.AUTHORITY + "/other"), null,
                    null, null, null);
            fail("query of an unknown table");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void upgradeFromVersionFiveMovesPluginUrisAndOlderVersionsStartEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        // Creates dashboard.db by hand at version 5 with one plugin row, so the helper's next open
        // finds an old version.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("dashboard.db"), null);
        old.execSQL(Dashboard.SQL_CREATE_TABLE);
        ContentValues row = new ContentValues();
        row.put(Dashboard.Columns.TITLE, "Plugin");
        row.put(Dashboard.Columns.ICON_URI, "content://com.sonyericsson.socialengine/plugins/7/icon");
        row.put(Dashboard.Columns.FILE_URI, "content://media/external/images/media/3");
        old.insert(Dashboard.TABLE_DASHBOARD, null, row);
        old.setVersion(5);
        old.close();

        // Opening through the helper runs the upgrade from 5: the icon URI's authority gains the
        // ".album" suffix while the media file URI is left as it was.
        SQLiteDatabase db = new DashboardDbHelper(context).getReadableDatabase();
        Cursor c = db.query(Dashboard.TABLE_DASHBOARD, null, null, null, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("content://com.sonyericsson.socialengine.album/plugins/7/icon",
                    c.getString(c.getColumnIndex(Dashboard.Columns.ICON_URI)));
            assertEquals("content://media/external/images/media/3",
                    c.getString(c.getColumnIndex(Dashboard.Columns.FILE_URI)));
        } finally {
            c.close();
            db.close();
        }

        // Setting the version to 4 makes the next helper open start from an empty table, which the
        // query below expects.
        SQLiteDatabase older = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("dashboard.db"), null);
        older.setVersion(4);
        older.close();
        SQLiteDatabase rebuilt = new DashboardDbHelper(context).getReadableDatabase();
        Cursor empty = rebuilt.query(Dashboard.TABLE_DASHBOARD, null, null, null, null, null, null);
        try {
            assertFalse(empty.moveToFirst());
        } finally {
            empty.close();
            rebuilt.close();
        }
    }
}
