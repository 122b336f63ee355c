/*
 * Runs the share screen and the upload path with Robolectric, using native graphics so a real JPEG
 * can be written for upload. setUp makes the credential manager service unbindable and keeps the
 * notification manager's shadow. The failure test registers PhotoProvider under the media store
 * authority; that provider serves the one JPEG held in the static sPhoto. insertShare runs uploads
 * from a background thread while pumping the main looper, and notificationsTitled filters the
 * posted notifications by title.
 */
package com.sonyericsson.album.online.plugins.flickr.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.R;
import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sharing a photo to Flickr: the share screen hands the photo to the share UI once a Flickr
 * account exists (setting one up first), and the Flickr provider uploads it, reporting a failed
 * upload with a notification whose retry action runs RetryImageShareService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlickrShareJobsTest {

    /**
     * URI the share UI inserts into to start an upload.
     */
    private static final Uri SHARE_IMAGE =
            Uri.parse("content://com.sonyericsson.album.online.plugins.flickr/share/image");

    private Application mApp;

    /**
     * Shadow of the system notification manager; notificationsTitled reads every notification
     * posted through it.
     */
    private ShadowNotificationManager mNotifications;

    /**
     * Static because PhotoProvider is a static nested class that has no reference to the test
     * instance; it must be set before the provider is queried.
     */
    private static File sPhoto;

    @Before
    public void setUp() {
        mApp = ApplicationProvider.getApplicationContext();
        // The phone's credential manager (which holds the Flickr app key) does not run here.
        shadowOf(mApp).declareActionUnbindable(ICredentialManagerIpcService.class.getName());
        mNotifications = shadowOf((NotificationManager)
                mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void shareScreenSetsUpAnAccountThenHandsThePhotoToTheShareUi() throws Exception {
        String type = mApp.getString(R.string.flickr_account_type);
        // Registers an authenticator for the account type but adds no account, so the share screen
        // has to start account set-up.
        shadowOf(AccountManager.get(mApp)).addAuthenticator(type);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/DCIM/a.jpg"));

        // No Flickr account yet: the account set-up screen is started for a result.
        Activity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        ShadowActivity.IntentForResult setup = null;
        // The set-up start may come only after work on the main looper, so this idles and checks
        // up to 100 times, 20 ms apart.
        for (int i = 0; i < 100 && setup == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            setup = shadowOf(share).getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        assertNotNull("account set-up started", setup);
        // The share screen waits for the set-up result instead of finishing.
        assertTrue(!share.isFinishing());

        // Set-up done: the photo goes on to the share UI as a Flickr share.
        shadowOf(share).receiveResult(setup.intent, Activity.RESULT_OK, new Intent());
        Intent forwarded = shadowOf(share).getNextStartedActivity();
        // The forwarded intent goes to the share application and carries the photo as its stream.
        assertEquals("com.velnenor.socialengine.plugins.SHARE", forwarded.getAction());
        assertEquals("com.velnenor.shareapplication.ShareApplicationActivity",
                forwarded.getComponent().getClassName());
        assertEquals("image/jpeg", forwarded.getType());
        assertEquals("com.sonyericsson.album.online.plugins.flickr",
                forwarded.getStringExtra("com.sonyericsson.socialengine.PLUGIN_ID"));
        // The message length of 300 must be passed on; the default of 0 would show the extra was
        // missing.
        assertEquals(300, forwarded.getIntExtra(
                "com.sonyericsson.socialengine.PLUGIN_MESSAGE_LENGTH", 0));
        assertNotNull(forwarded.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.isFinishing());

        // With the account in place the next share goes straight to the share UI.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("someone", type));
        // Same send intent, but the account now exists, so no set-up is started.
        Activity again = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertEquals("com.velnenor.socialengine.plugins.SHARE",
                shadowOf(again).getNextStartedActivity().getAction());
        assertTrue(again.isFinishing());
    }

    @Test
    public void failedUploadsEachGetARetryThatRunsTheUploadAgain() throws Exception {
        // A photo of the phone's media store; signed out of Flickr, its upload cannot be
        // signed, so it fails.
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(PhotoProvider.class).create(media);
        // sPhoto is set before any query reaches the provider.
        sPhoto = writeJpeg("beach.jpg");
        Uri photo = Uri.parse("content://media/external/images/media/1");
        // Insert returns null because the upload failed.
        assertNull(insertShare(photo, "Beach"));
        assertNull(insertShare(photo, "Beach again"));

        String failed = mApp.getString(R.string.upload_failed_notification_title);
        List<Notification> failures = notificationsTitled(failed);
        // Each share has its own notification, so both retries stay available.
        assertEquals(2, failures.size());
        // Distinct content intents show the second failure did not replace the first one's retry.
        assertNotEquals(mNotifications.getAllNotifications().get(0).contentIntent,
                mNotifications.getAllNotifications().get(1).contentIntent);
        // The intent saved in the pending intent; its component, package and the photo URI in the
        // URIS array are checked.
        Intent retry = shadowOf(failures.get(0).contentIntent).getSavedIntent();
        assertEquals(RetryImageShareService.class.getName(), retry.getComponent().getClassName());
        assertEquals(mApp.getPackageName(), retry.getComponent().getPackageName());
        assertEquals(photo.toString(), retry.getStringArrayExtra("URIS")[0]);

        // Pressing retry starts the service, which runs the upload again through the provider;
        // it fails again and the failure is shown anew.
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // All notifications were cancelled just before, so any failure notification found from
        // here on comes from the retry.
        Robolectric.buildService(RetryImageShareService.class, retry).create()
                .startCommand(0, 1);
        List<Notification> again = new ArrayList<>();
        // Up to 200 polls of 20 ms, idling the main looper each time, until a failure notification
        // appears.
        for (int i = 0; i < 200 && again.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            again = notificationsTitled(failed);
            Thread.sleep(20);
        }
        // Exactly one new failure, and its retry action targets the same service.
        assertEquals(1, again.size());
        assertEquals(retry.getComponent(),
                shadowOf(again.get(0).contentIntent).getSavedIntent().getComponent());
    }

    /** Inserts as the share UI does, from another thread than the app's main thread. */
    private Uri insertShare(Uri photo, String title) throws Exception {
        // Values shaped as the share UI sends them: the photo URI as image_url and a title.
        final ContentValues values = new ContentValues();
        values.put("image_url", photo.toString());
        values.put("title", title);
        // One-element array so the background thread can hand back the insert's result.
        final Uri[] result = new Uri[1];
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = mApp.getContentResolver().insert(SHARE_IMAGE, values);
            }
        });
        caller.start();
        // Idles the main looper between 20 ms joins so work the insert posts to the main thread
        // can run; up to 500 rounds, about ten seconds.
        for (int i = 0; i < 500 && caller.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(20);
        }
        assertTrue("upload ended", !caller.isAlive());
        // null when the upload failed.
        return result[0];
    }

    private List<Notification> notificationsTitled(String title) {
        List<Notification> found = new ArrayList<>();
        for (Notification n : mNotifications.getAllNotifications()) {
            // Matches on the title in the notification extras; a notification without a title
            // never matches, since equals(null) is false.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                found.add(n);
            }
        }
        return found;
    }

    /** The media store holding the one photo {@link #sPhoto}. */
    public static class PhotoProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // One-row cursor with path, modification time in seconds (lastModified is in ms, hence
            // the /1000), orientation 0 and file name, whatever the URI or projection.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {sPhoto.getPath(), sPhoto.lastModified() / 1000, 0,
                    sPhoto.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same file, read-only.
            return ParcelFileDescriptor.open(sPhoto, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            return 0;
        }
    }

    private File writeJpeg(String name) throws Exception {
        // A 16x16 bitmap filled with blue is compressed as a quality-90 JPEG into the app's files
        // directory.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(mApp.getFilesDir(), name);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            // Closed in finally, so the stream is released even if compress throws.
            out.close();
        }
        return file;
    }
}
