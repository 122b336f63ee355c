package com.sonyericsson.album.online.playmemories;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draratro.sqhash.SonyQuickHashException;
import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.albumcommon.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;
import com.sonyericsson.album.online.playmemories.provider.CollectionItems;
import com.sonyericsson.album.online.playmemories.provider.Collections;
import com.sonyericsson.album.online.playmemories.provider.Items;
import com.sonyericsson.album.online.playmemories.provider.PlayMemoriesProvider;
import com.sonyericsson.album.online.playmemories.provider.QueryFacade;
import com.sonyericsson.album.online.playmemories.provider.syncer.AccountUser;
import com.sonyericsson.album.online.playmemories.provider.syncer.Collection;
import com.sonyericsson.album.online.playmemories.provider.syncer.CollectionItem;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.provider.syncer.Transaction;
import com.sonyericsson.album.online.playmemories.provider.syncer.User;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionItemsTransactionPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.AccountUserTransactionPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.CollectionTransactionPersister;
import com.sonyericsson.album.online.playmemories.provider.syncer.persister.ItemTransactionPersister;
import com.sonyericsson.album.tracker.GaGtmValues;
import com.sonyericsson.album.util.DateFormatter;
import com.sonyericsson.album.util.HashGenerator;
import com.sonyericsson.album.util.IOUtils;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.LocaleUtils;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.PlayMemoriesSyncServiceLauncher;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Utilities for the Play Memories application.
 */
public final class PlayMemoriesUtils {

    /**
     * Only the online id and hash columns are read from these; the row id is selected but not used
     * here.
     */
    private static final String[] PROJECTION_ITEMS_IDS_AND_HASH = {
            "_id", "item_online_id", "hash_code"
    };

    private PlayMemoriesUtils() {
    }

    /**
     * Gets the email address of the signed in Play Memories user.
     *
     * @param contentResolver for querying.
     * @return the email.
     */
    public static String getEmail(ContentResolver contentResolver) {
        // The empty string is returned when no user is stored, so callers never get null from that
        // path.
        String email = "";
        AccountUser accountUser = QueryFacade.getAccountUser(contentResolver);

        User user = accountUser.getUser();
        if (user != null) {
            email = user.getEmail();
        }

        return email;
    }

    /**
     * Check if a given album item is a Play Memories item.
     *
     * @param item Item to check.
     * @return {@code true} if the item is a Play Memories item, otherwise
     *         {@code false}.
     */
    public static boolean isPlayMemoriesItem(AlbumItem item) {
        // The && binds tighter than ?:, so a null item or one without online metadata yields false
        // before getOnlineMetadata() is touched.
        return item != null && item.hasOnlineMetadata() ? isPlayMemoriesId(item.getOnlineMetadata().getAuthority()) : false;
    }

    /**
     * Check if a given album item is a Play Memories item, but not available
     * locally in the phone.
     *
     * @param item Item to check.
     * @return {@code true} if the item is a Play Memories item, but not saved
     *         locally in the phone, otherwise {@code false}.
     */
    public static boolean isPlayMemoriesItemOnlyOnline(AlbumItem item) {
        // isPlayMemoriesItem() runs first and already guarantees non-null online metadata here.
        return isPlayMemoriesItem(item) && !item.getOnlineMetadata().existsLocally();
    }

    /**
     * Check whether the given url is pointing to Play Memories server.
     *
     * @param context page context
     * @param url URL to check.
     * @return {@code true} if Play Memories Online URL, otherwise
     *         {@code false}.
     */
    public static boolean isPlayMemoriesUrl(Context context, String url) {
        // Only URLs counted as online content are compared; anything else is rejected before the
        // base URL is looked up.
        if (!Utils.isOnlineContent(url)) {
            return false;
        }

        // Plain prefix match against the server base URL for the current context.
        return url.startsWith(PlayMemoriesServer.getBaseUrl(context));
    }

    /**
     * Get the online ids of items by searching for their hash code.
     *
     * @param contentResolver for querying.
     * @param hashCodes The hash codes of the items to fetch.
     * @return Map from hash code to online id for the items that have been
     *         uploaded to the service.
     */
    public static HashMap<String, String> getOnlineIds(ContentResolver contentResolver, String[] hashCodes) {
        // Hashes with no matching row, or whose row has no online id yet, are simply absent from
        // the result.
        HashMap<String, String> onlineIds = new HashMap<String, String>();
        StringBuilder selection = new StringBuilder("hash_code in (");
        for (int i = 0; i < hashCodes.length; i++) {
            if (i > 0) {
                selection.append(',');
            }
            // Each hash is quoted and escaped as an SQL literal, so {"a", "b'c"} gives hash_code
            // in ('a','b''c'). String.valueOf turns a null entry into the text "null".
            selection.append(DatabaseUtils.sqlEscapeString(String.valueOf(hashCodes[i])));
        }
        selection.append(')');
        Cursor c = QueryWrapper.query(contentResolver, Items.CONTENT_URI, PROJECTION_ITEMS_IDS_AND_HASH,
                selection.toString(), null);
        if (c != null) {
            try {
                int idxOnlineId = c.getColumnIndex("item_online_id");
                int idxHashCode = c.getColumnIndex("hash_code");
                while (c.moveToNext()) {
                    String onlineId = c.getString(idxOnlineId);
                    String hashcode = c.getString(idxHashCode);
                    // A null online id means the item is not uploaded yet, so it is left out. If
                    // several rows share a hash, the last row read wins.
                    if (onlineId != null) {
                        onlineIds.put(hashcode, onlineId);
                    }
                }
            } finally {
                c.close();
            }
        }
        return onlineIds;
    }

    /**
     * Check whether a given id is the Play Memories provider.
     *
     * @param pluginId Plugin id to check.
     * @return {@code true} if the given id is for the Play Memories provider,
     *         otherwise {@code false}.
     */
    public static boolean isPlayMemoriesId(String pluginId) {
        return PlayMemoriesProvider.AUTHORITY.equals(pluginId);
    }

    /**
     * Insert a transaction to the database for a pending transaction. The user
     * should be logged in and a service should be started afterwards to commit
     * transactions from the database to the Play Memories server.
     *
     * @param contentResolver to do the database update.
     * @param collection to handle the transaction for.
     * @param transactionType type of transaction.
     * @return true if a pending transaction was inserted, otherwise false.
     */
    public static boolean insertPendingCollectionTransaction(ContentResolver contentResolver, Collection collection,
            int transactionType) {
        // The foreign id is the local database id, not the online id. The date is taken at call
        // time, so transactions order by when they were queued.
        Transaction transaction = new Transaction()
                .setForeignId(collection.getDbId())
                .setType(transactionType)
                .setTransactionDate(System.currentTimeMillis());
        CollectionTransactionPersister pendingTransactionPersister = new CollectionTransactionPersister(contentResolver,
                transaction);
        // Only records the transaction; no sync is started here, and the result reflects the
        // insert alone.
        return pendingTransactionPersister.insert().isOk();
    }

    /**
     * Queues the account user's sync setting for the server. The sync type itself is kept on the
     * account user row, where the pending transaction composer reads it; a transaction of the same
     * type already queued is updated instead of added.
     *
     * @param contentResolver to do the database update.
     * @param syncType the sync type chosen, already stored on the account user.
     * @param transactionType type of transaction.
     * @param accountUserDbId database id of the account user.
     * @return true if the pending transaction was stored, otherwise false.
     */
    public static boolean insertOrUpdateSyncSettingPendingTransaction(ContentResolver contentResolver,
            String syncType, int transactionType, Long accountUserDbId) {
        Transaction transaction = new Transaction()
                .setForeignId(accountUserDbId)
                .setType(transactionType)
                .setTransactionDate(System.currentTimeMillis());
        return new AccountUserTransactionPersister(contentResolver, transaction).insertOrUpdate().isOk();
    }

    /**
     * Insert a transaction to the database for a pending transaction. The user
     * should be logged in and a service should be started afterwards to commit
     * transactions from the database to the Play Memories server.
     *
     * @param contentResolver to do the database update.
     * @param item to handle the transaction for.
     * @param transactionType type of transaction.
     * @return true if a pending transaction was inserted, otherwise false.
     */
    public static boolean insertPendingItemTransaction(ContentResolver contentResolver, Item item, int transactionType) {
        // Same pattern as for collections: local database id plus the time of the call.
        Transaction transaction = new Transaction()
                .setForeignId(item.getDbId())
                .setType(transactionType)
                .setTransactionDate(System.currentTimeMillis());
        ItemTransactionPersister pendingTransactionPersister = new ItemTransactionPersister(contentResolver, transaction);
        return pendingTransactionPersister.insert().isOk();
    }

    /**
     * Insert a transaction to the database for a pending transaction. The user
     * should be logged in and a service should be started afterwards to commit
     * transactions from the database to the Play Memories server.
     *
     * @param contentResolver to do the database update.
     * @param collectionItem to handle the transaction for.
     * @param transactionType type of transaction.
     * @return true if a pending transaction was inserted, otherwise false.
     */
    public static boolean insertPendingCollectionItemTransaction(ContentResolver contentResolver,
            CollectionItem collectionItem,
            int transactionType) {
        // The foreign id is the database id of the collection item row itself.
        Transaction transaction = new Transaction()
                .setForeignId(collectionItem.getDbId())
                .setType(transactionType)
                .setTransactionDate(System.currentTimeMillis());
        CollectionItemsTransactionPersister pendingTransactionPersister = new CollectionItemsTransactionPersister(contentResolver,
                transaction);
        return pendingTransactionPersister.insert().isOk();
    }

    /**
     * Set visibility on items and on their collection items.
     *
     * @param contentResolver to use.
     * @param itemDbIds id of items to set visibility for.
     * @param visibility to set for the items.
     * @return number of affected rows.
     */
    public static int setItemsVisibility(ContentResolver contentResolver, List<String> itemDbIds,
            int visibility) {
        // Ids are joined unquoted, so each entry must be a numeric row id; ["3", "7"] gives "_id
        // IN (3,7)".
        final String where = "_id IN (" + TextUtils.join(",", itemDbIds) + ")";
        ContentValues values = new ContentValues();
        values.put("visibility", visibility);
        int updatedItemCount = contentResolver.update(Items.CONTENT_URI, values, where, null);

        // Passing -1 updates the item's entries in every collection. The returned count covers the
        // item rows only, not these.
        setCollectionItemsVisibility(contentResolver, itemDbIds, -1, visibility);

        return updatedItemCount;
    }

    /**
     * Set the visibility on collection items.
     *
     * @param contentResolver to use.
     * @param itemDbIds ids to update collection items to for the given database
     *            collection.
     * @param collectionDbId if set, the given collection id will let the method
     *            only update the CollectionItems with the given collection id.
     *            Pass -1 to ignore.
     * @param visibility to set for the collection items.
     * @return number of affected rows.
     */
    public static int setCollectionItemsVisibility(ContentResolver contentResolver, List<String> itemDbIds, long collectionDbId,
            int visibility) {
        int rowsUpdated = 0;
        // A null list updates nothing and returns 0.
        if (itemDbIds != null) {
            ContentValues visibilityValue = new ContentValues();
            visibilityValue.put("visibility", visibility);
            final String itemWhere = "item_id IN (" + TextUtils.join(",", itemDbIds) + ")";
            String where = itemWhere;

            // -1 is the "all collections" marker. With ids ["3", "7"] and collection 12 the filter
            // becomes "item_id IN (3,7) AND collection_id=12".
            if (collectionDbId != -1) {
                where += " AND collection_id=" + collectionDbId;
            }
            rowsUpdated = contentResolver.update(CollectionItems.CONTENT_URI, visibilityValue, where, null);
        }
        return rowsUpdated;
    }

    /**
     * Set the visibility of a collection.
     *
     * @param contentResolver to use.
     * @param collectionDbId collection to update.
     * @param visibility visibility to set for the collection
     */
    public static void setCollectionVisibility(final ContentResolver contentResolver, final long collectionDbId, int visibility) {
        // The id is a long, so it can be appended directly to the selection.
        final String collectionWhere = "_id=" + collectionDbId;
        ContentValues collectionValues = new ContentValues();
        collectionValues.put("visibility", visibility);
        contentResolver.update(Collections.CONTENT_URI, collectionValues, collectionWhere, null);
    }

    /**
     * Set the modification date for a collection to the given date.
     *
     * @param contentResolver to use when updating the collection.
     * @param collectionDbId collection to set the modification date for.
     * @param dateModified new date of the modification.
     */
    public static void setCollectionDateModified(final ContentResolver contentResolver, final long collectionDbId,
            final long dateModified) {
        final String where = "_id=" + collectionDbId;
        ContentValues toUpdate = new ContentValues();
        toUpdate.put("collection_date_modified", dateModified);
        contentResolver.update(Collections.CONTENT_URI, toUpdate, where, null);
    }

    /**
     * Set the modification date for a collection to the given date.
     *
     * @param contentResolver to use when updating the collection.
     * @param collectionOnlineId collection to set the modification date for.
     * @param dateModified new date of the modification.
     */
    public static void setCollectionDateModified(final ContentResolver contentResolver, final String collectionOnlineId,
            final long dateModified) {
        // The online id is a string, so it is passed as a bound argument instead of being
        // concatenated.
        final String where = "collection_online_id=?";
        String[] whereArgs = {
            collectionOnlineId
        };
        ContentValues toUpdate = new ContentValues();
        toUpdate.put("collection_date_modified", dateModified);
        contentResolver.update(Collections.CONTENT_URI, toUpdate, where, whereArgs);
    }

    /**
     * Synchronize with Play Memories.
     *
     * @param context to use.
     * @param force passed on to the sync service launcher.
     */
    public static void syncPlayMemories(final Context context, final boolean force) {
        // The whole check and launch run on the shared executor, not on the caller's thread.
        Runnable runSync = new Runnable() {
            @Override
            public void run() {
                PlayMemoriesState state = PlayMemoriesState.getState(context);
                // Nothing happens without connectivity or when the user is not signed in at all.
                if (Utils.hasNetworkConnectivity(context)
                        && (state == PlayMemoriesState.SIGNED_IN || state == PlayMemoriesState.SIGNED_IN_UNAUTHORIZED)) {
                    // An unauthorized session only triggers reauthorization; no sync is launched
                    // in this pass.
                    if (state != PlayMemoriesState.SIGNED_IN) {
                        PlayMemoriesAuthManager.reauthorize(context);
                    } else {
                        PlayMemoriesSyncServiceLauncher.synchronizePlayMemories(context, force);
                    }
                }
            }
        };
        MultiThreadedExecutor.INSTANCE.execute(runSync);
    }

    /**
     * Unlike syncPlayMemories(), this launches the pending delete sync even after a
     * reauthorization request, and logs when it cannot start.
     */
    public static void syncPlayMemoriesPendingTransactions(final Context context) {
        final Runnable runSync = new Runnable() {
            @Override
            public void run() {
                PlayMemoriesState state = PlayMemoriesState.getState(context);
                if (Utils.hasNetworkConnectivity(context)
                        && (state == PlayMemoriesState.SIGNED_IN || state == PlayMemoriesState.SIGNED_IN_UNAUTHORIZED)) {
                    // Reauthorization is requested, but execution still continues to the sync
                    // below.
                    if (state != PlayMemoriesState.SIGNED_IN) {
                        PlayMemoriesAuthManager.reauthorize(context);
                    }
                    PlayMemoriesSyncServiceLauncher.synchronizePendingDeleteTransactions(context);
                } else {
                    Logger.d("pmo transaction sync could not start");
                }
            }
        };
        MultiThreadedExecutor.INSTANCE.execute(runSync);
    }

    /**
     * Gets the remaining data quota in bytes.
     *
     * @param contentResolver for querying.
     * @return remaining quota.
     */
    public static long getRemainingQuota(ContentResolver contentResolver) {
        AccountUser accountUser = QueryFacade.getAccountUser(contentResolver);
        return getRemainingQuota(accountUser);
    }

    /**
     * Gets the remaining data quota in bytes.
     *
     * @param accountUser to get for.
     * @return remaining quota.
     */
    public static long getRemainingQuota(AccountUser accountUser) {
        // No stored user means a quota of 0.
        long remainingQuota = 0;

        if (accountUser.getUser() != null) {
            long usedStorage = accountUser.getStorageSize();
            long maxUserStorage = accountUser.getStorageLimit();
            // it's possible to have more content, than the storage limit.
            if (usedStorage > maxUserStorage) {
                remainingQuota = 0;
            } else {
                remainingQuota = maxUserStorage - usedStorage;
            }
        }

        return remainingQuota;
    }

    /**
     * Create a hash for the given uri.
     *
     * @param mediaUri uri to create hash for.
     * @param size of the file.
     *
     * @return Hash object with hashcode and metadata.
     */
    public static Hash createHash(ContentResolver resolver, Uri mediaUri, long size) {
        // Stays empty if the stream cannot be opened or hashing fails; both cases are only logged.
        String hashCode = "";

        InputStream inputStream = null;
        try {
            inputStream = resolver.openInputStream(mediaUri);
            hashCode = HashGenerator.createHash(inputStream, size);
        } catch (FileNotFoundException fnfe) {
            Logger.d(LogCat.HASHING, "Failed to create hash for file " + mediaUri, fnfe);
        } catch (SonyQuickHashException sqhe) {
            Logger.d(LogCat.HASHING, "Failed to create hash for file " + mediaUri, sqhe);
        } finally {
            // Runs on success and failure alike, so the stream opened above is not left open.
            IOUtils.closeSilently(inputStream);
        }

        // Library name and version are filled in even when hashing failed; only the algorithm
        // version depends on a hash.
        String libVersion = HashGenerator.getLibraryVersion();
        String libName = "SQ-Hash";
        String algoVersion = "";
        // The algorithm version is read from the hash itself, so it is only asked for when one was
        // produced.
        if (!TextUtils.isEmpty(hashCode)) {
            try {
                algoVersion = HashGenerator.getAlgorithmVersion(hashCode);
            } catch (SonyQuickHashException sqhe) {
                Logger.d("Failed to get hash version on file: " + mediaUri + " " + sqhe.toString());
            }
        }

        return new Hash(hashCode, libVersion, libName, algoVersion);
    }

    /**
     * Persist hash to mediaprovider unless it equals the stored hash.
     *
     * @param contentResolver to use.
     * @param newHash to persist.
     * @param existingHash the currently stored hash.
     * @param mediaUri to persist the hash on.
     */
    public static void persistHash(ContentResolver contentResolver, String newHash, String existingHash, Uri mediaUri) {
        // An empty new hash is never written.
        if (!TextUtils.isEmpty(newHash)) {
            // With no stored hash, or when comparing fails, the new hash is treated as changed and
            // written.
            boolean hashChanged = true;
            if (!TextUtils.isEmpty(existingHash)) {
                try {
                    hashChanged = !HashGenerator.compareHash(existingHash, newHash);
                } catch (SonyQuickHashException e) {
                    Logger.d("Failed to compare hashes, " + newHash + " and " + existingHash);
                }
            }
            // The column is only written on platforms where the media store exposes the file hash.
            if (SomcMediaStoreWrapper.isFileHashAvailable() && hashChanged) {
                ContentValues values = new ContentValues();
                values.put("somchash", newHash);
                contentResolver.update(mediaUri, values, null, null);
            }
        }
    }

    /**
     * Check if the Play Memories Online function is terminated.
     *
     * @param context
     * @return {@code true} if the function is terminated, otherwise {@code false}.
     */
    public static boolean isForcePmoFunctionTerminated(Context context) {
        return true;
    }

    /**
     * Store the Play Memories Online function is terminated flag in preferences.
     *
     * @param context
     */
    public static void storeForcePmoFunctionTerminatedFlag(Context context) {
        // The preference key comes from resources and the value from the tracker values, so the
        // stored flag mirrors GaGtmValues at the time of the call. apply() writes asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context);
        prefs.edit()
                .putBoolean(
                        context.getString(R.string.prefs_pmo_function_terminate),
                        GaGtmValues.isPmoFunctionTerminated()).apply();
    }

    /**
     * Show CS web page.
     *
     * @param context.
     */
    public static void showCsWebPage(Context context) {
        String supportPageUrl = getCsWebPageUrl();
        IntentHelper.startBrowser(context, Uri.parse(supportPageUrl));
    }

    /**
     * Get CS web page url.
     *
     * @return CS web page url string.
     */
    public static String getCsWebPageUrl() {
        // A Japanese locale gets a separate support page.
        return LocaleUtils.isJapanese() ? "http://jp.album-support.example/support/app/album/pmo"
                : "http://album-support.example/playmemoriesonline";
    }

    public static String getPmoTerminatedDate(Context context) {
        // The stored date constant is parsed with PMO_DATE_FORMAT, so the two must stay in the
        // same form. The result is shown in the locale's long date format.
        return new DateFormatter(context).getLongDateFormatFromPattern(PMO_DATE_FORMAT, PMO_TERMINATED_DATE);
    }

    private static final String PMO_DATE_FORMAT = "yyyy-MM-dd";
    private static final String PMO_TERMINATED_DATE = "2017-03-31";
}
