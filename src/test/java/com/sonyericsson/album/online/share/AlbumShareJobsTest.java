/*
 * Drives the two album-sharing screens under Robolectric. A test provider registered under the
 * contacts authority plays the phone's contacts; addContact writes rows into it, and the URIs it
 * returns are handed to the screens as if the e-mail picker had returned them. The first test
 * starts a signed-in local photo-service server and syncs its album into the collection provider.
 * It then adds, saves, re-syncs, lists and removes a recipient, checking the server's recipient
 * list and the collection row's count along the way. The second test fills the online albums store
 * through addSharedAlbum and a subscriber row, then expects saving to fail with a toast. waitFor
 * polls with sleeps and main-looper idles until the screens' asynchronous work shows.
 */
package com.sonyericsson.album.online.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.LocalPhotoService;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesSyncJobsTest;
import com.sonyericsson.album.online.provider.Albums;
import com.sonyericsson.album.online.provider.Plugins;
import com.sonyericsson.album.online.provider.Subscribers;

import localserver.photoservice.PhotoServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sharing an album: the recipients screen of a collection on the service's server (its local
 * replacement, signed in with a token the test hands over) adds a contact picked from the phone's
 * contacts, the server's album holds it, the screen lists it after a sync and removes it again;
 * the sharing-with screen of a social-engine album lists its subscribers, but its change goes to
 * the service's social-engine plugin, which is another app and not installed here.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumShareJobsTest {

    /**
     * The same address is the contact's e-mail, the entry expected on the server's recipient list
     * and the text expected in the listed row.
     */
    private static final String EMAIL = "anna@example.invalid";

    /**
     * Only the first test starts a server; tearDown stops it only when it is non-null, so the
     * second test skips that.
     */
    private PhotoServiceServer mServer;

    /**
     * The phone's contacts (the data table of com.android.contacts) the picker's e-mail URIs point
     * into: rows of id, display name, e-mail and photo.
     */
    public static class PhoneContacts extends ContentProvider {

        /**
         * An in-memory database, so its contacts last only as long as this provider instance.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory SQLite database with no file behind it.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name TEXT,"
                    + " data1 TEXT, photo_thumb_uri TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // The URI is ignored, so a row URI such as one ending in /data/1 narrows the result
            // only if the caller's selection does too.
            return mDb.query("data", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, mDb.insert("data", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Update and delete change nothing; the tests only insert and read contacts.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // Grants the application READ_CONTACTS, so code that checks this permission finds it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS);
        // Registers the fake under the contacts authority, so the resolver routes every
        // com.android.contacts URI to it.
        Robolectric.buildContentProvider(PhoneContacts.class).create("com.android.contacts");
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            LocalPhotoService.stop(RuntimeEnvironment.getApplication(), mServer);
        }
    }

    /**
     * Stores an online album of the photo-service plugin as the online sync does: the plugin's
     * row (sharing supported) and the album's row; returns the album's row id.
     */
    public static long addSharedAlbum(String pluginAuthority, String onlineId, String title) {
        // The plugin's online id is the given authority, and only SUPPORTS_SUBSCRIBERS is 1. The
        // returned album row id is what subscriber rows reference.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues plugin = new ContentValues();
        plugin.put(Plugins.Columns.ONLINE_ID, pluginAuthority);
        plugin.put(Plugins.Columns.NAME, "Online");
        plugin.put(Plugins.Columns.SUPPORTS_COMMENTS, 0);
        plugin.put(Plugins.Columns.SUPPORTS_LIKES, 0);
        plugin.put(Plugins.Columns.SUPPORTS_DELETE, 0);
        plugin.put(Plugins.Columns.SUPPORTS_ADD_TO_ALBUM, 0);
        plugin.put(Plugins.Columns.SUPPORTS_SUBSCRIBERS, 1);
        plugin.put(Plugins.Columns.SYNC_TIME, 1L);
        plugin.put(Plugins.Columns.SUPPORTS_ACCOUNT_DETAILS, 0);
        // The plugin goes in through the suppress-notify URI, the album through the plain albums
        // URI.
        long pluginId = ContentUris.parseId(resolver.insert(Plugins.URI_PLUGINS_SUPPRESS_NOTIFY, plugin));
        ContentValues album = new ContentValues();
        album.put(Albums.Columns.REF_PLUGIN, pluginId);
        album.put(Albums.Columns.ONLINE_ID, onlineId);
        album.put(Albums.Columns.TITLE, title);
        album.put(Albums.Columns.DATE_UPDATED, 100L);
        album.put(Albums.Columns.TYPE, 1);
        album.put(Albums.Columns.SYNC_TIME, 1L);
        return ContentUris.parseId(resolver.insert(Albums.URI, album));
    }

    /** A contact with an e-mail address; returns the picker's URI of its e-mail row. */
    public static Uri addContact(String name, String email) {
        // Only name and e-mail are set; photo_thumb_uri stays null.
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", email);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(
                Uri.parse("content://com.android.contacts/data"), values);
    }

    /** Runs background tasks and the main looper until the condition holds. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition)
            throws Exception {
        // Up to 250 rounds of a 20 ms sleep followed by a main-looper idle, about five seconds.
        // The condition is checked before each round, so one that already holds returns without
        // sleeping.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after the last round fails the test here.
        assertTrue(condition.call());
    }

    /**
     * Measures and lays out the list at a fixed 480 by 800 pixels, so it creates child views that
     * getChildAt can return.
     */
    private static ListView layOut(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Extras carry the current recipient count, the collection's online id and its local row id.
     */
    private static Intent recipientsScreen(int recipients, String onlineId, long collectionId) {
        return new Intent(RuntimeEnvironment.getApplication(), RecipientsActivity.class)
                .putExtra("nbr_of_recipients", recipients)
                .putExtra("online_collection_id", onlineId)
                .putExtra("collection_id", collectionId);
    }

    /**
     * Returns {row id, total_recipient_count} of the collection with this online id, asserting
     * that a row exists.
     */
    private static long[] collectionRow(String onlineId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Collections.CONTENT_URI, new String[] {"_id", "total_recipient_count"},
                "collection_online_id = ?", new String[] {onlineId}, null);
        try {
            assertTrue(c.moveToFirst());
            return new long[] {c.getLong(0), c.getLong(1)};
        } finally {
            c.close();
        }
    }

    @Test
    public void recipientsScreenSharesACollectionOnTheServerListsAndRemovesTheRecipient()
            throws Exception {
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        // The server starts signed in, so the sync and the share requests are accepted.
        mServer = LocalPhotoService.startSignedIn(RuntimeEnvironment.getApplication());
        String onlineId = mServer.addAlbum(LocalPhotoService.USER_ID, "Trip");
        // The sync copies the server's new album into the collection provider, so collectionRow
        // can find it.
        PlayMemoriesSyncJobsTest.runSync(true);
        long collectionId = collectionRow(onlineId)[0];
        Uri contact = addContact("Anna Friend", EMAIL);

        // No recipients yet: the screen opens the e-mail picker at once.
        final RecipientsActivity screen = Robolectric.buildActivity(RecipientsActivity.class,
                recipientsScreen(0, onlineId, collectionId)).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        // With zero recipients the screen has already asked for the picker by the time setup
        // returns.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals("vnd.android.cursor.dir/email_v2", pick.getType());
        // The picked contact comes back as a list of e-mail row URIs under "email_uris".
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                "email_uris", new ArrayList<Uri>(Arrays.asList(contact))));
        final ListView list = (ListView) screen.findViewById(R.id.recipients_list);
        // The row appears only once the picked URI has been resolved, so the test polls.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Anna Friend", ((TextView) row.findViewById(R.id.recipient_name)).getText());

        screen.findViewById(R.id.done_button).performClick();
        waitFor(() -> screen.isFinishing());
        // Done finishes with RESULT_OK, a recipient count of 1 and the added contact's name.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(1, shadow.getResultIntent().getIntExtra("nbr_of_recipients", -1));
        assertEquals("Anna Friend", shadow.getResultIntent().getStringExtra("recipient"));
        // The share reached the server: its album lists exactly this address.
        assertEquals(Arrays.asList(EMAIL), mServer.getAlbumRecipients(onlineId));

        // The next sync reads the collection's recipients from the server; the screen lists them.
        PlayMemoriesSyncJobsTest.runSync(true);
        // The second column, total_recipient_count, is 1 after the re-sync.
        assertEquals(1, collectionRow(onlineId)[1]);
        // The sync read the recipients' first page, index 0 with a limit of 100.
        assertTrue(mServer.getRequests().contains(
                "GET /api/3.0/albums/" + onlineId + "/recipients?index=0&limit=100"));
        final RecipientsActivity again = Robolectric.buildActivity(RecipientsActivity.class,
                recipientsScreen(1, onlineId, collectionId)).setup().get();
        final ListView listed = layOut(again, R.id.recipients_list);
        waitFor(() -> listed.getAdapter().getCount() == 1);
        // Laid out again after the adapter filled, so the loaded row exists as child 0.
        layOut(again, R.id.recipients_list);
        View listedRow = listed.getChildAt(0);
        assertEquals(EMAIL, ((TextView) listedRow.findViewById(R.id.recipient_email)).getText());

        // Removing it and saving takes it off the server's album.
        listedRow.findViewById(R.id.delete_image).performClick();
        // Removal empties the adapter at once, without waiting.
        assertEquals(0, listed.getAdapter().getCount());
        again.findViewById(R.id.done_button).performClick();
        waitFor(() -> again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // Saving reports zero recipients, the server's list is empty and the local count follows
        // to 0.
        assertEquals(0, shadowOf(again).getResultIntent().getIntExtra("nbr_of_recipients", -1));
        assertEquals(new ArrayList<String>(), mServer.getAlbumRecipients(onlineId));
        assertEquals(0, collectionRow(onlineId)[1]);
    }

    @Test
    public void sharingWithScreenListsSubscribersButTheMissingPluginRefusesTheChange()
            throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // No provider answers this authority, so the later save cannot reach the plugin.
        long albumId = addSharedAlbum("com.velnenor.socialengine.plugins.playmemories", "shared-1", "Party");
        ContentValues subscriber = new ContentValues();
        // One existing subscriber of the album, which the screen should list on its own.
        subscriber.put(Subscribers.Columns.REF_ALBUM, albumId);
        subscriber.put(Subscribers.Columns.ONLINE_ID, "ben@example.invalid");
        subscriber.put(Subscribers.Columns.NAME, "Ben");
        subscriber.put(Subscribers.Columns.SYNC_TIME, 1L);
        resolver.insert(Subscribers.URI, subscriber);
        Uri contact = addContact("Anna Friend", EMAIL);

        // The extras mark the album as shared and carry its online id and local row id.
        final SharingWithActivity screen = Robolectric.buildActivity(SharingWithActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SharingWithActivity.class)
                        .putExtra(SharingWithFragment.EXTRA_IS_ALBUM_SHARED, true)
                        .putExtra(SharingWithFragment.EXTRA_ALBUM_ONLINE_ID, "shared-1")
                        .putExtra(SharingWithFragment.EXTRA_ALBUM_ID, albumId)).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.sharing_with_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ben", ((TextView) row.findViewById(R.id.sharing_with_name)).getText());

        // A picked contact is added to the list; saving inserts it into the plugin's provider.
        ShadowActivity shadow = shadowOf(screen);
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadow.clickMenuItem(R.id.option_share_to));
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                "email_uris", new ArrayList<Uri>(Arrays.asList(contact))));
        // Two rows: the stored subscriber plus the picked contact.
        waitFor(() -> list.getAdapter().getCount() == 2);
        screen.findViewById(R.id.done_button).performClick();
        waitFor(() -> screen.isFinishing());

        // No provider answers the plugin's authority, so nothing is shared and the screen says so.
        assertEquals(RuntimeEnvironment.getApplication().getString(
                R.string.album_toast_playmemories_share_failed_txt), ShadowToast.getTextOfLatestToast());
        // The failed save leaves the screen without RESULT_OK.
        assertFalse(shadow.getResultCode() == Activity.RESULT_OK);
        Cursor c = resolver.query(Subscribers.URI, new String[] {Subscribers.Columns.ONLINE_ID},
                Subscribers.Columns.REF_ALBUM + " = ?", new String[] {String.valueOf(albumId)}, null);
        try {
            // The local subscribers table still holds only the original row, so nothing was
            // written locally either.
            assertEquals(1, c.getCount());
        } finally {
            c.close();
        }
        // No provider on the phone, this app's included, answers the plugin's authority.
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(
                "com.velnenor.socialengine.plugins.playmemories", 0));
    }
}
