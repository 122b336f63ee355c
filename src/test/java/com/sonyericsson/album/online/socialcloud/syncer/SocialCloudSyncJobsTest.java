package com.sonyericsson.album.online.socialcloud.syncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.debug.DebugOptionsStore;
import com.sonyericsson.album.online.socialcloud.facebook.FacebookLoginActivity;
import com.sonyericsson.album.online.socialcloud.provider.Albums;
import com.sonyericsson.album.online.socialcloud.provider.Photos;
import com.sonyericsson.album.online.socialcloud.provider.Services;

import com.sun.net.httpserver.HttpServer;

import localserver.LoopbackHttp;
import localserver.socialcloud.SocialCloudSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The social-cloud sync against the sync server (its local replacement, which the debug setting
 * points at): the services it offers fill the provider's services, an unchanged list is not fetched
 * again, and a service's content sync with the account's token (handed over by the test; signing in
 * stays a stand-in) stores its albums and their photos.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialCloudSyncJobsTest {

    private Application mApp;

    private SocialCloudSyncServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = SocialCloudSyncServer.start();
        DebugOptionsStore.SocialCloud.setServerBaseUrl(mApp, mServer.getAddress());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Runs the service with the intent the helper started, on its worker, until it stops. */
    private void runStartedSync() throws InterruptedException {
        Intent intent = shadowOf(mApp).getNextStartedService();
        SocialCloudSyncService service = Robolectric.buildService(SocialCloudSyncService.class, intent)
                .create().startCommand(0, 1).get();
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<String>();
        try (Cursor c = mApp.getContentResolver().query(uri, new String[] {column}, null, null, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void servicesAndAServicesAlbumsWithTheirPhotosComeFromTheServer() throws Exception {
        mServer.addService("Facebook", "Facebook");
        mServer.addService("Picasa", "Picasa");
        assertTrue(SocialCloudSyncHelper.launchServicesSync(mApp, true));
        runStartedSync();
        assertEquals(List.of("Facebook", "Picasa"), column(Services.CONTENT_URI, "authority"));

        // The unchanged list is answered "not modified" and the services stay.
        SocialCloudSyncHelper.launchServicesSync(mApp, true);
        runStartedSync();
        assertEquals(List.of("Facebook", "Picasa"), column(Services.CONTENT_URI, "authority"));
        assertEquals(2, mServer.getRequests().stream()
                .filter(r -> r.startsWith("GET /v1/api/services")).count());

        String token = mServer.addAccount("Facebook");
        String trip = mServer.addAlbum(token, "Trip");
        mServer.addPhoto(token, trip, "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
        mServer.addPhoto(token, trip, "dune.jpg", "image/jpeg", new byte[] {4, 5});
        mServer.addAlbum(token, "Empty");
        SocialCloudSyncHelper.launchContentSync(mApp, "Facebook", token, true);
        runStartedSync();
        assertEquals(List.of("Empty", "Trip"), column(Albums.CONTENT_URI, Albums.Columns.TITLE));
        assertEquals(List.of("beach.jpg", "dune.jpg"), column(Photos.CONTENT_URI, Photos.Columns.TITLE));
    }

    /** A services answer without "data", or whose holder has no "services", ends the sync as a failure. */
    @Test
    public void servicesAnswerWithoutDataOrServicesStoresNoServices() throws Exception {
        for (String answer : new String[] {"{\"etag\":\"e\"}", "{\"data\":[{}],\"etag\":\"e\"}"}) {
            HttpServer bare = LoopbackHttp.start(exchange -> {
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            });
            try {
                DebugOptionsStore.SocialCloud.setServerBaseUrl(mApp, LoopbackHttp.address(bare));
                SocialCloudSyncHelper.launchServicesSync(mApp, true);
                runStartedSync();
                assertEquals(answer, List.of(), column(Services.CONTENT_URI, "authority"));
            } finally {
                bare.stop(0);
            }
        }
    }

    /** A token the server refuses (401) makes the sync ask for a new one: the service's login. */
    @Test
    public void refusedTokenStartsTheServicesLoginWithThePermissionsItsAlbumsNeed() throws Exception {
        mServer.addService("Facebook", "Facebook", "user_photos");
        SocialCloudSyncHelper.launchServicesSync(mApp, true);
        runStartedSync();
        SocialCloudSyncHelper.launchContentSync(mApp, "Facebook", "stale", true);
        runStartedSync();
        Intent login = shadowOf(mApp).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(List.of("user_photos"), login.getStringArrayListExtra("facebook_perm_key"));
    }
}
