/*
 * Exercises PickerActivity as a target for other apps. The first test resolves GET_CONTENT intents
 * against the app's manifest. It then fills a PhoneMediaStore with one photo, lets the picker's GL
 * grid load it over hand-driven frames, and clicks it to check the returned result. The other
 * tests skip the grid and call onItemPicked directly on a picker that was created and started but
 * never resumed. One of them checks the crop path, where the pick is passed on to a registered
 * cropper; the other checks a null pick.
 */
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
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.picker.ui.PickerScenicApp;
import com.sonyericsson.album.picker.ui.PickerScenicView;
import com.sonyericsson.album.start.PhoneGles;
import com.sonyericsson.album.start.PhoneMediaStore;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.util.MediaType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The picker other apps open to choose one photo or video: it answers GET_CONTENT and PICK, and
 * hands the picked item back to the caller, optionally through a cropping app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneStorageManager.class, PhoneGles.class})
public class PickerJobsTest {

    // Set fresh in setUp before each test; the tests use it for the package manager, content
    // resolver and strings.
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Granted before any picker is created, so the picker finds storage access already
        // granted.
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // Builds a local image item; its content URI points at id 7 in the external images table. The
    // crop test replaces that URI with one for a real inserted row.
    private static AlbumItem photo() {
        AlbumItem item = AlbumItem.newLocalInstance("/sdcard/DCIM/Camera/picked.jpg", "image/jpeg",
                1500000000L, 640, 480, 0, MediaType.IMAGE);
        item.setContentUri(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
        return item;
    }

    /**
     * Creates the picker for an intent, not resumed; the pick is handed to it the way its grid's
     * click hands it on.
     */
    private PickerActivity start(Intent intent) {
        intent.setComponent(new ComponentName(mApp, PickerActivity.class));
        // start() leaves the activity unresumed, so its grid never draws or loads.
        return Robolectric.buildActivity(PickerActivity.class, intent).create().start().get();
    }

    /**
     * Another app asks for an image: the picker resumes titled, its grid loads the media store's
     * photo, and the grid's click on it hands the photo back to the caller.
     */
    @Test
    public void getContentOpensPickerAndReturnsPickedItem() throws Exception {
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE).setPackage(mApp.getPackageName());
        // Because setPackage limits resolution to this app, a match here can only come from the
        // app's own manifest.
        ResolveInfo info = mApp.getPackageManager().resolveActivity(getContent, 0);
        assertNotNull("GET_CONTENT image/* reaches no activity", info);
        assertEquals(PickerActivity.class.getName(), info.activityInfo.name);
        // The picker picks photos only: a clip asked for is not its to answer.
        assertNull(mApp.getPackageManager().resolveActivity(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("video/*").addCategory(Intent.CATEGORY_OPENABLE)
                .setPackage(mApp.getPackageName()), 0));

        // Storage is marked mounted before any files or directories are created under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(PhoneMediaStore.class)
                .create(media);
        SomcMediaStoreWrapper.init(mApp);
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/p.jpg");
        // Each assert fails the test if the directory or the empty photo file cannot be created.
        assertTrue(photo.getParentFile().mkdirs());
        assertTrue(photo.createNewFile());
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, 1700000000000L);
        // The returned row URI's last segment is the id later compared with the picked result.
        Uri inserted = mApp.getContentResolver()
                .insert(MediaStore.Files.getContentUri("external"), row);

        getContent.setComponent(new ComponentName(mApp, PickerActivity.class));
        // setup() takes the picker through create, start and resume, so its grid begins loading.
        ActivityController<PickerActivity> controller =
                Robolectric.buildActivity(PickerActivity.class, getContent).setup();
        PickerActivity picker = controller.get();
        assertEquals(mApp.getString(R.string.album_select_single_image_txt),
                picker.getSupportActionBar().getTitle());
        PickerScenicView view = (PickerScenicView) picker.findViewById(R.id.picker);
        // No GL thread runs here, so the surface callbacks are invoked by hand, with the same
        // 1080x1920 size used elsewhere.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1080, 1920);
        PickerScenicApp app = (PickerScenicApp) view.getApp();
        int index = -1;
        // Up to 500 rounds; each round draws a frame, runs the main looper for 20 ms, then rescans
        // the private adapter by reflection. The adapter is null until it loads, and index keeps
        // the last AlbumItem position found.
        for (int i = 0; i < 500 && index < 0; i++) {
            view.onDrawFrame(null);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Field field = PickerScenicApp.class.getDeclaredField("mAdapter");
            field.setAccessible(true);
            Adapter adapter = (Adapter) field.get(app);
            for (int j = 0; adapter != null && j < adapter.getSize(); j++) {
                if (adapter.getItem(j) instanceof AlbumItem) {
                    index = j;
                }
            }
        }
        assertTrue("the picker's grid shows no photo", index >= 0);

        // The asserts that follow run without idling the looper, so the click must set the result
        // and finish synchronously.
        app.onItemClicked(index);
        ShadowActivity shadow = Shadows.shadowOf(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // Only the last segment is compared, because the returned URI may use a different base
        // than the Files URI the row was inserted through.
        assertEquals(inserted.getLastPathSegment(), result.getData().getLastPathSegment());
        // The caller can read the picked item only if the result carries the read grant.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // No crop asked for: nothing else is started.
        assertNull(shadow.getNextStartedActivity());
        // Tears the activity down so its grid and loaders are released.
        controller.pause().stop().destroy();
    }

    @Test
    public void cropRequestForwardsPickToCropper() {
        // A cropping app is installed.
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        // Implicit startActivity resolution needs the DEFAULT category and a content scheme
        // matching the picked item's URI.
        crop.addCategory(Intent.CATEGORY_DEFAULT);
        crop.addDataScheme("content");
        ComponentName cropper = new ComponentName("com.example.crop", "com.example.crop.Crop");
        Shadows.shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(cropper);
        Shadows.shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(cropper, crop);

        // The crop extra requests cropping, and outputX is expected to be copied unchanged onto
        // the crop intent.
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
        // With FORWARD_RESULT the cropper's result goes straight to the picker's caller, so the
        // picker can set RESULT_OK and finish at once.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void missingPickCancels() {
        PickerActivity picker = start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        // A null pick finishes the picker with RESULT_CANCELED and returns no data.
        picker.onItemPicked(null);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(picker).getResultCode());
    }
}
