/*
 * Drives the upload service under Robolectric. A stub provider registered under the media store
 * authority answers type queries, and the service is started with an upload intent for two photos
 * and an album. The test then pumps the main looper until a notification with the failure title
 * appears. Finally it checks three things: that notification is the only one left, its tap intent
 * reopens the upload screen with the same photos and album id, and the service stopped itself.
 */
package com.sonyericsson.album.online.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.upload.service.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload service: the upload screen hands it the chosen photos and an album; it shares them
 * through the social engine's online photo plugin and reports the outcome as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    @Test
    public void uploadThatNoPluginTakesEndsInARetryNotification() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaTypesProvider.class).create(media);
        // The same list object is compared at the end with the retry intent's EXTRA_STREAM, so
        // order and count must match.
        ArrayList<Uri> photos = new ArrayList<>();
        photos.add(Uri.parse("content://media/external/images/media/7"));
        photos.add(Uri.parse("content://media/external/images/media/8"));
        Intent intent = new Intent(UploadConstants.ACTION_UPLOAD_IMAGE)
                .setClass(context, UploadService.class)
                .setType("image/jpeg")
                .putExtra(UploadConstants.IMAGE_ALBUM_ID_EXTRA, "album-1")
                .putExtra(UploadConstants.IMAGE_ALBUM_NAME_EXTRA, "Holiday")
                .putParcelableArrayListExtra(UploadConstants.URI_EXTRA, photos);

        // create() runs onCreate before startCommand delivers the intent with flags 0 and start id
        // 1.
        ServiceController<UploadService> controller =
                Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE));
        String failed = context.getString(R.string.upload_failed_notification_title);
        // Stays null until a notification carrying the failure title is seen; the loop gives up
        // after 100 rounds of at least 20 ms, and assertNotNull then fails.
        Notification outcome = null;
        // The share runs on the service's worker thread and reports back to the main thread.
        for (int i = 0; i < 100 && outcome == null; i++) {
            // Runs whatever the worker thread has posted to the main looper so far, including the
            // notification update.
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> all = notifications.getAllNotifications();
            for (Notification n : all) {
                // Matching on the title rather than on the first notification skips any progress
                // notification still showing.
                if (failed.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    outcome = n;
                }
            }
            // Without the sleep the loop could spin through all 100 rounds before the worker
            // thread posts anything.
            Thread.sleep(20);
        }

        assertNotNull("failure notification", outcome);
        // The progress notification was replaced by the outcome.
        assertEquals(1, notifications.size());
        // getSavedIntent returns the intent wrapped by the notification's PendingIntent.
        Intent retry = shadowOf(outcome.contentIntent).getSavedIntent();
        assertEquals(UploadActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals("com.sonyericsson.album.intent.action.UPLOAD_MULTIPLE", retry.getAction());
        assertEquals(photos, retry.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals("album-1", retry.getStringExtra(UploadConstants.IMAGE_ALBUM_ID_EXTRA));
        // True only if the service called stopSelf, which shows it ended on its own after
        // reporting.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /**
     * The phone's media store, as far as the upload reads it: the type of each item.
     */
    public static class MediaTypesProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/jpeg, the same type the upload intent declares.
            return "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // The upload reads only types from this stub: queries get no cursor, and insert,
            // delete and update change nothing.
            return null;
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
}
