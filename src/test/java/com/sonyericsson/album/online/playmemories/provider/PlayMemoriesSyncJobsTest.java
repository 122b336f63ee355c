/*
 * Exercises the sync pipeline both end to end and one piece at a time: the sync service started
 * from an intent, the top-level composer, the album composer driven by a scripted response
 * creator, the item JSON reader and the collection persister. Tests that need a server start a
 * local photo service already signed in, add items to it, then drive a sync through runSync, which
 * takes the intent the launcher started, runs the service from it and polls until the service
 * stops itself. Each server test stops that server in a finally block so a failed assertion does
 * not leave it running.
 */
package com.sonyericsson.album.online.playmemories.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.online.common.Pager;
import com.sonyericsson.album.online.playmemories.LocalPhotoService;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.login.AccessTokenData;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesReauthService;
import com.sonyericsson.album.online.playmemories.login.TokenStore;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.PlayMemoriesComposer;
import com.sonyericsson.album.online.playmemories.provider.syncer.SyncAgentHelper;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.CollectionComposer;
import com.sonyericsson.album.online.playmemories.provider.syncer.composer.CollectionComposerCallback;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemsPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UserPersister;
import com.sonyericsson.album.online.playmemories.servercommunication.Response;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.ResponseProgressListener;
import com.sonyericsson.album.online.playmemories.servercommunication.reader.ItemReader;
import com.sonyericsson.album.online.sync.PlayMemoriesSyncService;
import com.sonyericsson.album.util.PlayMemoriesSyncServiceLauncher;

import localserver.photoservice.PhotoServiceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * Sync: the sync service runs a queued task on its worker and stops itself when the queue is
 * done. The clear-database task wipes the store only when signed out; while PlayMemories is
 * unavailable (as here: no availability answer without the server) the provider keeps answering
 * with the synced rows. A full sync fetches the account, its items and albums from the server
 * (its local replacement, signed in with a token the test hands over) into the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMemoriesSyncJobsTest {

    @Test
    public void clearTaskKeepsTheStoreWhilePlayMemoriesIsUnavailable() throws Exception {
        // Registers the provider so resolver calls on its URIs reach it.
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        User owner = new User().setOnlineId("user-1").setName("Owner");
        assertTrue(new UserPersister(resolver, owner).insert().isOk());
        // One visible item owned by the user just inserted, so the store is not empty before the
        // clear task runs.
        assertTrue(new ItemsPersister(resolver, Arrays.asList(new Item().setOnlineId("photo-1")
                .setMimeType("image/jpeg").setHashCode("hash-1")
                .setData("https://example.invalid/photo-1")
                .setThumbData("https://example.invalid/photo-1/small")
                .setScreenThumbData("https://example.invalid/photo-1/screen").setTitle("photo-1")
                .setDateTaken(1000L).setUserId(owner.getDbId()).setVisibility(1))).insert().isOk());
        assertEquals(1, count(resolver, Items.CONTENT_URI));
        // Precondition: the state must read UNAVAILABLE, the case in which the clear task leaves
        // the store alone.
        assertEquals(PlayMemoriesState.UNAVAILABLE,
                PlayMemoriesState.getState(RuntimeEnvironment.getApplication()));

        // The service is started with this intent; its action selects the clear-database task.
        Intent intent = new Intent("com.sonyericsson.album.online.sync.CLEAR_DATABASE");
        // create and then startCommand (flags 0, start id 1) run the service lifecycle by hand;
        // the task runs on a worker, so it may not be done when this returns.
        ServiceController<PlayMemoriesSyncService> controller =
                Robolectric.buildService(PlayMemoriesSyncService.class, intent).create().startCommand(0, 1);
        // Polls up to 100 times, 20 ms apart (about two seconds), for the service to stop itself,
        // which marks its queue as done.
        for (int i = 0; i < 100 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Still one row after the task finished, so the store was not wiped.
        assertEquals(1, count(resolver, Items.CONTENT_URI));
        assertEquals("photo-1", QueryFacade.getItemFromHash(resolver, "hash-1").getOnlineId());
    }

    @Test
    public void fullSyncBringsTheServersItemsIntoTheProvider() throws Exception {
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Starts the local server and signs in with a token that server issued.
        PhotoServiceServer server = LocalPhotoService.startSignedIn(RuntimeEnvironment.getApplication());
        try {
            // addItem returns the online id the server assigned; the stored row is compared
            // against it.
            String onlineId = server.addItem(LocalPhotoService.USER_ID, "web.jpg", "image/jpeg",
                    new byte[] {1, 2, 3, 4});
            // Forced sync; runSync returns only after the service has stopped, so the provider
            // already holds the results checked below.
            runSync(true);

            List<String> requests = server.getRequests();
            // The request log shows the account was fetched; passing the log as the message prints
            // every request if the check fails.
            assertTrue(requests.toString(), requests.contains("GET /api/3.0/user/me"));
            Cursor users = resolver.query(AccountUsers.CONTENT_URI, null, null, null, null);
            try {
                // Exactly one account user row, for the signed-in account.
                assertEquals(1, users.getCount());
            } finally {
                users.close();
            }
            Cursor items = resolver.query(Items.CONTENT_URI, new String[] {Items.Columns.ONLINE_ID, Items.Columns.TITLE, Items.Columns.DATA},
                    null, null, null);
            try {
                assertEquals(1, items.getCount());
                items.moveToFirst();
                assertEquals(onlineId, items.getString(0));
                assertEquals("web.jpg", items.getString(1));
                // The data column holds the server's source URL for the item, built from the
                // server address and the online id as <address>/api/3.0/items/<id>/source.
                assertEquals(server.getAddress() + "/api/3.0/items/" + onlineId + "/source", items.getString(2));
            } finally {
                items.close();
            }
        } finally {
            // Runs even when an assertion above fails, so the server is always shut down.
            LocalPhotoService.stop(RuntimeEnvironment.getApplication(), server);
        }
    }

    @Test
    public void aTokenTheServerRefusesStoresNothingAndStartsReauthorization() throws Exception {
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        PhotoServiceServer server = LocalPhotoService.startSignedIn(RuntimeEnvironment.getApplication());
        try {
            // The server does hold an item, so an empty store afterwards comes from the refused
            // token and not from an empty account.
            server.addItem(LocalPhotoService.USER_ID, "web.jpg", "image/jpeg", new byte[] {1, 2, 3});
            // A token the server never issued (or has expired there).
            TokenStore.INSTANCE.setToken(RuntimeEnvironment.getApplication(), new AccessTokenData(
                    "not-issued", "Bearer", System.currentTimeMillis() + 3600000L));
            runSync(true);

            // Nothing stored: neither the account nor the server's item.
            assertEquals(0, count(resolver, AccountUsers.CONTENT_URI));
            assertEquals(0, count(resolver, Items.CONTENT_URI));
            // runSync already took the sync intent, so this drains the services started after it
            // and checks whether any of them is the reauthorization service, whatever their order.
            boolean reauthorizing = false;
            for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                    started != null;
                    started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
                // |= keeps the flag true once a match is found, so later services cannot clear it.
                reauthorizing |= PlayMemoriesReauthService.class.getName().equals(
                        started.getComponent().getClassName());
            }
            assertTrue(reauthorizing);
        } finally {
            LocalPhotoService.stop(RuntimeEnvironment.getApplication(), server);
        }
    }

    @Test
    public void aSyncOnTheExecutorThatTheServerRefusesIsNotOk() throws Exception {
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        PhotoServiceServer server = LocalPhotoService.startSignedIn(RuntimeEnvironment.getApplication());
        try {
            // Same refused token as the previous test, but here the composer runs directly on this
            // thread and not through the service.
            TokenStore.INSTANCE.setToken(RuntimeEnvironment.getApplication(), new AccessTokenData(
                    "not-issued", "Bearer", System.currentTimeMillis() + 3600000L));
            // compose returns a result, which the refused token must make not ok.
            assertFalse(new PlayMemoriesComposer(RuntimeEnvironment.getApplication(),
                    SyncAgentHelper.newMyAccountUserAgent()).compose().isOk());
        } finally {
            LocalPhotoService.stop(RuntimeEnvironment.getApplication(), server);
        }
    }

    @Test
    public void anAlbumPageTheServerFailsKeepsTheStoredAlbumsNotYetFetched() throws Exception {
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Two albums stored before the compose, both of type 1, the same value passed to the
        // callback and the composer below.
        for (String id : new String[] {"album-1", "album-2"}) {
            ContentValues values = new ContentValues();
            values.put(Collections.Columns.ONLINE_ID, id);
            values.put(Collections.Columns.TYPE, 1);
            resolver.insert(Collections.CONTENT_URI, values);
        }
        // Pages of one album: the first lists album-1, the second answers 500.
        ResponseCreator creator = new ResponseCreator() {
            @Override
            public void useAuthentication(boolean useAuthentication) {
            }

            @Override
            public Response getResponse(String url) {
                // Only a URL containing index=0 gets 200; any other page, such as the second page
                // of size 1, gets 500.
                return new Response().setStatusCode(url.contains("index=0") ? 200 : 500)
                        .setReader(new InputStreamReader(new ByteArrayInputStream(new byte[0])));
            }

            @Override
            public Response getResponse(String url, ResponseProgressListener listener) {
                // Ignores the progress listener and answers as the one-argument form does.
                return getResponse(url);
            }
        };
        // Pager(0, 1) pages one album at a time; the reader lambda ignores the body and returns
        // album-1 for each page that succeeds.
        new CollectionComposer(RuntimeEnvironment.getApplication(), creator,
                new CollectionComposerCallback(resolver, 1), new Pager(0, 1), 1,
                reader -> Arrays.asList(new Collection().setOnlineId("album-1").setType(1)))
                .compose();

        // Both stored albums remain: album-2 was never fetched because its page failed, and it is
        // kept instead of removed.
        assertEquals(2, count(resolver, Collections.CONTENT_URI));
    }

    @Test
    public void anItemWithoutSoundPhotoIsReadAsAPlainFile() throws Exception {
        // Quoted timestamp reused for every date field in the JSON.
        String date = "\"2024-03-01T10:00:00.000\"";
        // One item with no sound-photo field; gps is an empty object and the title is a.jpg.
        String json = "{\"items\":[{\"item_id\":\"photo-1\",\"mime_type\":\"image/jpeg\","
                + "\"uploaded_date\":" + date + ",\"modified_date\":" + date
                + ",\"content_modified_date\":" + date + ",\"metadata\":{\"gps\":{},"
                + "\"title\":\"a.jpg\",\"orientation\":1,\"recorded_date\":" + date + "}}]}";
        // The reader parses the UTF-8 stream into items.
        List<Item> items = new ItemReader(RuntimeEnvironment.getApplication()).read(
                new InputStreamReader(new ByteArrayInputStream(json.getBytes("UTF-8")), "UTF-8"));

        assertEquals(1, items.size());
        assertEquals("photo-1", items.get(0).getOnlineId());
        // File type 0 is the value the reader gives an item that has no sound-photo data.
        assertEquals(Integer.valueOf(0), items.get(0).getFileType());
    }

    /** Sends the app's sync request and waits until the service has run it and stopped. */
    public static void runSync(boolean force) throws InterruptedException {
        // The launcher starts the sync service by intent; Robolectric only records the start, so
        // the next line takes that intent and runs the service from it.
        PlayMemoriesSyncServiceLauncher.synchronizePlayMemories(RuntimeEnvironment.getApplication(), force);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<PlayMemoriesSyncService> controller =
                Robolectric.buildService(PlayMemoriesSyncService.class, intent).create()
                        .startCommand(0, 1);
        // Up to 250 polls of 20 ms (about five seconds), longer than the clear test because a sync
        // makes server round trips.
        for (int i = 0; i < 250 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        // Fails the calling test if the service has not stopped by then.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aFriendsAlbumStoredBeforeItsOwnerIsLinkedWhenSyncedAgain() throws Exception {
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Album whose owner has no user row yet, so this first insert cannot link it to a user.
        Collection album = new Collection().setOnlineId("album-1").setOwnerOnlineId("friend-1");
        assertTrue(new CollectionPersister(resolver, album).insertOrUpdate().isOk());
        User friend = new User().setOnlineId("friend-1").setName("Friend");
        // The owner's user row arrives only after the album.
        assertTrue(new UserPersister(resolver, friend).insert().isOk());

        album = new Collection().setOnlineId("album-1").setOwnerOnlineId("friend-1");
        // Syncing the album again resolves the owner's online id to the friend's new database id.
        assertTrue(new CollectionPersister(resolver, album).insertOrUpdate().isOk());
        Cursor c = resolver.query(Collections.CONTENT_URI, new String[] {Collections.Columns.USER_ID},
                null, null, null);
        try {
            c.moveToFirst();
            // The single album row now carries the friend's database id.
            assertEquals(friend.getDbId().longValue(), c.getLong(0));
        } finally {
            c.close();
        }
    }

    /**
     * Counts every row under a URI and closes the cursor in finally.
     */
    private static int count(ContentResolver resolver, Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
