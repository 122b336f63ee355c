package com.sonyericsson.album.online.playmemories.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UserPersister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collections: the picker lists the synced collections the items can go to, and the pick hands
 * the items to the add-to-collection service. The service's operation talks to the PlayMemories
 * server and is not run.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

    private static void addCollection(ContentResolver resolver, String onlineId, String title, int type) {
        assertTrue(new CollectionPersister(resolver, new Collection().setOnlineId(onlineId).setTitle(title)
                .setType(type).setOwnerOnlineId("user-1").setVisibility(1)).insert().isOk());
    }

    @Test
    public void pickerListsOtherCollectionsAndThePickStartsTheService() throws Exception {
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertTrue(new UserPersister(resolver, new User().setOnlineId("user-1").setName("Owner"))
                .insert().isOk());
        addCollection(resolver, "album-1", "Trip", 1);
        addCollection(resolver, "album-2", "Beach", 1);
        addCollection(resolver, "story-1", "Highlights", 2);

        ArrayList<Uri> photos = new ArrayList<Uri>(Arrays.asList(
                Uri.parse("content://media/external/images/media/7")));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putParcelableArrayListExtra(AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD, photos)
                .putStringArrayListExtra(AddToCollectionConstants.EXTRA_ONLINE_IDS_TO_ADD,
                        new ArrayList<String>())
                .putExtra(AddToCollectionConstants.EXTRA_COLLECTION_ID, "album-1");
        ActivityController<PickerActivity> controller =
                Robolectric.buildActivity(PickerActivity.class, start).setup();
        PickerActivity picker = controller.get();
        ListView list = (ListView) picker.findViewById(R.id.album_list);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(list.getAdapter());
        // The library entry, then the type 1 collections except the one already shown.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Beach", ((CollectionData) list.getAdapter().getItem(1)).getName());

        list.setItemChecked(1, true);
        picker.findViewById(R.id.done_button).performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent picked = shadow.getResultIntent();
        assertEquals("album-2", picked.getStringExtra(AddToCollectionConstants.EXTRA_COLLECTION_ID));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AddToCollectionHelper.onActivityResult(caller, picked);
        Intent service = shadowOf(caller).getNextStartedService();
        assertEquals(AddToCollectionService.class.getName(), service.getComponent().getClassName());
        assertEquals(AddToCollectionConstants.ACTION_ADD_TO_COLLECTION, service.getAction());
        assertEquals("album-2", service.getStringExtra(AddToCollectionConstants.EXTRA_COLLECTION_ID));
        assertEquals(photos, service.getParcelableArrayListExtra(
                AddToCollectionConstants.EXTRA_CONTENT_URIS_TO_UPLOAD));
    }
}
