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
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.autoupload.receiver.NewPictureReceiver;
import com.sonyericsson.album.online.playmemories.autoupload.service.UploadService;
import com.sonyericsson.album.online.playmemories.autoupload.service.UploadServiceLauncher;
import com.sonyericsson.album.online.playmemories.common.AllSyncSetting;
import com.sonyericsson.album.online.playmemories.provider.DeletedItems;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UserPersister;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Auto upload: the settings switch turns the new-picture receiver on, a new picture broadcast
 * starts the upload service for that picture, and the service builds its queue against what the
 * PlayMemories provider knows. The upload itself needs the PlayMemories server and is not run.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadJobsTest {

    private Application mApp;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void switchOnEnablesReceiverAndNewPictureStartsSingleUpload() {
        ComponentName receiver = new ComponentName(mApp, NewPictureReceiver.class);
        AllSyncSetting.set(mApp, true);
        ShadowLooper.idleMainLooper();
        assertTrue(AllSyncSetting.isTurnedOn(mApp));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mApp.getPackageManager().getComponentEnabledSetting(receiver));

        Uri picture = Uri.parse("content://media/external/images/media/42");
        new NewPictureReceiver().onReceive(mApp,
                new Intent("android.hardware.action.NEW_PICTURE", picture));
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        assertEquals(UploadServiceLauncher.ACTION_UPLOAD_SINGLE, started.getAction());
        assertEquals(picture, started.getData());

        AllSyncSetting.set(mApp, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mApp.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void uploadAllDropsDeletedRecordsThatMatchNoLocalPicture() {
        ContentResolver resolver = mApp.getContentResolver();
        User owner = new User().setOnlineId("user-1").setName("Owner");
        assertTrue(new UserPersister(resolver, owner).insert().isOk());
        ContentValues deleted = new ContentValues();
        deleted.put(DeletedItems.Columns.HASH_CODE, "hash-gone");
        deleted.put(DeletedItems.Columns.ONLINE_ID, "online-gone");
        deleted.put(DeletedItems.Columns.USER_ACTION, 1);
        deleted.put(DeletedItems.Columns.USER_ID, owner.getDbId());
        resolver.insert(DeletedItems.CONTENT_URI, deleted);
        assertEquals(1, count(resolver, DeletedItems.CONTENT_URI));

        Intent intent = new Intent(UploadServiceLauncher.ACTION_UPLOAD_ALL);
        Robolectric.buildIntentService(UploadService.class, intent).create().handleIntent().destroy();

        assertEquals(0, count(resolver, DeletedItems.CONTENT_URI));
    }

    private static int count(ContentResolver resolver, Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
