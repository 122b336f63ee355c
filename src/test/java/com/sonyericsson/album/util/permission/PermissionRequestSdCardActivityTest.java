/*
 * start() opens the request as the album does, through PermissionRequestSd's launcher on a plain
 * host activity. It takes the intent that launcher recorded and builds the real activity from it,
 * so the activity sees the same path extras. With no storage volume registered, the activity
 * finishes at once. The second test registers a removable volume whose fsUuid names the path's top
 * folder, then answers the activity's tree pick twice: once with a subfolder and once with the
 * card's root.
 */
package com.sonyericsson.album.util.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * The SD card access request, started for a path as the album starts it: no SD card gives a
 * cancel at once; on an SD card only the card's root folder picked in the document tree counts.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestSdCardActivityTest {

    /**
     * Only handed to the launcher; no test checks it.
     */
    private static final int REQUEST_CODE = 42;

    private static PermissionRequestSdCardActivity start(String path) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionRequestSd.startPermissionRequestSdCardActivity(host, path, REQUEST_CODE);
        // The started-for-result wrapper carries the launch intent, with the path inside it.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        PermissionRequestSdCardActivity activity = Robolectric.buildActivity(
                PermissionRequestSdCardActivity.class, intent).setup().get();
        // Runs whatever onCreate posted, so the finish-or-wait decision is made before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void pathOutsideAnySdCardIsCanceledAtOnce() {
        // A path under primary external storage, which lies on no registered removable volume.
        PermissionRequestSdCardActivity activity = start(
                Environment.getExternalStorageDirectory() + "/DCIM/a.jpg");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void onlyTheCardRootFolderGrantsAccess() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        StorageManager storage = (StorageManager) context.getSystemService(
                Context.STORAGE_SERVICE);
        // The volume's path and fsUuid match the folder that the path below starts with; without
        // this volume, the path would be cancelled like the first test's.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:1",
                new File("/storage/ABCD-1234"), "SD card", UserHandle.getUserHandleForUid(0),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("ABCD-1234").build());

        PermissionRequestSdCardActivity activity = start("/storage/ABCD-1234/DCIM/b.jpg");
        // Still open means it is waiting for the user's tree pick.
        assertFalse(activity.isFinishing());

        Uri root = Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3A");
        // Both results use the same request code, so only the picked URI differs between the
        // rejected and the accepted answer.
        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(root, "DCIM")));
        shadowOf(Looper.getMainLooper()).idle();
        // A subfolder of the card is refused without finishing, so the user can pick again.
        assertFalse(activity.isFinishing());

        // The read and write grant flags come with the root pick; the permission persisted below
        // comes from this result.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(root)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The first persisted entry must be the card root; if nothing was persisted, get(0)
        // throws.
        assertEquals(root, context.getContentResolver().getPersistedUriPermissions().get(0)
                .getUri());
    }
}
