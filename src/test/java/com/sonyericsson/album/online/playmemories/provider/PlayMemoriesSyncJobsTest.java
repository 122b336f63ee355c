package com.sonyericsson.album.online.playmemories.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemsPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UserPersister;
import com.sonyericsson.album.online.sync.PlayMemoriesSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

/**
 * Sync: the sync service runs a queued task on its worker and stops itself when the queue is
 * done. The clear-database task wipes the store only when signed out; while PlayMemories is
 * unavailable (as here: no availability answer without the server) the provider keeps answering
 * with the synced rows. The sync tasks that fetch from the server stop at their first request
 * and are not run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMemoriesSyncJobsTest {

    @Test
    public void clearTaskKeepsTheStoreWhilePlayMemoriesIsUnavailable() throws Exception {
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        User owner = new User().setOnlineId("user-1").setName("Owner");
        assertTrue(new UserPersister(resolver, owner).insert().isOk());
        assertTrue(new ItemsPersister(resolver, Arrays.asList(new Item().setOnlineId("photo-1")
                .setMimeType("image/jpeg").setHashCode("hash-1")
                .setData("https://example.invalid/photo-1")
                .setThumbData("https://example.invalid/photo-1/small")
                .setScreenThumbData("https://example.invalid/photo-1/screen").setTitle("photo-1")
                .setDateTaken(1000L).setUserId(owner.getDbId()).setVisibility(1))).insert().isOk());
        assertEquals(1, count(resolver, Items.CONTENT_URI));
        assertEquals(PlayMemoriesState.UNAVAILABLE,
                PlayMemoriesState.getState(RuntimeEnvironment.getApplication()));

        Intent intent = new Intent("com.sonyericsson.album.online.sync.CLEAR_DATABASE");
        ServiceController<PlayMemoriesSyncService> controller =
                Robolectric.buildService(PlayMemoriesSyncService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(1, count(resolver, Items.CONTENT_URI));
        assertEquals("photo-1", QueryFacade.getItemFromHash(resolver, "hash-1").getOnlineId());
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
