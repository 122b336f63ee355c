/*
 * Fills the PlayMemories provider with two users and five items, each set up to fall in or out of
 * particular queries. Each test then runs queries built by PlayMemoriesQueryPropertiesBuilder
 * through the content resolver and compares the online ids that come back. setUp runs before every
 * test, so all tests see the same rows. The helpers turn a QueryData's URI, projection, selection,
 * arguments and sort order into one resolver query and read item_online_id in cursor order.
 */
package com.sonyericsson.album.online.playmemories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.Indices;
import com.sonyericsson.album.aggregator.properties.QueryData;
import com.sonyericsson.album.aggregator.properties.QueryProperties;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemsPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.UserPersister;
import com.sonyericsson.album.rating.Ratings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * The online photo screens' queries: each content type of the query builder selects its rows of
 * the synced store through the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMemoriesQueryTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Registers the provider under its authority so the persisters and the built queries both
        // reach it through the application's resolver.
        Robolectric.setupContentProvider(PlayMemoriesProvider.class, PlayMemoriesProvider.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The signed-in account is stored as user 0, a friend gets the next id.
        new UserPersister(mResolver, new User().setDbId(0L).setOnlineId("me").setName("Me"))
                .insert();
        // No database id is set here; getDbId() is read after the insert, so the friends item
        // links to whatever id the insert assigned.
        User friend = new User().setOnlineId("friend").setName("Friend");
        new UserPersister(mResolver, friend).insert();

        // Favorite is top rated and online only, clip is a video that also exists on the phone,
        // secret is made private below, hidden has visibility 0 and friends belongs to the other
        // user. The differing dates taken make the sort order visible.
        new ItemsPersister(mResolver, Arrays.asList(
                item("favorite", "image/jpeg", 3000L, 0L)
                        .setRating(Ratings.HIGHEST_FAVORITE.getScore()).setExistsLocally(false),
                item("clip", "video/mp4", 2000L, 0L).setExistsLocally(true),
                item("secret", "image/jpeg", 4000L, 0L),
                item("hidden", "image/jpeg", 5000L, 0L).setVisibility(0),
                item("friends", "image/jpeg", 6000L, friend.getDbId()))).insert();
        // The private flag is written straight to the is_private column after the insert, matching
        // the row by its online id.
        ContentValues privateValues = new ContentValues();
        privateValues.put("is_private", 1);
        mResolver.update(Items.CONTENT_URI, privateValues, "item_online_id=?",
                new String[] {"secret"});
    }

    private static Item item(String onlineId, String mimeType, long dateTaken, long userId) {
        return new Item().setOnlineId(onlineId).setMimeType(mimeType).setDateTaken(dateTaken)
                .setData("https://example.invalid/" + onlineId)
                .setThumbData("https://example.invalid/" + onlineId + "/small")
                .setScreenThumbData("https://example.invalid/" + onlineId + "/screen")
                .setUserId(userId).setVisibility(1);
    }

    private List<String> onlineIds(QueryData data) {
        List<String> ids = new ArrayList<>();
        Cursor c = mResolver.query(data.getUri(), data.getProjection(), data.getSelection(),
                data.getSelectionArgs(), data.getSortOrder());
        try {
            // getColumnIndexOrThrow fails the test if the built projection leaves out
            // item_online_id. Ids are kept in cursor order, so the assertions also check sorting.
            int ix = c.getColumnIndexOrThrow("item_online_id");
            while (c.moveToNext()) {
                ids.add(c.getString(ix));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private List<String> query(ContentTypes type) {
        // Builds the query for one content type without setting any content flags.
        return onlineIds(new PlayMemoriesQueryPropertiesBuilder().contentType(type).build()
                .getQueryData());
    }

    @Test
    public void libraryListsTheAccountsVisiblePublicItemsNewestFirst() {
        QueryProperties properties = new PlayMemoriesQueryPropertiesBuilder()
                .contentType(ContentTypes.ALL_CONTENT).build();
        // Of the five rows, only favorite (3000) and clip (2000) pass: secret is private, hidden
        // has visibility 0 and friends belongs to the other user. The newer date comes first.
        assertEquals(Arrays.asList("favorite", "clip"), onlineIds(properties.getQueryData()));
        // Every row is tagged with the provider's authority and the online album type.
        assertEquals(PlayMemoriesProvider.AUTHORITY,
                properties.getValueTranslator().getString(Indices.AUTHORITY, null));
        assertEquals(4, properties.getValueTranslator().getInt(Indices.ALBUM_TYPE, null));
    }

    @Test
    public void eachContentTypeSelectsItsOwnRows() {
        assertEquals(Arrays.asList("clip"), query(ContentTypes.VIDEOS));
        assertEquals(Arrays.asList("favorite"), query(ContentTypes.FAVORITES));
        // HIDDEN selects the row marked is_private, not the row stored with visibility 0.
        assertEquals(Arrays.asList("secret"), query(ContentTypes.HIDDEN));
        assertEquals(7, new PlayMemoriesQueryPropertiesBuilder()
                .contentType(ContentTypes.FAVORITES).build().getValueTranslator()
                .getInt(Indices.ALBUM_TYPE, null));
    }

    @Test
    public void onlineOnlyFlagLeavesOutItemsThatAlsoExistOnThePhone() {
        QueryData data = new PlayMemoriesQueryPropertiesBuilder()
                .contentType(ContentTypes.ALL_CONTENT)
                .contentFlags(EnumSet.of(ContentFlags.EXIST_ONLINE_ONLY)).build().getQueryData();
        // Clip drops out because it was stored as existing locally; favorite was stored with
        // exists-locally false.
        assertEquals(Arrays.asList("favorite"), onlineIds(data));
    }

    @Test
    public void aContentTypeWithoutOnlineItemsIsRefused() {
        try {
            // The refusal comes from contentType() itself, before build() is ever called.
            new PlayMemoriesQueryPropertiesBuilder().contentType(ContentTypes.LOCAL_ALL);
            fail("local content has no online query");
        } catch (IllegalArgumentException expected) {
            // The message names the type.
            assertEquals("Unknown type: LOCAL_ALL", expected.getMessage());
        }
    }
}
