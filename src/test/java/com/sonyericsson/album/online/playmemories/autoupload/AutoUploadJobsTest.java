/*
 * Drives auto upload end to end. The setting enables NewPictureReceiver, and the receiver starts
 * UploadService with a single-upload intent. The service, run synchronously through
 * buildIntentService, reconciles the provider's deleted-item records and sends pictures to a local
 * PhotoServiceServer. Tests that upload first call newPhotoSignedInOnWifi, which installs the
 * phone media store, creates a photo, puts the phone on Wi-Fi and starts the signed-in server;
 * tearDown stops that server only when one was started. The quick-hash shadow computes hashes in
 * Java, and its static initializer loads no native library.
 */
package com.sonyericsson.album.online.playmemories.autoupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.playmemories.LocalPhotoService;
import com.sonyericsson.album.online.playmemories.ShadowQuickHashGenerator;
import com.sonyericsson.album.online.playmemories.autoupload.receiver.NewPictureReceiver;
import com.sonyericsson.album.online.playmemories.autoupload.service.UploadService;
import com.sonyericsson.album.online.playmemories.autoupload.service.UploadServiceLauncher;
import com.sonyericsson.album.online.playmemories.common.AllSyncSetting;
import com.sonyericsson.album.online.playmemories.provider.DeletedItems;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UserPersister;
import com.sonyericsson.album.selection.SelectionActionsJobsTest;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhoneStorageManager;

import localserver.photoservice.PhotoServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Auto upload: the settings switch turns the new-picture receiver on, a new picture broadcast
 * starts the upload service for that picture, and the service builds its queue against what the
 * PlayMemories provider knows; the service sends the picture to the server (here its local
 * replacement, signed in with a token the test hands over).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowQuickHashGenerator.class, PhoneStorageManager.class})
public class AutoUploadJobsTest {

    private Application mApp;

    // Set only by newPhotoSignedInOnWifi. JUnit makes a fresh instance for each test, so it stays
    // null in tests that never sign in, and tearDown relies on that.
    private PhotoServiceServer mServer;

    @Before
    public void setUp() {
        // Registers the provider so the service and the persisters share it through the
        // application's resolver.
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void switchOnEnablesReceiverAndNewPictureStartsSingleUpload() {
        // From install a charger connection starts no upload run: the upload service enables
        // that receiver only when charging is what holds an upload back.
        Intent charger = new Intent(Intent.ACTION_POWER_CONNECTED)
                .setPackage(mApp.getPackageName());
        // Before the setting is touched, no receiver in the package answers a power-connected
        // broadcast.
        assertTrue(mApp.getPackageManager().queryBroadcastReceivers(charger, 0).isEmpty());
        ComponentName receiver = new ComponentName(mApp, NewPictureReceiver.class);
        AllSyncSetting.set(mApp, true);
        // Idles the main looper so any work the setting posted runs before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(AllSyncSetting.isTurnedOn(mApp));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mApp.getPackageManager().getComponentEnabledSetting(receiver));

        Uri picture = Uri.parse("content://media/external/images/media/42");
        // onReceive is called directly; the shadow application records the service start it makes,
        // but does not run the service.
        new NewPictureReceiver().onReceive(mApp,
                new Intent("android.hardware.action.NEW_PICTURE", picture));
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        assertEquals(UploadServiceLauncher.ACTION_UPLOAD_SINGLE, started.getAction());
        assertEquals(picture, started.getData());

        // Turning the setting off leaves the receiver disabled, checked here without idling the
        // looper.
        AllSyncSetting.set(mApp, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mApp.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void uploadAllDropsDeletedRecordsThatMatchNoLocalPicture() {
        ContentResolver resolver = mApp.getContentResolver();
        User owner = new User().setOnlineId("user-1").setName("Owner");
        // The owner is inserted first so the deleted record below can carry the database id the
        // insert assigned.
        assertTrue(new UserPersister(resolver, owner).insert().isOk());
        ContentValues deleted = new ContentValues();
        deleted.put(DeletedItems.Columns.HASH_CODE, "hash-gone");
        deleted.put(DeletedItems.Columns.ONLINE_ID, "online-gone");
        deleted.put(DeletedItems.Columns.USER_ACTION, 1);
        deleted.put(DeletedItems.Columns.USER_ID, owner.getDbId());
        resolver.insert(DeletedItems.CONTENT_URI, deleted);
        // Exactly one deleted record exists, with a hash that no local picture has.
        assertEquals(1, count(resolver, DeletedItems.CONTENT_URI));

        Intent intent = new Intent(UploadServiceLauncher.ACTION_UPLOAD_ALL);
        // create(), handleIntent() and destroy() run the intent service's work synchronously on
        // the test thread, so the provider can be checked right afterwards.
        Robolectric.buildIntentService(UploadService.class, intent).create().handleIntent().destroy();

        // Upload-all removed the record, because its hash matched no local picture.
        assertEquals(0, count(resolver, DeletedItems.CONTENT_URI));
    }

    @Test
    public void singleUploadKeepsDeletedRecordsOfOtherPictures() {
        ContentResolver resolver = mApp.getContentResolver();
        User owner = new User().setOnlineId("user-1").setName("Owner");
        assertTrue(new UserPersister(resolver, owner).insert().isOk());
        ContentValues deleted = new ContentValues();
        deleted.put(DeletedItems.Columns.HASH_CODE, "hash-other");
        deleted.put(DeletedItems.Columns.ONLINE_ID, "online-other");
        deleted.put(DeletedItems.Columns.USER_ACTION, 1);
        deleted.put(DeletedItems.Columns.USER_ID, owner.getDbId());
        resolver.insert(DeletedItems.CONTENT_URI, deleted);

        Intent intent = new Intent(UploadServiceLauncher.ACTION_UPLOAD_SINGLE,
                Uri.parse("content://media/external/images/media/42"));
        Robolectric.buildIntentService(UploadService.class, intent).create().handleIntent().destroy();

        // A single upload for another picture leaves the unrelated deleted record in place.
        assertEquals(1, count(resolver, DeletedItems.CONTENT_URI));
    }

    @Test
    public void newPictureIsSentToTheServerByTheUploadService() throws Exception {
        AlbumItem photo = newPhotoSignedInOnWifi("DCIM/Camera/auto1.jpg");
        AllSyncSetting.set(mApp, true);
        // The receiver gets a media-store images URI that ends with the photo's own id.
        Uri picture = Uri.parse("content://media/external/images/media/"
                + photo.getContentUri().getLastPathSegment());
        new NewPictureReceiver().onReceive(mApp,
                new Intent("android.hardware.action.NEW_PICTURE", picture));
        Intent started = shadowOf(mApp).getNextStartedService();
        // Runs the exact intent the receiver started, not a hand-built one.
        Robolectric.buildIntentService(UploadService.class, started).create().handleIntent()
                .destroy();

        assertEquals(Arrays.asList("auto1.jpg"),
                mServer.getStoredFileNames(LocalPhotoService.USER_ID));
        // The bytes the server stored under item-1 must equal the photo file as read from disk.
        byte[] sent = mServer.getItemData("item-1");
        assertTrue(Arrays.equals(Files.readAllBytes(new File(photo.getFileUri()).toPath()), sent));
    }

    @Test
    public void serverErrorsAreRetriedTwiceAndAFailedPictureStaysQueued() throws Exception {
        AlbumItem photo = newPhotoSignedInOnWifi("DCIM/Camera/auto2.jpg");
        AllSyncSetting.set(mApp, true);
        Uri picture = photo.getContentUri();

        // Three 500s: the first try and both retries fail, nothing is kept.
        mServer.failRequests("/api/3.0/items", 3, 500);
        Robolectric.buildIntentService(UploadService.class,
                new Intent(UploadServiceLauncher.ACTION_UPLOAD_SINGLE, picture)).create()
                .handleIntent().destroy();
        // Three requests in all means one try plus two retries, and no further attempt.
        assertEquals(3, mServer.getRequests().size());
        assertTrue(mServer.getStoredFileNames(LocalPhotoService.USER_ID).isEmpty());

        // The picture is still queued: the next upload-all sends it, through two 500s.
        mServer.failRequests("/api/3.0/items", 2, 500);
        Robolectric.buildIntentService(UploadService.class,
                new Intent(UploadServiceLauncher.ACTION_UPLOAD_ALL)).create().handleIntent()
                .destroy();
        // After two 500s the third try succeeds: upload-all sends the picture that the failed
        // single upload left queued.
        assertEquals(Arrays.asList("auto2.jpg"),
                mServer.getStoredFileNames(LocalPhotoService.USER_ID));
    }

    @After
    public void tearDown() {
        // Only tests that signed in started a server. stop also clears the server property, the
        // token and the enabled flag.
        if (mServer != null) {
            LocalPhotoService.stop(mApp, mServer);
        }
    }

    /**
     * Makes a camera photo in a media store that opens its files, puts the phone on Wi-Fi and
     * signs the app in to the local server.
     */
    private AlbumItem newPhotoSignedInOnWifi(String path) throws Exception {
        // Installed before the photo is made, so the new photo is created in this media store.
        PhoneMediaStore.install();
        AlbumItem photo = SelectionActionsJobsTest.newPhoto(path);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE);
        // Marks a connected Wi-Fi network as active, so the upload service sees Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // The server starts after the photo exists, and its address is written into the app's
        // server setting before sign-in.
        mServer = LocalPhotoService.startSignedIn(mApp);
        return photo;
    }

    // Counts every row at the URI with no selection; the finally block closes the cursor even if
    // getCount throws.
    private static int count(ContentResolver resolver, Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
