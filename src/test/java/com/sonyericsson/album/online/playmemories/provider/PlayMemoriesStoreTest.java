/*
 * Checks the persisters against the provider that setUp registers, reading results back through
 * QueryFacade helpers and raw cursor counts. setUp first inserts one owner user, and newItem
 * stamps that user's database id on every item it builds, so queries that join items to users find
 * a match. Each test runs its persisters in sequence and asserts on the provider state after each
 * step, so later assertions rely on the earlier writes having succeeded.
 */
package com.sonyericsson.album.online.playmemories.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionItemPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemsPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UserPersister;
import com.sonyericsson.album.provider.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The sync's store: what a sync persists (users, items, collections and their links) is read back
 * through the PlayMemories provider by the queries the screens and uploads use.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMemoriesStoreTest {

    /**
     * Resolver of the Robolectric application, routed to the provider registered in setUp and
     * shared by count and every persister in the tests.
     */
    private ContentResolver mResolver;
    /**
     * Database id the provider gave the owner in setUp; newItem sets it as each item's user id.
     */
    private long mUserId;

    @Before
    public void setUp() {
        // Registers the provider under its authority so resolver calls on its URIs reach it.
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        User owner = new User().setOnlineId("user-1").setName("Owner");
        // getDbId is read only after this insert succeeds, since the insert is where the owner
        // gets its database id.
        assertTrue(new UserPersister(mResolver, owner).insert().isOk());
        mUserId = owner.getDbId();
    }

    private Item newItem(String onlineId, String mimeType, String hash) {
        // Fills every field the queries read; the URLs are built from the online id, so "photo-1"
        // gives .../photo-1, .../photo-1/small and .../photo-1/screen. Date taken is fixed at 1000
        // and visibility at 1.
        return new Item().setOnlineId(onlineId).setMimeType(mimeType).setHashCode(hash)
                .setData("https://example.invalid/" + onlineId)
                .setThumbData("https://example.invalid/" + onlineId + "/small")
                .setScreenThumbData("https://example.invalid/" + onlineId + "/screen")
                .setTitle(onlineId).setDateTaken(1000L).setUserId(mUserId).setVisibility(1);
    }

    /**
     * Counts all rows under a URI with no projection, selection or sort; the finally closes the
     * cursor even if getCount throws.
     */
    private int count(android.net.Uri uri) {
        Cursor c = mResolver.query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void syncedItemsAreReadBackByHashAndWithTheirOwner() {
        // Two items with different MIME types in one insert, so the hash lookup below has to pick
        // the second row and not the first.
        Result result = new ItemsPersister(mResolver, Arrays.asList(
                newItem("photo-1", "image/jpeg", "hash-1"),
                newItem("clip-1", "video/mp4", "hash-2"))).insert();
        assertTrue(result.isOk());

        Item found = QueryFacade.getItemFromHash(mResolver, "hash-2");
        assertEquals("clip-1", found.getOnlineId());
        assertEquals("video/mp4", found.getMimeType());

        // This URI joins each item to its user, so the user's "name" column comes back beside the
        // item id; sorting by item_online_id puts "clip-1" before "photo-1".
        Cursor c = mResolver.query(Items.CONTENT_URI_ITEMS_WITH_USERS,
                new String[] {"item_online_id", "name"}, null, null, "item_online_id");
        try {
            assertEquals(2, c.getCount());
            // First row is clip-1 because of the sort, and its owner's name is the one inserted in
            // setUp.
            c.moveToFirst();
            assertEquals("clip-1", c.getString(0));
            assertEquals("Owner", c.getString(1));
        } finally {
            c.close();
        }
    }

    @Test
    public void aSecondSyncUpdatesByOnlineIdAndSkipsFilesThatAreNoMedia() {
        // First sync stores photo-1 with hash h1.
        new ItemsPersister(mResolver, Arrays.asList(newItem("photo-1", "image/jpeg", "h1")))
                .insert();
        Item renamed = newItem("photo-1", "image/jpeg", "h1").setTitle("renamed");
        Item document = newItem("doc-1", "application/pdf", "h3");
        // insertOrUpdate matches photo-1 by its online id and updates that row, while the PDF is
        // not stored.
        assertTrue(new ItemsPersister(mResolver, Arrays.asList(renamed, document))
                .insertOrUpdate().isOk());

        // One row, not two or three: the renamed copy replaced photo-1 instead of duplicating it,
        // and doc-1 was skipped.
        assertEquals(1, count(Items.CONTENT_URI));
        assertEquals("renamed", QueryFacade.getItem(mResolver, "photo-1").getTitle());
        // Not found gives an empty item, never null.
        assertNull(QueryFacade.getItem(mResolver, "doc-1").getOnlineId());
    }

    @Test
    public void collectionCountsVisibleLinksAndDropsTheLinksOfDeletedItems() {
        // Three items to link; one is hidden later and one is deleted, so the visible count goes
        // 3, then 2, then 1.
        Item shown = newItem("photo-1", "image/jpeg", "h1");
        Item hidden = newItem("photo-2", "image/jpeg", "h2");
        Item gone = newItem("photo-3", "image/jpeg", "h3");
        new ItemsPersister(mResolver, Arrays.asList(shown, hidden, gone)).insert();

        Collection collection = new Collection().setOnlineId("album-1").setTitle("Trip")
                .setOwnerOnlineId("user-1").setVisibility(1);
        assertTrue(new CollectionPersister(mResolver, collection).insert().isOk());
        // The owner is found from the owner's online id.
        assertEquals(Long.valueOf(mUserId), collection.getUserId());

        // One link row for each added item, three rows for this collection.
        assertTrue(new CollectionItemPersister(mResolver, new CollectionItem(collection)
                .addItem(shown).addItem(hidden).addItem(gone)).insert().isOk());
        // Database id filled by the collection insert above; the count and link lookup key on it.
        long collectionId = collection.getDbId();
        assertEquals(3, QueryFacade.getCollectionItemsCount(mResolver, collectionId));
        // A link hidden by a later sync no longer counts.
        CollectionItem link = QueryFacade.getCollectionItem(mResolver, collectionId,
                hidden.getDbId());
        // Updates the link read back from the provider, now with visibility 0; the count drops
        // from 3 to 2 while the row itself stays stored.
        assertTrue(new CollectionItemPersister(mResolver, link.setVisibility(0)).update().isOk());
        assertEquals(2, QueryFacade.getCollectionItemsCount(mResolver, collectionId));
        // Linking again adds nothing.
        new CollectionItemPersister(mResolver, new CollectionItem(collection).addItem(shown))
                .insert();
        // Still three link rows in total: re-linking shown added no duplicate, and the hidden link
        // is still stored.
        assertEquals(3, count(CollectionItems.CONTENT_URI));

        // Deleting the item also removes its link row.
        new ItemsPersister(mResolver, Arrays.asList(gone)).delete();
        // One: shown is still visible, hidden stays excluded, and the link of the deleted item is
        // gone.
        assertEquals(1, QueryFacade.getCollectionItemsCount(mResolver, collectionId));
        // Two link rows remain, shown's and hidden's.
        assertEquals(2, count(CollectionItems.CONTENT_URI));
        assertNull(QueryFacade.getItem(mResolver, "photo-3").getOnlineId());
    }
}
