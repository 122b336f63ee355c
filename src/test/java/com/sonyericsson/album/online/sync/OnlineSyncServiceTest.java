/*
 * Drives OnlineSyncService with a SYNCHRONIZE intent that names the photo service plugin by its
 * authority and plugin URI, then reads what it stored in the online albums, media and plugins
 * tables. Before each test the server is started signed in and the phone's plugins are installed;
 * after it the same server instance is stopped. The tests cover a full sync of one album holding a
 * photo and a video, a start made while master automatic sync is off, and stored albums that
 * survive a refused answer but go once the plugin is uninstalled. The shadow named in @Config
 * stands in for the package manager during every test here.
 */
package com.sonyericsson.album.online.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.sonyericsson.album.online.playmemories.LocalPhotoService;
import com.sonyericsson.album.online.playmemories.login.TokenStore;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;
import com.sonyericsson.album.online.socialengine.SocialEngineUriBuilder;
import com.sonyericsson.album.online.socialengine.provider.Albums;
import com.sonyericsson.album.online.socialengine.provider.Media;
import com.sonyericsson.album.online.socialengine.provider.Plugins;
import com.sonyericsson.album.start.PhonePlugins;
import com.sonyericsson.socialengine.SocialEngineJobsTest;
import com.velnenor.socialengine.plugins.playmemories.PhotoServicePluginProvider;

import localserver.photoservice.PhotoServiceServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Online albums sync: OnlineSyncService reads a plugin's albums, photos and videos through the
 * app's social engine (SocialEngineProvider, which finds the plugins through the package manager)
 * and fills the online albums database (OnlineProvider). The plugin is the photo service's, another
 * app (its stand-in installed as the phone has it), reading the account's albums from the
 * service's server (its local replacement, signed in with a token the test hands over).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialEngineJobsTest.ShadowProviderQueryingPackageManager.class)
public class OnlineSyncServiceTest {

    /**
     * Plugin authority. It serves as the sync_plugins_id extra, as the source of the plugin URI,
     * and in the expected content URLs and plugins row.
     */
    private static final String PLUGIN = PhotoServicePluginProvider.AUTHORITY;

    private Application mApp;

    private PhotoServiceServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The returned server is kept so tests can add items and albums to it, and tearDown hands
        // it back to LocalPhotoService.stop.
        mServer = LocalPhotoService.startSignedIn(mApp);
        PhonePlugins.install(mApp);
    }

    @After
    public void tearDown() {
        LocalPhotoService.stop(mApp, mServer);
    }

    /**
     * Runs one sync on the test thread by calling onHandleIntent directly rather than through
     * onStartCommand, so all rows are written by the time sync() returns. Every call sets
     * force_online_sync to true.
     */
    private void sync() {
        Intent intent = new Intent("com.sonyericsson.album.online.sync.SYNCHRONIZE");
        intent.putExtra("sync_plugins_uri", SocialEngineUriBuilder.getPluginUri(PLUGIN));
        intent.putExtra("sync_plugins_id", PLUGIN);
        intent.putExtra("force_online_sync", true);
        Robolectric.buildService(OnlineSyncService.class, intent).create().get()
                .onHandleIntent(intent);
    }

    /**
     * Returns one string per row, with the requested columns joined by " | " in projection order.
     * For example, columns online_id and title give "<id> | Trip". No sort order is passed, so
     * rows come in the order the query returns them. A null column value is appended as the text
     * "null".
     */
    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        try (Cursor cursor = mApp.getContentResolver().query(uri, columns, null, null, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : " | ").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Columns are qualified through withTableName, and their order fixes the "id | title | type |
     * owner" layout the assertions expect.
     */
    private List<String> albums() {
        return rows(Albums.URI, Albums.withTableName("online_id"), Albums.withTableName("title"),
                Albums.withTableName("type"), Albums.withTableName("owner_name"));
    }

    @Test
    public void syncStoresTheAlbumsPhotosAndVideosThePluginReadsFromTheServer() {
        String photo = mServer.addItem(LocalPhotoService.USER_ID, "beach.jpg", "image/jpeg",
                new byte[] {1, 2, 3});
        String video = mServer.addItem(LocalPhotoService.USER_ID, "walk.mp4", "video/mp4",
                new byte[] {4, 5});
        String trip = mServer.addAlbum(LocalPhotoService.USER_ID, "Trip", photo, video);

        sync();

        // List.toString wraps the single row in brackets, so this matches only when exactly one
        // album row exists with these four values.
        assertEquals("[" + trip + " | Trip | 1 | Owner One]", albums().toString());
        // A photo is read through the social engine's content path, a video from its source.
        assertEquals("[" + photo + " | beach.jpg | image/jpeg | "
                + new SocialEngineUriBuilder(PLUGIN).getAllPhotosForAlbum(trip) + "/" + photo
                + "/content, " + video + " | walk.mp4 | video/mp4 | "
                + RequestUriBuilder.buildItemsSourceUri(mApp, video) + "]",
                rows(Media.URI, Media.withTableName("online_id"), Media.withTableName("title"),
                        Media.withTableName("mime_type"), Media.withTableName("content_url"))
                        .toString());
        // The plugins table must hold exactly one row, whose online_id is the plugin's authority.
        assertEquals("[" + PLUGIN + "]", rows(Plugins.URI, "online_id").toString());
    }

    @Test
    public void syncLeftOutWithAutomaticSyncOffIsNotShownAsRunning() {
        // Master automatic sync is switched off before the service starts, and onStartCommand runs
        // before onHandleIntent, as it would for a real start.
        ContentResolver.setMasterSyncAutomatically(false);
        Intent intent = new Intent("com.sonyericsson.album.online.sync.SYNCHRONIZE");
        intent.putExtra("sync_plugins_uri", SocialEngineUriBuilder.getPluginUri(PLUGIN));
        intent.putExtra("sync_plugins_id", PLUGIN);
        OnlineSyncService service = Robolectric.buildService(OnlineSyncService.class, intent)
                .create().get();
        service.onStartCommand(intent, 0, 1);
        service.onHandleIntent(intent);
        // Idling the main looper runs anything the service posted there before SyncStatus is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SyncStatus.INSTANCE.isSyncing(PLUGIN));
    }

    @Test
    public void albumsStayWhenThePluginGivesNoAnswerAndGoWithThePlugin() throws Exception {
        mServer.addAlbum(LocalPhotoService.USER_ID, "Trip");
        // The first sync, made while signed in, stores the one album.
        sync();
        assertEquals(1, albums().size());

        // Signed out, the plugin refuses to answer: the albums stored before are kept.
        TokenStore.INSTANCE.clearToken(mApp);
        sync();
        assertEquals(1, albums().size());

        // Once the plugins are uninstalled, the next sync drops both the stored album and the
        // plugin's row.
        PhonePlugins.uninstall(mApp);
        sync();
        assertEquals(0, albums().size());
        assertEquals(0, rows(Plugins.URI, "online_id").size());
    }
}
