package com.sonyericsson.album.online.playmemories.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.adapter.PrivateHelper;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.ModifiedPendingData;
import com.sonyericsson.album.online.playmemories.provider.syncer.Request;
import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;

import java.util.HashMap;

/**
 * Facade for Playmemories Online related queries to make client code more
 * readable.
 */
public final class QueryFacade {
    /**
     * Each "?" is bound in order from the selectionArgs passed with the selection, so values never
     * enter the SQL text. The number of "?" must match the length of that array.
     */
    private static final String SELECTION_COLLECTION_ITEM_IDS =
            "collection_id=? AND item_id=?";
    private static final String SELECTION_ACCOUNT_USER_TRANSACTION_ID =
            "account_user_id=?";

    private static final String SELECTION_COLLECTION_TRANSACTION_ID =
            "collection_id=?";
    private static final String SELECTION_COLLECTION_ITEMS_TRANSACTION_ID =
            "collection_items_id=?";
    private static final String SELECTION_ITEM_TRANSACTION_ID =
            "item_id=?";

    private static final String SELECTION_USER_ONLINE_ID =
            "user_online_id=?";
    private static final String SELECTION_COLLECTION_ONLINE_ID =
            "collection_online_id=?";
    private static final String SELECTION_ITEM_ONLINE_ID =
            "item_online_id=?";
    private static final String SELECTION_ITEM_HASH =
            "hash_code=?";
    /**
     * Both url and method must match. Because url is unique in the requests table, this finds at
     * most one row, and none if the stored method differs.
     */
    private static final String SELECTION_REQUESTS =
            "url=?" + " AND " + "method=?";
    /**
     * A literal filter with no "?", so getModifiedPendingData passes null selectionArgs. Only
     * pending rows of transaction type 2 are read.
     */
    private static final String SELECTION_ITEMS_PENDING_TYPE =
            "transaction_type=2";
    /**
     * Qualified with the collection items table name so that visibility is read from that table in
     * the items-in-collection query, which also projects a qualified items column.
     */
    private static final String SELECTION_VISIBLE_COLLECTION_ITEM_IDS =
            CollectionItems.withName("visibility") + " = 1 AND " +
                    PrivateHelper.IS_NOT_PRIVATE_PMO;

    /**
     * Only static helpers. When the cursor is null or empty, every lookup returns a newly built
     * object with default fields, never null. Callers can tell "not found" only from those unset
     * fields.
     */
    private QueryFacade() {
    }

    /**
     * Queries passed collection online id.
     * 
     * @param resolver The ContentResolver to be used.
     * @param onlineId The Collection online id to be queried.
     * @return The queried Collection.
     */
    public static Collection getCollection(ContentResolver resolver, String onlineId) {
        // Returned unchanged when nothing matches, with all fields at their defaults.
        Collection collection = new Collection();
        String[] selectionArgs = new String[] {
            onlineId
        };
        Cursor c = QueryWrapper.query(
                resolver,
                Collections.CONTENT_URI,
                null,
                SELECTION_COLLECTION_ONLINE_ID,
                selectionArgs);
        if (c != null) {
            try {
                // Only the first matching row is read. Any further rows with the same online id
                // are ignored.
                if (c.moveToFirst()) {
                    // The null projection returns every column. Each name below must exist, or
                    // getColumnIndexOrThrow throws IllegalArgumentException, and the finally block
                    // still closes the cursor.
                    int dateCreatedIx = c.getColumnIndexOrThrow("collection_date_created");
                    int dateModifiedIx =
                            c.getColumnIndexOrThrow("collection_date_modified");
                    int descriptionIx = c.getColumnIndexOrThrow("collection_description");
                    int onlineIdIx = c.getColumnIndexOrThrow("collection_online_id");
                    int userIdIx = c.getColumnIndexOrThrow("user_id");
                    int userOnlineIdIx = c.getColumnIndexOrThrow("user_online_id");
                    int recipientsCountIx =
                            c.getColumnIndexOrThrow("total_recipient_count");
                    int titleIx = c.getColumnIndexOrThrow("collection_title");
                    int typeIx = c.getColumnIndexOrThrow("collection_type");

                    collection.setDateCreated(c.getLong(dateCreatedIx))
                            .setDateModified(c.getLong(dateModifiedIx))
                            .setDescription(c.getString(descriptionIx))
                            .setOnlineId(c.getString(onlineIdIx))
                            .setUserId(c.getLong(userIdIx))
                            .setOwnerOnlineId(c.getString(userOnlineIdIx))
                            .setRecipientsCount(c.getInt(recipientsCountIx))
                            .setTitle(c.getString(titleIx))
                            .setType(c.getInt(typeIx));
                }
            } finally {
                c.close();
            }
        }

        return collection;
    }

    /**
     * Queries passed user online id.
     * 
     * @param resolver The ContentResolver to be used.
     * @param onlineId The User online id to be queried.
     * @return The queried User.
     */
    public static User getUser(ContentResolver resolver, String onlineId) {
        return getUser(resolver, SELECTION_USER_ONLINE_ID, new String[] {
            onlineId
        });
    }

    /**
     * Queries passed user online id or email.
     * 
     * @param resolver The ContentResolver to be used.
     * @param userToFind The user to find its online id and/or email.
     * @return The queried User.
     */
    public static User getUser(ContentResolver resolver, User userToFind) {
        // The online id takes precedence. The email lookup runs only when the online id is null or
        // empty.
        String userOnlineId = userToFind.getOnlineId();
        if (!TextUtils.isEmpty(userOnlineId)) {
            return getUser(resolver, userOnlineId);
        } else {
            return getUser(resolver, "email=?",
                    new String[] {
                        userToFind.getEmail()
                    });
        }
    }

    /**
     * Queries passed using url and method.
     * 
     * @param resolver The ContentResolver to be used.
     * @param url The Url to be queried.
     * @param method The Method to be queried.
     * @return The queried Request.
     */
    public static Request getRequest(ContentResolver resolver, String url, String method) {
        Request request = new Request();
        String[] selectionArgs = new String[] {
                url, method
        };
        Cursor c = QueryWrapper.query(
                resolver,
                Requests.CONTENT_URI,
                null,
                SELECTION_REQUESTS,
                selectionArgs);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int etagIx = c.getColumnIndexOrThrow(Requests.Columns.ETAG);
                    int methodIx = c.getColumnIndexOrThrow(Requests.Columns.METHOD);
                    request.setEtag(c.getString(etagIx));
                    request.setMethod(c.getString(methodIx));
                    // The url comes from the argument, not the cursor. It equals the stored value
                    // because the selection required equality on it.
                    request.setUrl(url);
                }
            } finally {
                c.close();
            }
        }
        return request;
    }

    /**
     * Queries passed hash.
     * 
     * @param resolver The ContentResolver to be used.
     * @param hash The hash to be queried.
     * @return The queried Item.
     */
    public static Item getItemFromHash(ContentResolver resolver, String hash) {
        String[] selectionArgs = new String[] {
            hash
        };
        Cursor c = QueryWrapper.query(
                resolver,
                Items.CONTENT_URI,
                null,
                SELECTION_ITEM_HASH,
                selectionArgs);
        // createItem takes over this cursor and closes it.
        return createItem(c);
    }

    /**
     * Queries passed item online id.
     * 
     * @param resolver The ContentResolver to be used.
     * @param onlineId The Item online id to be queried.
     * @return The queried Item.
     */
    public static Item getItem(ContentResolver resolver, String onlineId) {
        String[] selectionArgs = new String[] {
            onlineId
        };
        Cursor c = QueryWrapper.query(
                resolver,
                Items.CONTENT_URI,
                null,
                SELECTION_ITEM_ONLINE_ID,
                selectionArgs);
        return createItem(c);
    }

    /**
     * Queries passed item local database id.
     * 
     * @param resolver The ContentResolver to be used.
     * @param id The Item local database id to be queried.
     * @return The queried Item.
     */
    public static Item getItem(ContentResolver resolver, long id) {
        // Appends the id as the last path segment. For example, id 42 adds "/42" to
        // Items.CONTENT_URI.
        Uri uri = ContentUris.withAppendedId(
                Items.CONTENT_URI,
                id);
        Cursor c = QueryWrapper.query(resolver, uri);
        return createItem(c);
    }

    /**
     * Queries passed item URI.
     * 
     * @param resolver The ContentResolver to be used.
     * @param uri The Item URI to be queried.
     * @return The queried Item.
     */
    public static Item getItem(ContentResolver resolver, Uri uri) {
        // The uri may point to any query whose first row carries every column that createItem
        // reads.
        Cursor c = QueryWrapper.query(resolver, uri);
        return createItem(c);
    }

    /**
     * Returns a hash map of the items present in the ItemsPendingTransactions table, with the
     * online_id as key. Which fields that are available for returning depends on the fields
     * stored in ItemsPendingTransactions.
     * 
     * @param resolver The ContentResolver that is used for the query to the content provider.
     * @return A hash map of the items in the ItemsPendingTransactions table, keyed by online_id.
     */
    public static HashMap<String, ModifiedPendingData> getModifiedPendingData(
            ContentResolver resolver) {
        // Empty when the query returns no cursor or no rows.
        HashMap<String, ModifiedPendingData> modifiedDataMap
            = new HashMap<String, ModifiedPendingData>();

        // item_id is qualified with the pending-transactions table because this URI joins that
        // table with items. The cursor still exposes the column as "item_id" below.
        final String[] modifiedItemProjection = new String[] {
                ItemsPendingTransactions.withName("item_id"),
                "transaction_date",
                "rating",
                "item_online_id",
                "orientation",
                "longitude",
                "latitude"
        };

        // Sorted by item_id. When two rows share an online id, the row with the higher item_id is
        // put last and overwrites the earlier map entry.
        Cursor itemsPendingCursor = QueryWrapper.query(
                resolver,
                ItemsPendingTransactions.CONTENT_URI_PENDING_ITEMS_WITH_ITEMS,
                modifiedItemProjection,
                SELECTION_ITEMS_PENDING_TYPE,
                null,
                "item_id");

        if (itemsPendingCursor != null) {
            try {
                int idxItemId = itemsPendingCursor.getColumnIndex("item_id");
                int idTransactionDate = itemsPendingCursor.getColumnIndex(
                        "transaction_date");
                int ratingIx = itemsPendingCursor.getColumnIndexOrThrow("rating");
                int onlineIx = itemsPendingCursor.getColumnIndexOrThrow("item_online_id");
                int orientationIx = itemsPendingCursor.getColumnIndexOrThrow(
                        "orientation");
                int longitudeIx = itemsPendingCursor.getColumnIndexOrThrow(
                        "longitude");
                int latitudeIx = itemsPendingCursor.getColumnIndexOrThrow(
                        "latitude");

                // moveToNext from the initial position -1 visits every row, so an empty cursor
                // yields an empty map.
                while (itemsPendingCursor.moveToNext()) {
                    Item item = new Item();
                    item.setRating(itemsPendingCursor.getInt(ratingIx))
                            .setOnlineId(itemsPendingCursor.getString(onlineIx))
                            .setOrientation(itemsPendingCursor.getInt(orientationIx))
                            .setLongitude(itemsPendingCursor.getDouble(longitudeIx))
                            .setLatitude(itemsPendingCursor.getDouble(latitudeIx));
                    Transaction transaction = new Transaction();
                    // The foreign id is the local item row id. The type is not read because the
                    // selection already fixes it to 2.
                    transaction.setForeignId(itemsPendingCursor.getLong(idxItemId))
                            .setTransactionDate(itemsPendingCursor.getLong(idTransactionDate));

                    ModifiedPendingData modifiedPendingData =
                            new ModifiedPendingData(item, transaction);
                    // Keyed by online id, so a duplicate replaces the earlier entry, and a null
                    // online id becomes the single null key the HashMap allows.
                    modifiedDataMap.put(item.getOnlineId(), modifiedPendingData);
                }

            } finally {
                itemsPendingCursor.close();
            }
        }

        return modifiedDataMap;
    }

    /**
     * Creates a Item from a cursor and assigns it to an item instance.
     *
     * @param c the cursor to read the Items from.
     * @return the item read.
     */
    private static Item createItem(Cursor c) {
        // Returned with defaults if the cursor is null or has no rows.
        Item item = new Item();
        if (c != null) {
            try {
                // Only the first row is read. The cursor must carry every column named below, or
                // an IllegalArgumentException is thrown before any field is set.
                if (c.moveToFirst()) {
                    int altitudeIx = c.getColumnIndexOrThrow("altitude");
                    int contentModifiedDateIx = c.getColumnIndexOrThrow(
                            "content_modified_date");
                    int dataIx = c.getColumnIndexOrThrow("data");
                    int dateAddedIx = c.getColumnIndexOrThrow("item_date_added");
                    int dateModifiedIx = c.getColumnIndexOrThrow("item_date_modified");
                    int dateTakenIx = c.getColumnIndexOrThrow("item_date_taken");
                    int existsLocallyIx = c.getColumnIndexOrThrow("exists_locally");
                    int fileNameIx = c.getColumnIndexOrThrow("file_name");
                    int fileSizeIx = c.getColumnIndexOrThrow("file_size");
                    int framingInfoIx = c.getColumnIndexOrThrow("framing_info");
                    int hashCodeIx = c.getColumnIndexOrThrow("hash_code");
                    int heightIx = c.getColumnIndexOrThrow("height");
                    int is3dIx = c.getColumnIndexOrThrow("is_3d");
                    int isOriginalIx = c.getColumnIndexOrThrow("is_original");
                    int isPanoramicIx = c.getColumnIndexOrThrow("is_panoramic");
                    int latitudeIx = c.getColumnIndexOrThrow("latitude");
                    int longitudeIx = c.getColumnIndexOrThrow("longitude");
                    int metadataModifiedDateIx = c.getColumnIndexOrThrow(
                            "item_meta_modified_date");
                    int mimeTypeIx = c.getColumnIndexOrThrow("mime_type");
                    int onlineIdIx = c.getColumnIndexOrThrow("item_online_id");
                    int orientationIx = c.getColumnIndexOrThrow("orientation");
                    int ratingIx = c.getColumnIndexOrThrow("rating");
                    int scoreIx = c.getColumnIndexOrThrow("score");
                    int screenThumbDataIx = c.getColumnIndexOrThrow("screen_thumb_data");
                    int thumbDataIx = c.getColumnIndexOrThrow("small_thumb_data");
                    int thumbnailOrientationIx = c.getColumnIndexOrThrow(
                            "thumbnail_orientation");
                    int titleIx = c.getColumnIndexOrThrow("item_title");
                    int uploadDateIx = c.getColumnIndexOrThrow("uploaded_date");
                    int userIdIx = c.getColumnIndexOrThrow("user_id");
                    int visibilityIx = c.getColumnIndexOrThrow("visibility");
                    int widthIx = c.getColumnIndexOrThrow("width");
                    int fileTypeIx = c.getColumnIndexOrThrow("file_type");
                    int msContentUrl = c.getColumnIndexOrThrow("ms_content_url");

                    item.setAltitude(c.getDouble(altitudeIx))
                            .setContentModifiedDate(c.getLong(contentModifiedDateIx))
                            .setData(c.getString(dataIx))
                            .setDateAdded(c.getLong(dateAddedIx))
                            .setDateModified(c.getLong(dateModifiedIx))
                            .setDateTaken(c.getLong(dateTakenIx))
                            .setExistsLocally(Utils.intToBoolean(c.getInt(existsLocallyIx)))
                            .setFileName(c.getString(fileNameIx))
                            .setFileSize(c.getLong(fileSizeIx))
                            .setFramingInfo(c.getString(framingInfoIx))
                            .setHashCode(c.getString(hashCodeIx))
                            .setHeight(c.getInt(heightIx))
                            .setIs3d(Utils.intToBoolean(c.getInt(is3dIx)))
                            .setIsOriginal(Utils.intToBoolean(c.getInt(isOriginalIx)))
                            .setIsPanoramic(Utils.intToBoolean(c.getInt(isPanoramicIx)))
                            .setLatitude(c.getDouble(latitudeIx))
                            .setLongitude(c.getDouble(longitudeIx))
                            .setMetadataModifiedDate(c.getLong(metadataModifiedDateIx))
                            .setMimeType(c.getString(mimeTypeIx))
                            .setOnlineId(c.getString(onlineIdIx))
                            .setOrientation(c.getInt(orientationIx))
                            .setRating(c.getInt(ratingIx))
                            .setScore(c.getDouble(scoreIx))
                            .setThumbData(c.getString(thumbDataIx))
                            .setThumbnailOrientation(c.getInt(thumbnailOrientationIx))
                            .setTitle(c.getString(titleIx))
                            .setUploadDate(c.getLong(uploadDateIx))
                            .setUserId(c.getLong(userIdIx))
                            .setVisibility(c.getInt(visibilityIx))
                            .setWidth(c.getInt(widthIx))
                            .setScreenThumbData(c.getString(screenThumbDataIx))
                            .setFileType(c.getInt(fileTypeIx))
                            .setMsContentUrl(c.getString(msContentUrl));
                }
            } finally {
                // This method closes the cursor it was given, so callers must neither use it nor
                // close it afterwards.
                c.close();
            }
        }
        return item;
    }

    /**
     * Queries passed collection id and item id.
     * 
     * @param resolver The ContentResolver to be used.
     * @param collectionId The collection id to be queried.
     * @param itemId The item id to be queried.
     * @return The queried collection item.
     */
    public static CollectionItem getCollectionItem(ContentResolver resolver, long collectionId,
            long itemId) {
        // A placeholder collection. Only its db id is filled from the row.
        Collection collection = new Collection();
        CollectionItem collectionItem = new CollectionItem(collection);
        String[] selectionArgs = new String[] {
                String.valueOf(collectionId), String.valueOf(itemId)
        };
        Cursor c = QueryWrapper.query(
                resolver,
                CollectionItems.CONTENT_URI,
                null,
                SELECTION_COLLECTION_ITEM_IDS,
                selectionArgs);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int idIx = c.getColumnIndexOrThrow("_id");
                    int collectionIdIx = c
                            .getColumnIndexOrThrow("collection_id");
                    int itemIdIx = c.getColumnIndexOrThrow("item_id");
                    int visibilityIx = c.getColumnIndexOrThrow("visibility");

                    // setDbId returns the collection item, so the chained call sets the wrapped
                    // collection's db id from collection_id.
                    collectionItem.setDbId(c.getLong(idIx))
                            .getCollection().setDbId(c.getLong(collectionIdIx));

                    // The item carries only its local db id. All its other fields stay at their
                    // defaults.
                    Item item = new Item().setDbId(c.getLong(itemIdIx));

                    // Nothing is added when no row matches, so the returned collection item then
                    // holds no items.
                    collectionItem.setVisibility(c.getInt(visibilityIx)).addItem(item);
                }
            } finally {
                c.close();
            }
        }

        return collectionItem;
    }

    /**
     * Queries items count in a collection.
     * 
     * @param resolver The ContentResolver to be used.
     * @param collectionDbId The collection id.
     * @return The count of items in a collection.
     */
    public static int getCollectionItemsCount(ContentResolver resolver, long collectionDbId) {
        int itemCount = 0;
        // The collection db id becomes the last path segment. For example, collection 7 appends
        // "/7".
        Uri uri = Uri.withAppendedPath(Collections.CONTENT_URI_ITEMS_IN_COLLECTION,
                String.valueOf(collectionDbId));
        // Null because the visibility filter contains no "?".
        String[] selectionArgs = null;
        Cursor nbrOfItemsCursor = QueryWrapper.query(resolver,
                uri,
                new String[] {
                        Items.withName("_id"),
                        "is_private"
                },
                SELECTION_VISIBLE_COLLECTION_ITEM_IDS,
                selectionArgs);

        if (nbrOfItemsCursor != null) {
            try {
                // The result is the number of rows with visibility 1 that pass the non-private
                // filter. It stays 0 when the query returns no cursor.
                itemCount = nbrOfItemsCursor.getCount();
            } finally {
                nbrOfItemsCursor.close();
            }
        }
        return itemCount;
    }

    /**
     * Queries passed cursor and returns corresponding user information.
     * 
     * @param c The cursor which has been already queried.
     * @return The queried AccountUser.
     */
    public static AccountUser getAccountUser(Cursor c) {
        // Unlike the other lookups, this one neither checks c for null nor closes it. The caller
        // owns the cursor, and c must not be null.
        AccountUser accountUser = new AccountUser();
        // Moves to the first row, whatever position the caller left the cursor at.
        if (c.moveToFirst()) {
            int dbIdIx = c.getColumnIndexOrThrow("_id");
            int storageSizeIx = c.getColumnIndexOrThrow("storage_size");
            int storageLimitIx = c.getColumnIndexOrThrow("storage_limit");
            int lastUpdatedDate = c.getColumnIndexOrThrow(
                    "items_last_updated_date");
            int contentThresholdIx = c.getColumnIndexOrThrow(
                    "image_content_threshold");

            // In this cursor "_id" is the account user's row id, so the user's db id is taken from
            // "user_id" instead.
            int userIdIx = c.getColumnIndexOrThrow("user_id");
            int accountStatusIx = c.getColumnIndexOrThrow("account_status");
            int accountTypeIx = c.getColumnIndexOrThrow("account_type");
            int avatarDateModifiedIx = c.getColumnIndexOrThrow(
                    "avatar_url_date_modified");
            int countryIx = c.getColumnIndexOrThrow("country_code");
            int emailIx = c.getColumnIndexOrThrow("email");
            int nameIx = c.getColumnIndexOrThrow("name");
            int languageIx = c.getColumnIndexOrThrow("language_code");
            int onlineIdIx = c.getColumnIndexOrThrow("user_online_id");

            User user = new User().setDbId(c.getLong(userIdIx))
                    .setAccountStatus(c.getString(accountStatusIx))
                    .setAccountType(c.getString(accountTypeIx))
                    .setAvatarDateUpdated(c.getLong(avatarDateModifiedIx))
                    .setCountryCode(c.getString(countryIx))
                    .setEmail(c.getString(emailIx))
                    .setName(c.getString(nameIx))
                    .setLanguageCode(c.getString(languageIx))
                    .setOnlineId(c.getString(onlineIdIx));

            // The account user's own db id comes from "_id", read above.
            accountUser.setUser(user)
                    .setStorageSize(c.getLong(storageSizeIx))
                    .setStorageLimit(c.getLong(storageLimitIx))
                    .setItemsLastUpdatedDate(c.getString(lastUpdatedDate))
                    .setContentThreshold(c.getLong(contentThresholdIx))
                    .setDbId(c.getLong(dbIdIx));
            int syncTypeIx = c.getColumnIndex("sync_type");
            if (syncTypeIx >= 0) {
                accountUser.setSyncType(c.getString(syncTypeIx));
            }
        }
        return accountUser;
    }

    /**
     * Queries AccountUser with corresponding user.
     * 
     * @param resolver The ContentResolver to be used.
     * @return The queried AccountUser.
     */
    public static AccountUser getAccountUser(ContentResolver resolver) {
        // Stays empty when the query returns no cursor.
        AccountUser accountUser = new AccountUser();
        // No selection, so getAccountUser(Cursor) uses whichever row comes first.
        Cursor c = QueryWrapper.query(
                resolver,
                AccountUsers.CONTENT_URI);
        if (c != null) {
            try {
                accountUser = getAccountUser(c);
            } finally {
                c.close();
            }
        }
        return accountUser;
    }

    /**
     * Queries the account user transaction by account user id.
     *
     * @param resolver The ContentResolver to be used.
     * @param id The id to be queried.
     * @return A Transaction matching id if found.
     */
    public static Transaction getAccountUserTransaction(ContentResolver resolver, int id) {
        String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        // The id column name passed here must appear in the rows of this URI; otherwise
        // getTransaction throws.
        return getTransaction(resolver,
                AccountUserPendingTransactions.CONTENT_URI,
                SELECTION_ACCOUNT_USER_TRANSACTION_ID, selectionArgs,
                "account_user_id",
                "transaction_type");
    }

    /**
     * Queries the collection transaction by collection id.
     *
     * @param resolver The ContentResolver to be used.
     * @param id The id to be queried.
     * @return A Transaction matching id if found.
     */
    public static Transaction getCollectionTransaction(ContentResolver resolver, long id) {
        String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        return getTransaction(resolver,
                CollectionsPendingTransactions.CONTENT_URI,
                SELECTION_COLLECTION_TRANSACTION_ID, selectionArgs,
                "collection_id",
                "transaction_type");
    }

    /**
     * Queries the collection items transaction by collection items id.
     *
     * @param resolver The ContentResolver to be used.
     * @param id The id to be queried.
     * @return A Transaction matching id if found.
     */
    public static Transaction getCollectionItemsTransaction(ContentResolver resolver, int id) {
        String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        return getTransaction(resolver,
                CollectionItemsPendingTransactions.CONTENT_URI,
                SELECTION_COLLECTION_ITEMS_TRANSACTION_ID, selectionArgs,
                "collection_items_id",
                "transaction_type");
    }
    /**
     * Queries the items transactions by item id.
     *
     * @param resolver The ContentResolver to be used.
     * @param id The id to be queried.
     * @return A Transaction matching id if found.
     */
    public static Transaction getItemTransaction(ContentResolver resolver, long id) {
        String[] selectionArgs = new String[] {
            String.valueOf(id)
        };
        return getTransaction(resolver,
                ItemsPendingTransactions.CONTENT_URI,
                SELECTION_ITEM_TRANSACTION_ID, selectionArgs,
                "item_id",
                "transaction_type");
    }

    /**
     * This method is used in the get*Transaction methods above.
     *
     * @return A Transaction.
     */
    private static Transaction getTransaction(ContentResolver resolver, Uri uri,
            String selection, String[] selectionArgs,
            String idColumnName, String typeColumnName) {
        // The foreign id and type keep their defaults when no pending row matches.
        Transaction transaction = new Transaction();
        Cursor c = QueryWrapper.query(resolver, uri, null, selection, selectionArgs);
        if (c != null) {
            try {
                // Only the first matching row is used.
                if (c.moveToFirst()) {
                    int idIx = c.getColumnIndexOrThrow(idColumnName);
                    int transactionTypeIx = c.getColumnIndexOrThrow(typeColumnName);
                    transaction.setForeignId(c.getLong(idIx));
                    transaction.setType(c.getInt(transactionTypeIx));
                }
            } finally {
                c.close();
            }
        }
        return transaction;
    }

    /**
     * Queries passed SELECTION in SELECTION_ARGS.
     * 
     * @param resolver The ContentResolver to be used.
     * @param selection The WHERE clause for the queries.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values
     *            from selectionArgs, in order that they appear in the selection.
     * @return The queried User.
     */
    private static User getUser(ContentResolver resolver, String selection,
            String[] selectionArgs) {

        // Returned with default fields when the query returns no cursor or no row matches.
        User user = new User();
        Cursor c = QueryWrapper.query(
                resolver,
                Users.CONTENT_URI,
                null,
                selection,
                selectionArgs);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Here "_id" is the users table's own row id, whereas getAccountUser reads the
                    // user's id from "user_id".
                    int userIdIx = c.getColumnIndexOrThrow("_id");
                    int accountStatusIx = c.getColumnIndexOrThrow("account_status");
                    int accountTypeIx = c.getColumnIndexOrThrow("account_type");
                    int avatarDateModifiedIx =
                            c.getColumnIndexOrThrow("avatar_url_date_modified");
                    int countryIx = c.getColumnIndexOrThrow("country_code");
                    int emalIx = c.getColumnIndexOrThrow("email");
                    int nameIx = c.getColumnIndexOrThrow("name");
                    int languageIx = c.getColumnIndexOrThrow("language_code");
                    int onlineIdIx = c.getColumnIndexOrThrow("user_online_id");
                    user.setDbId(c.getLong(userIdIx))
                            .setAccountStatus(c.getString(accountStatusIx))
                            .setAccountType(c.getString(accountTypeIx))
                            .setAvatarDateUpdated(c.getLong(avatarDateModifiedIx))
                            .setCountryCode(c.getString(countryIx))
                            .setEmail(c.getString(emalIx))
                            .setName(c.getString(nameIx))
                            .setLanguageCode(c.getString(languageIx))
                            .setOnlineId(c.getString(onlineIdIx));
                }
            } finally {
                c.close();
            }
        }
        return user;
    }
}
