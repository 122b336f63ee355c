/*
 * Runs the upload and sharing screens against the photo service's local server through its plugin.
 * Before each test the PlayMemories provider is registered, the server is started signed in, a
 * PlayMemories sync runs, and the phone's plugins are installed. Each test drives activities by
 * clicks, passes results between activities by hand with receiveResult, and polls with waitFor
 * while work finishes elsewhere. The tests upload two camera photos to the album chosen in
 * AlbumPicker, check that a picker recreated during album creation stays open, and add and then
 * remove a share recipient, checking the server and the Subscribers table.
 */
package com.sonyericsson.album.online.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.LocalPhotoService;
import com.sonyericsson.album.online.playmemories.ShadowQuickHashGenerator;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesSyncJobsTest;
import com.sonyericsson.album.online.provider.Subscribers;
import com.sonyericsson.album.online.share.AlbumShareJobsTest;
import com.sonyericsson.album.online.share.SharingWithActivity;
import com.sonyericsson.album.online.share.SharingWithFragment;
import com.sonyericsson.album.online.upload.picker.AlbumNameDialogFragment;
import com.sonyericsson.album.online.upload.picker.AlbumPicker;
import com.sonyericsson.album.online.upload.service.UploadService;
import com.sonyericsson.album.selection.SelectionActionsJobsTest;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhonePlugins;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.socialengine.SocialEngineJobsTest;
import com.velnenor.socialengine.plugins.playmemories.PhotoServicePluginProvider;

import localserver.photoservice.PhotoServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The album jobs that go through the photo service's social-engine plugin, another app (its
 * stand-in installed as the phone has it), working against the service's server (its local
 * replacement, signed in with a token the test hands over): uploading photos to an album the
 * picker lists, and sharing an album with a recipient and taking it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowQuickHashGenerator.class,
        SocialEngineJobsTest.ShadowProviderQueryingPackageManager.class, PhoneStorageManager.class})
public class PhotoServicePluginJobsTest {

    // Address of the contact added to the phone. It is expected back in the server's recipient
    // list after sharing.
    private static final String EMAIL = "anna@example.invalid";

    private Application mApp;

    private PhotoServiceServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority so that the sync below and later queries
        // resolve it.
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        mServer = LocalPhotoService.startSignedIn(mApp);
        // The sync runs only after the server has started signed in.
        PlayMemoriesSyncJobsTest.runSync(true);
        PhonePlugins.install(mApp);
    }

    @After
    public void tearDown() {
        LocalPhotoService.stop(mApp, mServer);
    }

    // Polls up to 500 times with a 20 ms sleep each, about 10 seconds in all, and idles the main
    // looper after every sleep so posted callbacks run. A condition already true returns at once.
    // The closing assertTrue checks once more, so a timeout fails the test.
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void uploadScreenUploadsTwoPhotosToAnAlbumThePickerLists() throws Exception {
        // The media store is installed before newPhoto creates the two camera files whose content
        // URIs are uploaded.
        PhoneMediaStore.install();
        ArrayList<Uri> photos = new ArrayList<Uri>(Arrays.asList(
                SelectionActionsJobsTest.newPhoto("DCIM/Camera/one.jpg").getContentUri(),
                SelectionActionsJobsTest.newPhoto("DCIM/Camera/two.jpg").getContentUri()));
        // The server's id for this album. It is compared later with the ALBUM_ID extra the picker
        // returns.
        String albumId = mServer.addAlbum(LocalPhotoService.USER_ID, "Trip");

        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, new Intent(mApp,
                UploadActivity.class).setAction("com.sonyericsson.album.intent.action.UPLOAD_MULTIPLE")
                .setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos))
                .setup().get();
        View spinner = upload.findViewById(R.id.album_spinner);
        // A single ACTION_UP at (1,1) on the album spinner; the next lines expect it to have
        // started AlbumPicker for a result.
        spinner.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0,
                android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(AlbumPicker.class.getName(), pick.intent.getComponent().getClassName());

        // The picker lists the account's albums, which the plugin reads from the server.
        AlbumPicker picker = Robolectric.buildActivity(AlbumPicker.class, pick.intent).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.album_list);
        // The adapter is set asynchronously, so this waits until the adapter exists and has two
        // rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Each row is rendered through getView to read its title. trip stays -1 if no row is
        // titled "Trip".
        int trip = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Trip")) {
                trip = i;
            }
        }
        // Checking the Trip row and pressing done must finish the picker with RESULT_OK and the
        // album's server id.
        list.setItemChecked(trip, true);
        picker.findViewById(R.id.done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(albumId, shadowOf(picker).getResultIntent().getStringExtra("ALBUM_ID"));
        // The picker's result intent is delivered to the upload screen by hand, because the two
        // activities are built separately.
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());

        // Pressing share finishes the upload screen and starts UploadService. The service is then
        // created and started from that captured intent.
        upload.findViewById(R.id.share_button).performClick();
        assertTrue(upload.isFinishing());
        Intent start = shadowOf(upload).getNextStartedService();
        assertEquals(UploadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1);
        final NotificationManager notifications =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload ends off the main thread. Success is read as exactly one notification whose
        // title is the upload-succeeded string.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1
                && shadowOf(notifications).getAllNotifications().get(0).extras
                        .getCharSequence(Notification.EXTRA_TITLE).toString().equals(
                                mApp.getString(R.string.upload_succeeded_notification_title)));
        // Both photos must be in the Trip album and in the account's stored files, in the order
        // one.jpg, two.jpg.
        assertEquals(Arrays.asList("one.jpg", "two.jpg"),
                mServer.getAlbumFileNames(LocalPhotoService.USER_ID, "Trip"));
        assertEquals(Arrays.asList("one.jpg", "two.jpg"),
                mServer.getStoredFileNames(LocalPhotoService.USER_ID));
    }

    @Test
    public void albumCreatedWhileThePickerIsTurnedLeavesItRunning() throws Exception {
        ActivityController<AlbumPicker> picker = Robolectric.buildActivity(AlbumPicker.class,
                new Intent(mApp, AlbumPicker.class)).setup();
        // executePendingTransactions commits the dialog at once, so findFragmentByTag finds it and
        // its view exists.
        AlbumNameDialogFragment.newInstance().show(picker.get().getFragmentManager(), "dialog");
        picker.get().getFragmentManager().executePendingTransactions();
        View dialog = ((DialogFragment) picker.get().getFragmentManager().findFragmentByTag("dialog"))
                .getView();
        ((EditText) dialog.findViewById(R.id.album_name_edit_text)).setText("Beach");
        dialog.findViewById(R.id.create_album_button).performClick();
        // The picker is recreated right after create is clicked, so album creation is still
        // running while the activity is replaced.
        picker.recreate();
        // A non-null file list means the server now has the Beach album. The extra sleep and idle
        // let late callbacks reach the recreated picker before the check.
        waitFor(() -> mServer.getAlbumFileNames(LocalPhotoService.USER_ID, "Beach") != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.get().isFinishing());
    }

    @Test
    public void sharingWithScreenAddsARecipientOnTheServerAndRemovesIt() throws Exception {
        String onlineId = mServer.addAlbum(LocalPhotoService.USER_ID, "Party");
        // Adds a local shared-album row for the plugin and the server album's id. The returned
        // local id is passed to the screen and used in the Subscribers check.
        long albumId = AlbumShareJobsTest.addSharedAlbum(PhotoServicePluginProvider.AUTHORITY, onlineId,
                "Party");
        // A contacts provider under com.android.contacts, plus the READ_CONTACTS grant, let the
        // screen resolve the picked contact.
        Robolectric.buildContentProvider(AlbumShareJobsTest.PhoneContacts.class).create("com.android.contacts");
        shadowOf(mApp).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Uri picked = AlbumShareJobsTest.addContact("Anna Friend", EMAIL);
        // This intent is reused for the removing screen. putExtra there changes this same object,
        // so the second launch sees EXTRA_IS_ALBUM_SHARED as true.
        Intent open = new Intent(mApp, SharingWithActivity.class)
                .putExtra(SharingWithFragment.EXTRA_IS_ALBUM_SHARED, false)
                .putExtra(SharingWithFragment.EXTRA_ALBUM_ONLINE_ID, onlineId)
                .putExtra(SharingWithFragment.EXTRA_ALBUM_ID, albumId);

        final SharingWithActivity adding = Robolectric.buildActivity(SharingWithActivity.class, open)
                .setup().get();
        ShadowActivity shadow = shadowOf(adding);
        // The share-to menu item is waited for until it is visible before it is clicked.
        waitFor(() -> shadow.getOptionsMenu() != null
                && shadow.getOptionsMenu().findItem(R.id.option_share_to).isVisible());
        assertTrue(shadow.clickMenuItem(R.id.option_share_to));
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // The contact picker's answer is supplied directly as an email_uris list holding the one
        // picked contact.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                "email_uris", new ArrayList<Uri>(Arrays.asList(picked))));
        final ListView added = (ListView) adding.findViewById(R.id.sharing_with_list);
        waitFor(() -> added.getAdapter().getCount() == 1);
        adding.findViewById(R.id.done_button).performClick();
        waitFor(adding::isFinishing);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result reports one subscriber, and the server lists the contact's address as the
        // only recipient.
        assertEquals(1, shadow.getResultIntent().getIntExtra(SharingWithFragment.EXTRA_NBR_OF_SUBSCRIBERS, -1));
        assertEquals(Arrays.asList(EMAIL), mServer.getAlbumRecipients(onlineId));

        final SharingWithActivity removing = Robolectric.buildActivity(SharingWithActivity.class,
                open.putExtra(SharingWithFragment.EXTRA_IS_ALBUM_SHARED, true)).setup().get();
        final ListView list = (ListView) removing.findViewById(R.id.sharing_with_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Measuring and laying out the list creates its row views; without this, getChildAt(0)
        // would have no child to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.delete_image).performClick();
        // The row leaves the list as soon as delete is clicked, before done is pressed.
        assertEquals(0, list.getAdapter().getCount());
        removing.findViewById(R.id.done_button).performClick();
        waitFor(removing::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(removing).getResultCode());
        assertEquals(new ArrayList<String>(), mServer.getAlbumRecipients(onlineId));
        // No Subscribers rows may still reference the local album id after the removal.
        try (Cursor c = mApp.getContentResolver().query(Subscribers.URI, null, Subscribers.Columns.REF_ALBUM + " = ?",
                new String[] {String.valueOf(albumId)}, null)) {
            assertNotNull(c);
            assertEquals(0, c.getCount());
        }
    }
}
