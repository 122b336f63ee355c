/*
 * Tests drive the add-to-collection flow under Robolectric. A PickerActivity reads synced
 * collections from the content provider, and its done button returns an intent.
 * AddToCollectionHelper.onActivityResult turns that intent into a start of AddToCollectionService,
 * and the test runs the service by hand against a local photo server. The server comes from
 * newPhotoSignedInAndSynced, is kept in mServer and is stopped after each test. The failure tests
 * make the server answer with errors, then rerun either the retry intent of the failure
 * notification or the same start intent.
 */
package com.sonyericsson.album.online.playmemories.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.playmemories.LocalPhotoService;
import com.sonyericsson.album.online.playmemories.ShadowQuickHashGenerator;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesSyncJobsTest;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UserPersister;
import com.sonyericsson.album.selection.SelectionActionsJobsTest;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhoneStorageManager;

import localserver.photoservice.PhotoServiceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collections: the picker lists the synced collections the items can go to, and the pick hands
 * the items to the add-to-collection service, which uploads them and adds them to the collection
 * on the server (its local replacement, signed in with a token the test hands over).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowQuickHashGenerator.class, PhoneStorageManager.class})
public class CollectionJobsTest {

    // Set only by newPhotoSignedInAndSynced; the first test never calls it, so this stays null
    // there and tearDown has nothing to stop.
    private PhotoServiceServer mServer;

    // Writes one collection row straight through the persister, owned by "user-1" with visibility
    // 1; the assertTrue fails the test at once if the insert result is not ok, so later counts
    // never rest on a silent failed write.
    private static void addCollection(ContentResolver resolver, String onlineId, String title, int type) {
        assertTrue(new CollectionPersister(resolver, new Collection().setOnlineId(onlineId).setTitle(title)
                .setType(type).setOwnerOnlineId("user-1").setVisibility(1)).insert().isOk());
    }

    @Test
    public void pickerListsOtherCollectionsAndThePickStartsTheService() throws Exception {
        // The provider has to be registered under its authority before any persister writes
        // through the resolver, or the inserts below have nowhere to go.
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The owner row carries the same online id that addCollection sets as owner on every
        // collection.
        assertTrue(new UserPersister(resolver, new User().setOnlineId("user-1").setName("Owner"))
                .insert().isOk());
        // Two collections of type 1 and one of type 2, so the list count below shows which ones
        // the picker keeps.
        addCollection(resolver, "album-1", "Trip", 1);
        addCollection(resolver, "album-2", "Beach", 1);
        addCollection(resolver, "story-1", "Highlights", 2);

        ArrayList<Uri> photos = new ArrayList<Uri>(Arrays.asList(
                Uri.parse("content://media/external/images/media/7")));
        // EXTRA_COLLECTION_ID names "album-1", the collection the items are already shown in; the
        // empty online-id list means there is only the one content URI to handle.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putParcelableArrayListExtra(AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD, photos)
                .putStringArrayListExtra(AddToCollectionConstants.EXTRA_ONLINE_IDS_TO_ADD,
                        new ArrayList<String>())
                .putExtra(AddToCollectionConstants.EXTRA_COLLECTION_ID, "album-1");
        ActivityController<PickerActivity> controller =
                Robolectric.buildActivity(PickerActivity.class, start).setup();
        PickerActivity picker = controller.get();
        ListView list = (ListView) picker.findViewById(R.id.album_list);
        // The adapter stays null until the picker's load is delivered on the main looper, so this
        // polls up to 100 times at 20 ms (about 2 s), idling the looper each time.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(list.getAdapter());
        // The library entry, then the type 1 collections except the one already shown.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Beach", ((CollectionData) list.getAdapter().getItem(1)).getName());

        // Position 1 is Beach, so the result must carry its online id, "album-2".
        list.setItemChecked(1, true);
        picker.findViewById(R.id.done_button).performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent picked = shadow.getResultIntent();
        assertEquals("album-2", picked.getStringExtra(AddToCollectionConstants.EXTRA_COLLECTION_ID));

        // A bare activity is the caller, so its shadow records the service that onActivityResult
        // starts.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper turns the picker's result into an explicit service intent; the assertions
        // below show that the action is set, the picked id is carried and the same URI list the
        // picker was given comes through.
        AddToCollectionHelper.onActivityResult(caller, picked);
        Intent service = shadowOf(caller).getNextStartedService();
        assertEquals(AddToCollectionService.class.getName(), service.getComponent().getClassName());
        assertEquals(AddToCollectionConstants.ACTION_ADD_TO_COLLECTION, service.getAction());
        assertEquals("album-2", service.getStringExtra(AddToCollectionConstants.EXTRA_COLLECTION_ID));
        assertEquals(photos, service.getParcelableArrayListExtra(
                AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD));
    }

    @Test
    public void serviceAddsItemsToServerCollectionsThatThePickerLists() throws Exception {
        // The helper also starts the signed-in server and syncs, so the second photo only needs a
        // media-store entry.
        AlbumItem first = newPhotoSignedInAndSynced("DCIM/Camera/col1.jpg");
        AlbumItem second = SelectionActionsJobsTest.newPhoto("DCIM/Camera/col2.jpg");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // A new collection named in the name dialog, with the first photo.
        AddToCollectionHelper.onActivityResult(caller, newCollectionNamed("Trip", first));
        // handleIntent runs the intent service's work on the test thread, so the server state can
        // be checked right after it returns.
        Robolectric.buildIntentService(AddToCollectionService.class,
                shadowOf(caller).getNextStartedService()).create().handleIntent();
        assertEquals(Arrays.asList("col1.jpg"),
                mServer.getAlbumFileNames(LocalPhotoService.USER_ID, "Trip"));

        // After a sync the picker lists the server's collection; the second photo goes there.
        PlayMemoriesSyncJobsTest.runSync(true);
        // No EXTRA_COLLECTION_ID this time, so nothing is left out: the first entry plus Trip
        // gives the count of 2 below.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putParcelableArrayListExtra(AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD,
                        new ArrayList<Uri>(Arrays.asList(second.getContentUri())))
                .putStringArrayListExtra(AddToCollectionConstants.EXTRA_ONLINE_IDS_TO_ADD,
                        new ArrayList<String>());
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, start).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.album_list);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Trip", ((CollectionData) list.getAdapter().getItem(1)).getName());
        list.setItemChecked(1, true);
        picker.findViewById(R.id.done_button).performClick();
        AddToCollectionHelper.onActivityResult(caller, shadowOf(picker).getResultIntent());
        Robolectric.buildIntentService(AddToCollectionService.class,
                shadowOf(caller).getNextStartedService()).create().handleIntent();
        // The order shows that the second photo was appended to the collection created in the
        // first step.
        assertEquals(Arrays.asList("col1.jpg", "col2.jpg"),
                mServer.getAlbumFileNames(LocalPhotoService.USER_ID, "Trip"));
    }

    @Test
    public void aFailedUploadOffersARetryThatAddsToTheCollectionAlreadyCreated() throws Exception {
        AlbumItem photo = newPhotoSignedInAndSynced("DCIM/Camera/col3.jpg");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Upload requests under this path answer status 500, with the count of 3 given here, so
        // the service's run below ends with the photo not uploaded.
        mServer.failRequests("/api/3.0/items", 3, 500);
        AddToCollectionHelper.onActivityResult(caller, newCollectionNamed("Party", photo));
        Robolectric.buildIntentService(AddToCollectionService.class,
                shadowOf(caller).getNextStartedService()).create().handleIntent();
        // The collection was made, the upload failed after its retries.
        assertEquals(new ArrayList<String>(),
                mServer.getAlbumFileNames(LocalPhotoService.USER_ID, "Party"));

        // The failure notification is posted through the main looper, so the loop below polls up
        // to 100 times at 20 ms and checks every posted notification each time.
        String failedTitle = RuntimeEnvironment.getApplication().getString(
                R.string.upload_failed_notification_title);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification failed = null;
        for (int i = 0; i < 100 && failed == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // Other uploads post the same title without a retry; the collection's has one.
                if (failedTitle.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        && n.contentIntent != null) {
                    failed = n;
                }
            }
        }
        assertNotNull(failed);
        // The saved intent is the one the service packed into the notification's pending intent;
        // the default of true makes a missing flag fail, so only an explicit false passes and the
        // retry will not create another collection.
        Intent retry = shadowOf(failed.contentIntent).getSavedIntent();
        assertFalse(retry.getBooleanExtra(AddToCollectionConstants.EXTRA_CREATE_NEW_COLLECTION, true));
        // The retry runs after the failed requests, so this time the upload reaches the server and
        // the photo lands in "Party".
        Robolectric.buildIntentService(AddToCollectionService.class, retry).create().handleIntent();
        assertEquals(Arrays.asList("col3.jpg"),
                mServer.getAlbumFileNames(LocalPhotoService.USER_ID, "Party"));
        // Counting POSTs to the album-creation path across both runs proves that the retry reused
        // the collection: exactly 1.
        int created = 0;
        for (String request : mServer.getRequests()) {
            if (request.startsWith("POST /api/3.0/albums?")) {
                created++;
            }
        }
        assertEquals(1, created);
    }

    @Test
    public void aRetryWithEveryItemUploadedAddsThemToTheCollection() throws Exception {
        AlbumItem photo = newPhotoSignedInAndSynced("DCIM/Camera/col4.jpg");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The upload goes through, adding it to the new collection fails.
        mServer.failRequests("/api/3.0/albums/", 3, 500);
        AddToCollectionHelper.onActivityResult(caller, newCollectionNamed("Lake", photo));
        // The intent is kept because the rerun below uses this same object.
        Intent started = shadowOf(caller).getNextStartedService();
        Robolectric.buildIntentService(AddToCollectionService.class, started).create().handleIntent();
        assertEquals(new ArrayList<String>(), mServer.getAlbumFileNames(LocalPhotoService.USER_ID, "Lake"));

        // The retry the service keeps: nothing left to upload, one id to add.
        mServer.failRequests("", 0, 500);
        // After the first run the upload list inside this same intent is empty, so the service has
        // changed the intent it was handed; rerunning it therefore only adds the already uploaded
        // id.
        assertTrue(started.getParcelableArrayListExtra(
                AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD).isEmpty());
        Robolectric.buildIntentService(AddToCollectionService.class, started).create().handleIntent();
        assertEquals(Arrays.asList("col4.jpg"), mServer.getAlbumFileNames(LocalPhotoService.USER_ID, "Lake"));
    }

    // Stops the server after each test so the next test's helper can start its own.
    @After
    public void tearDown() {
        if (mServer != null) {
            LocalPhotoService.stop(RuntimeEnvironment.getApplication(), mServer);
        }
    }

    /**
     * Makes a camera photo in a media store that opens its files, signs the app in to the local
     * server and runs the sync a signed-in app has run.
     */
    private AlbumItem newPhotoSignedInAndSynced(String path) throws Exception {
        // Order matters: provider and media store first, so the photo can be created and its file
        // opened, then the server, then a sync that needs the signed-in server.
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        PhoneMediaStore.install();
        AlbumItem photo = SelectionActionsJobsTest.newPhoto(path);
        // Stored in the field so tearDown can stop it.
        mServer = LocalPhotoService.startSignedIn(RuntimeEnvironment.getApplication());
        PlayMemoriesSyncJobsTest.runSync(true);
        return photo;
    }

    /** The name dialog's answer: a new collection of the given name holding the photo. */
    private static Intent newCollectionNamed(String name, AlbumItem photo) {
        // The collection name together with the create flag set to true replaces a collection id,
        // and the empty online-id list leaves only the one URI to upload.
        return new Intent()
                .putParcelableArrayListExtra(AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD,
                        new ArrayList<Uri>(Arrays.asList(photo.getContentUri())))
                .putStringArrayListExtra(AddToCollectionConstants.EXTRA_ONLINE_IDS_TO_ADD,
                        new ArrayList<String>())
                .putExtra(AddToCollectionConstants.EXTRA_COLLECTION_NAME, name)
                .putExtra(AddToCollectionConstants.EXTRA_CREATE_NEW_COLLECTION, true);
    }
}
