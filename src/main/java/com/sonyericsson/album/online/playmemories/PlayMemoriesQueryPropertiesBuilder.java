/*
 * Configures a QueryProperties builder for items served by the PlayMemories provider. The
 * constructor fixes the authority, index map, date-taken ordering and one projection shared by all
 * content types. contentType then picks the URI, base URIs, selection and sort order for each
 * supported type. contentFlags can further narrow the selection to items that exist only online.
 * The selection strings are built from constant fragments in the nested holder classes, so a
 * change to a shared fragment affects every selection built on it.
 */
package com.sonyericsson.album.online.playmemories;

import com.sonyericsson.album.adapter.PlayMemoriesIndicesMap;
import com.sonyericsson.album.adapter.PrivateHelper;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.properties.Indices;
import com.sonyericsson.album.aggregator.properties.QueryProperties;
import com.sonyericsson.album.aggregator.properties.ValueTranslator;
import com.sonyericsson.album.online.playmemories.provider.CollectionItems;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.rating.Ratings;
import com.sonyericsson.album.util.UriData;

import java.util.EnumSet;

/**
 * A query builder specific for PlayMemories Online.
 */
public class PlayMemoriesQueryPropertiesBuilder extends QueryProperties.Builder {

    /**
     * Construct a builder for PlayMemories Online.
     */
    public PlayMemoriesQueryPropertiesBuilder() {
        // Through statics, every row of every query built here reports the PlayMemories provider
        // authority.
        statics(Indices.AUTHORITY, PlayMemoriesProvider.AUTHORITY);
        indiceMap(new PlayMemoriesIndicesMap());
        orderingIndice(Indices.DATE_TAKEN);
        projection(ProjectionPlayMemories.ONLINE);
    }

    @Override
    public QueryProperties.Builder contentType(ContentTypes type) {
        // The superclass handles the type first. The settings below are then applied on top of it.
        super.contentType(type);
        switch (type) {
            case ALL_CONTENT:
                // ALL_CONTENT, PLACES, VIDEOS and HIDDEN share album type 4 and the same URIs, and
                // differ only in their selection. FAVORITES uses 7.
                statics(Indices.ALBUM_TYPE, Integer.valueOf(4));
                baseUri(BaseUrisPlayMemories.ITEMS);
                uri(Items.CONTENT_URI_ITEMS_WITH_USERS);
                selection(SelectionPlayMemories.ALL_PUBLIC_ITEMS);
                sortOrder(SortOrderPlayMemories.ITEMS);
                break;
            // The only case that sets no ALBUM_TYPE static and queries the collection-item URI
            // rather than items with users.
            case COLLECTION_ITEMS:
                uri(Collections.CONTENT_URI_ITEMS_IN_COLLECTION);
                baseUri(BaseUrisPlayMemories.ITEMS);
                selection(SelectionPlayMemories.ALL_COLLECTION_ITEMS);
                sortOrder(SortOrderPlayMemories.ITEMS);
                break;
            case FAVORITES:
                statics(Indices.ALBUM_TYPE, Integer.valueOf(7));
                baseUri(BaseUrisPlayMemories.ITEMS);
                uri(Items.CONTENT_URI_ITEMS_WITH_USERS);
                selection(SelectionPlayMemories.FAVORITES);
                sortOrder(SortOrderPlayMemories.ITEMS);
                break;
            case PLACES:
                statics(Indices.ALBUM_TYPE, Integer.valueOf(4));
                baseUri(BaseUrisPlayMemories.ITEMS);
                uri(Items.CONTENT_URI_ITEMS_WITH_USERS);
                selection(SelectionPlayMemories.PLACES);
                sortOrder(SortOrderPlayMemories.ITEMS);
                break;
            case VIDEOS:
                statics(Indices.ALBUM_TYPE, Integer.valueOf(4));
                baseUri(BaseUrisPlayMemories.ITEMS);
                uri(Items.CONTENT_URI_ITEMS_WITH_USERS);
                selection(SelectionPlayMemories.VIDEOS);
                sortOrder(SortOrderPlayMemories.ITEMS);
                break;
            case HIDDEN:
                statics(Indices.ALBUM_TYPE, Integer.valueOf(4));
                baseUri(BaseUrisPlayMemories.ITEMS);
                uri(Items.CONTENT_URI_ITEMS_WITH_USERS);
                selection(SelectionPlayMemories.ALL_PRIVATE_ITEMS);
                sortOrder(SortOrderPlayMemories.ITEMS);
                break;
            // Any type without a case here is rejected, so no query is built with an unset URI or
            // selection.
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
        return this;
    }

    @Override
    public QueryProperties.Builder contentFlags(EnumSet<ContentFlags> contentFlags) {
        super.contentFlags(contentFlags);
        // EXIST_ONLINE_ONLY appends " AND exists_locally = 0", leaving only items with no local
        // copy. Other flags add nothing here.
        if (contentFlags.contains(ContentFlags.EXIST_ONLINE_ONLY)) {
            appendSelection(SelectionPlayMemories.AND_DOES_NOT_EXIST_LOCALLY);
        }
        return this;
    }

    /**
     * Gives every row of the query the same value for the index, merged into the builder's
     * value translator.
     */
    private void statics(Indices indice, Object value) {
        valueTranslator(new ValueTranslator().put(indice, new ValueTranslator.StaticValue(value)));
    }

    private static class ProjectionPlayMemories {
        /**
         * The column list used for every content type. Only _id is qualified through
         * Items.withName.
         */
        private static final String[] ONLINE = {
                Items.withName("_id"),
                "data",
                "item_date_modified",
                "item_date_taken",
                "exists_locally",
                "thumbnail_orientation",
                "small_thumb_data",
                "file_name",
                "file_type",
                "file_size",
                "hash_code",
                "height",
                "is_private",
                "mime_type",
                "latitude",
                "longitude",
                "item_online_id",
                "orientation",
                "small_thumb_data",
                "screen_thumb_data",
                "item_title",
                "width",
                "rating",
                "avatar_url_date_modified",
                "name",
                "user_online_id"
        };
    }

    private static final class BaseUrisPlayMemories {
        /**
         * Every content type that sets base URIs uses this same list of three.
         */
        static final UriData[] ITEMS = {
                new UriData(Items.CONTENT_URI),
                new UriData(CollectionItems.CONTENT_URI),
                new UriData(Collections.CONTENT_URI),
        };
    }

    private static final class SortOrderPlayMemories {
        /**
         * Newest first. Items with the same date taken fall back to descending item _id, so their
         * order does not vary between queries.
         */
        static final String ITEMS = "item_date_taken DESC, " + Items.withName("_id") + " DESC";
    }

    private static final class SelectionPlayMemories {
        /**
         * The leading space and AND let it be appended directly to an existing selection.
         */
        private static final String AND_DOES_NOT_EXIST_LOCALLY = " AND exists_locally = 0";
        /**
         * The base condition is items-table visibility 1 and user_id 0. Every item selection
         * except ALL_COLLECTION_ITEMS builds on it.
         */
        private static final String ALL = Items.withName("visibility")
                + " = 1 AND user_id = 0";
        private static final String ALL_PUBLIC_ITEMS = ALL + " AND "
                + PrivateHelper.IS_NOT_PRIVATE_PMO;
        private static final String ALL_PRIVATE_ITEMS = ALL + " AND "
                + PrivateHelper.IS_PRIVATE_PMO;
        /**
         * Checks visibility on the collection items table instead, with no user_id condition.
         */
        private static final String ALL_COLLECTION_ITEMS = CollectionItems
                .withName("visibility") + " = 1 AND "
                + PrivateHelper.IS_NOT_PRIVATE_PMO;
        /**
         * Both rating bounds are inclusive and come from Ratings scores, so changing those scores
         * changes which items count as favorites.
         */
        private static final String FAVORITES = ALL_PUBLIC_ITEMS + " AND rating>="
                + Ratings.LOWEST_FAVORITE.getScore() + " AND rating<="
                + Ratings.HIGHEST_FAVORITE.getScore();
        /**
         * An item with either coordinate equal to 0 is left out of PLACES.
         */
        private static final String PLACES = ALL_PUBLIC_ITEMS
                + " AND latitude != 0 AND longitude != 0";
        /**
         * LIKE 'video/%' matches any MIME type starting with video/, such as video/mp4, but not
         * image/jpeg.
         */
        private static final String VIDEOS = ALL_PUBLIC_ITEMS + " AND mime_type LIKE 'video/%'";
    }

}
