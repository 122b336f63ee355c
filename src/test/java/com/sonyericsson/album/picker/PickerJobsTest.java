package com.sonyericsson.album.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.MediaType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * The picker other apps open to choose one photo or video: it answers GET_CONTENT and PICK, and
 * hands the picked item back to the caller, optionally through a cropping app.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static AlbumItem photo() {
        AlbumItem item = AlbumItem.newLocalInstance("/sdcard/DCIM/Camera/picked.jpg", "image/jpeg",
                1500000000L, 640, 480, 0, MediaType.IMAGE);
        item.setContentUri(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
        return item;
    }

    /**
     * Creates the picker for an intent. Its grid is a scenic GL view whose native engine is not
     * on this host, so the picker is not brought to resumed; the pick is handed to it the way
     * its grid hands it on.
     */
    private PickerActivity start(Intent intent) {
        intent.setComponent(new ComponentName(mApp, PickerActivity.class));
        return Robolectric.buildActivity(PickerActivity.class, intent).create().start().get();
    }

    @Test
    public void getContentOpensPickerAndReturnsPickedItem() {
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE).setPackage(mApp.getPackageName());
        ResolveInfo info = mApp.getPackageManager().resolveActivity(getContent, 0);
        assertNotNull("GET_CONTENT image/* reaches no activity", info);
        assertEquals(PickerActivity.class.getName(), info.activityInfo.name);

        PickerActivity picker = start(getContent);
        assertFalse(picker.isFinishing());

        AlbumItem item = photo();
        picker.onItemPicked(item);
        ShadowActivity shadow = Shadows.shadowOf(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(item.getContentUri(), result.getData());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // No crop asked for: nothing else is started.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void cropRequestForwardsPickToCropper() {
        // A cropping app is installed.
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addCategory(Intent.CATEGORY_DEFAULT);
        crop.addDataScheme("content");
        ComponentName cropper = new ComponentName("com.example.crop", "com.example.crop.Crop");
        Shadows.shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(cropper);
        Shadows.shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(cropper, crop);

        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra("crop", "true").putExtra("outputX", 96);
        PickerActivity picker = start(getContent);
        // The picked photo is a row of the media store, so the crop intent's type resolves.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.jpg");
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        AlbumItem item = photo();
        item.setContentUri(mApp.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
        picker.onItemPicked(item);

        ShadowActivity shadow = Shadows.shadowOf(picker);
        Intent started = shadow.getNextStartedActivity();
        assertNotNull("the cropper was not started", started);
        assertEquals("com.android.camera.action.CROP", started.getAction());
        assertEquals(item.getContentUri(), started.getData());
        assertEquals(96, started.getIntExtra("outputX", 0));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void missingPickCancels() {
        PickerActivity picker = start(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"));
        picker.onItemPicked(null);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(picker).getResultCode());
    }
}
