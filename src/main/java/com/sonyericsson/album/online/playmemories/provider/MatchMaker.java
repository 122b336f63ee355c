package com.sonyericsson.album.online.playmemories.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * The purpose of this class is to centralize all uri matching.
 */
final class MatchMaker {

    /**
     * Identifiers for content uri matching.
     */
    static class Code {
        /** The Code for matching on an item. */
        static final int ITEM = 1;
        /** The Code for matching on all items. */
        static final int ITEMS = 2;
        /** The Code for matching on a collection. */
        static final int COLLECTION = 3;
        /** The Code for matching on all collections. */
        static final int COLLECTIONS = 4;
        /** The Code for matching on a collection with user. */
        static final int COLLECTIONS_WITH_USERS = 5;
        /** The Code for matching on all recipients to a collection. */
        static final int RECIPIENTS_FOR_COLLECTION = 6;
        /** The Code for matching on a user. */
        static final int USER = 7;
        /** The Code for matching on all users. */
        static final int USERS = 8;
        /** The Code for matching on an account user. */
        static final int ACCOUNT_USER = 9;
        /** The Code for matching on all account users. */
        static final int ACCOUNT_USERS = 10;
        /** The Code for matching on an item in a collection. */
        static final int COLLECTION_ITEMS = 11;
        /** The Code for matching on a recipient. */
        static final int RECIPIENTS = 12;
        /** The Code for matching on a deleted item */
        static final int DELETED_ITEM = 13;
        /** The Code for matching on deleted items */
        static final int DELETED_ITEMS = 14;
        /** The Code for matching on an item with user info. */
        static final int ITEM_WITH_USER = 15;
        /** The Code for matching on all items with user info. */
        static final int ITEMS_WITH_USERS = 16;
        /** The Code for matching on all items in a certain collection */
        static final int ITEMS_IN_COLLECTION = 17;
        /** The Code for matching on a certain etag */
        static final int ETAG = 18;
        /** The Code for matching on all etags */
        static final int ETAGS = 19;
        /** The Code for matching on ItemsPendingTransaction Item*/
        static final int ITEM_TRANSACTION = 22;
        /** The Code for matching on all ItemsPendingTransaction */
        static final int ITEM_TRANSACTIONS = 23;
        /** The Code for matching on CollectionPendingTransaction Item*/
        static final int COLLECTION_TRANSACTION = 24;
        /** The Code for matching on all CollectionPendingTransaction */
        static final int COLLECTION_TRANSACTIONS = 25;
        /** The Code for matching on CollectionItemsPendingTransaction Item*/
        static final int COLLECTION_ITEM_TRANSACTION = 26;
        /** The Code for matching on all CollectionItemsPendingTransaction */
        static final int COLLECTION_ITEM_TRANSACTIONS = 27;
        /** The Code for matching on all CollectionItemsPendingTransaction joined with items */
        static final int PENDING_COLLECTION_TRANSACTIONS_WITH_ITEMS = 28;
        /** The Code for matching on all ItemsPendingTransaction joined with items */
        static final int PENDING_ITEM_TRANSACTIONS_WITH_ITEMS = 29;
        /** The Code for matching on the provider authority itself. */
        static final int ALL = 30;
        /** The Code for matching on an AccountUserPendingTransaction*/
        static final int ACCOUNT_USER_TRANSACTION = 20;
        /** The Code for matching on all AccountUserPendingTransaction*/
        static final int ACCOUNT_USER_TRANSACTIONS = 21;
    }

    /**
     * The codes registered below must all be distinct, since each URI resolves to one code that
     * the switches in getTableName and getContentUri rely on. A URI that matches no pattern yields
     * UriMatcher.NO_MATCH (-1).
     */
    private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, Items.NAME, Code.ITEMS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, Items.NAME + "/#/", Code.ITEM);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "collections", Code.COLLECTIONS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "collections/#/", Code.COLLECTION);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "collections_with_users",
                Code.COLLECTIONS_WITH_USERS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "users", Code.USERS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "users/#/", Code.USER);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "account_users", Code.ACCOUNT_USERS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "account_users/#/", Code.ACCOUNT_USER);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "collection_items", Code.COLLECTION_ITEMS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "recipients", Code.RECIPIENTS);
        // Resolves to the users table in getTableName, not to the recipients table.
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "recipients_for_collection/#",
                Code.RECIPIENTS_FOR_COLLECTION);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "deleted_items", Code.DELETED_ITEMS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "deleted_items/#/", Code.DELETED_ITEM);
        // Rows of the items_with_users view have their own paths, but they resolve to the items
        // table in getTableName.
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, Items.NAME_ITEMS_WITH_USERS, Code.ITEMS_WITH_USERS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, Items.NAME_ITEMS_WITH_USERS + "/#/", Code.ITEM_WITH_USER);
        // Builds the path "items_in_collection/#", so renaming Items.NAME also changes this URI.
        // It resolves to the items table in getTableName.
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, Items.NAME + "_in_collection/#/",
                Code.ITEMS_IN_COLLECTION);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "requests/#/", Code.ETAG);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "requests", Code.ETAGS);
        // The table names for the account user, collection and collection item transactions are
        // literals here and in getTableName, so both places must change together.
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "pendingTransactionAccountUser/#/", Code.ACCOUNT_USER_TRANSACTION);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "pendingTransactionAccountUser", Code.ACCOUNT_USER_TRANSACTIONS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, ItemsPendingTransactions.NAME + "/#/", Code.ITEM_TRANSACTION);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, ItemsPendingTransactions.NAME, Code.ITEM_TRANSACTIONS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "pendingTransactionCollection/#/", Code.COLLECTION_TRANSACTION);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "pendingTransactionCollection", Code.COLLECTION_TRANSACTIONS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "pendingTransactionCollectionItems/#/", Code.COLLECTION_ITEM_TRANSACTION);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "pendingTransactionCollectionItems", Code.COLLECTION_ITEM_TRANSACTIONS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, "pending_collections_with_items", Code.PENDING_COLLECTION_TRANSACTIONS_WITH_ITEMS);
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, ItemsPendingTransactions.NAME_PENDING_ITEMS_WITH_ITEMS, Code.PENDING_ITEM_TRANSACTIONS_WITH_ITEMS);
        // A null path matches the bare authority URI with no path. Code.ALL has no table or
        // content URI, so getTableName and getContentUri throw for it.
        sMatcher.addURI(PlayMemoriesProvider.AUTHORITY, null, Code.ALL);
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private MatchMaker() {
    }

    /**
     * Match the given <code>Uri</code>.
     *
     * @param uri The <code>Uri</code> to be matched.
     * @return The code that match the provided <code>Uri</code>.
     */
    static int match(Uri uri) {
        // Returns UriMatcher.NO_MATCH (-1) for a URI that fits no registered pattern. A "#"
        // segment matches only digits.
        return sMatcher.match(uri);
    }

    /**
     * Get the table name for the given <code>Uri</code>.
     *
     * @param uri The <code>Uri</code> to be matched.
     * @return The table name that match the provided <code>Uri</code>.
     */
    static String getTableName(Uri uri) {
        // Throws IllegalArgumentException for an unrecognised URI and for the bare authority URI,
        // since neither maps to a table.
        int match = match(uri);
        return getTableName(match);
    }

    /**
     * Get the table name for the given code.
     *
     * @param match The code to be associated with a table name.
     * @return The table name that match the provided code.
     */
    static String getTableName(int match) {
        String tableName;
        // Several codes share one table, since single-row, list and joined-view codes all map to
        // the underlying base table. ITEMS_WITH_USERS maps to items, not to the items_with_users
        // view. PENDING_ITEM_TRANSACTIONS_WITH_ITEMS maps to pendingTransactionItem, and
        // RECIPIENTS_FOR_COLLECTION maps to users.
        switch (match) {
            case Code.COLLECTION: // fall-through intended
            case Code.COLLECTIONS:
            case Code.COLLECTIONS_WITH_USERS:
                tableName = "collections";
                break;
            case Code.ITEM: // fall-through intended
            case Code.ITEMS:
            case Code.ITEM_WITH_USER:
            case Code.ITEMS_WITH_USERS:
            case Code.ITEMS_IN_COLLECTION:
                tableName = Items.NAME;
                break;
            case Code.USER: // fall-through intended
            case Code.USERS: // fall-through intended
            case Code.RECIPIENTS_FOR_COLLECTION:
                tableName = "users";
                break;
            case Code.ACCOUNT_USER: // fall-through intended
            case Code.ACCOUNT_USERS:
                tableName = "account_users";
                break;
            case Code.COLLECTION_ITEMS:
                tableName = "collection_items";
                break;
            case Code.RECIPIENTS:
                tableName = "recipients";
                break;
            case Code.DELETED_ITEM: // fall-through intended
            case Code.DELETED_ITEMS:
                tableName = "deleted_items";
                break;
            case Code.ETAG: // fall-through intended
            case Code.ETAGS:
                tableName = "requests";
                break;
            case Code.ACCOUNT_USER_TRANSACTION:
            case Code.ACCOUNT_USER_TRANSACTIONS:
                tableName = "pendingTransactionAccountUser";
                break;
            case Code.ITEM_TRANSACTION:
            case Code.ITEM_TRANSACTIONS:
            case Code.PENDING_ITEM_TRANSACTIONS_WITH_ITEMS:
                tableName = ItemsPendingTransactions.NAME;
                break;
            case Code.COLLECTION_TRANSACTION:
            case Code.COLLECTION_TRANSACTIONS:
                tableName = "pendingTransactionCollection";
                break;
            case Code.COLLECTION_ITEM_TRANSACTION:
            case Code.COLLECTION_ITEM_TRANSACTIONS:
            case Code.PENDING_COLLECTION_TRANSACTIONS_WITH_ITEMS:
                tableName = "pendingTransactionCollectionItems";
                break;
            // Reached by Code.ALL, by UriMatcher.NO_MATCH (-1) and by any code added without a
            // case here.
            default:
                throw new IllegalArgumentException("Did not recognize table match " + match);
        }

        return tableName;
    }

    /**
     * Get the content uri for the given code.
     *
     * @param match The code to be associated with a content uri.
     * @return The content uri that match the provided code.
     */
    static Uri getContentUri(int match) {
        Uri contentUri;
        // Only list codes have a content URI. Single-row codes such as ITEM, the joined codes and
        // ALL fall to the default and throw, e.g. getContentUri(Code.ITEM) throws
        // IllegalArgumentException.
        switch (match) {
            case MatchMaker.Code.COLLECTIONS:
                contentUri = Collections.CONTENT_URI;
                break;
            case MatchMaker.Code.ITEMS:
                contentUri = Items.CONTENT_URI;
                break;
            case MatchMaker.Code.USERS:
                contentUri = Users.CONTENT_URI;
                break;
            case MatchMaker.Code.ACCOUNT_USERS:
                contentUri = AccountUsers.CONTENT_URI;
                break;
            case MatchMaker.Code.COLLECTION_ITEMS:
                contentUri = CollectionItems.CONTENT_URI;
                break;
            case MatchMaker.Code.RECIPIENTS:
                contentUri = Recipients.CONTENT_URI;
                break;
            case MatchMaker.Code.DELETED_ITEMS:
                contentUri = DeletedItems.CONTENT_URI;
                break;
            case MatchMaker.Code.ETAGS:
                contentUri = Requests.CONTENT_URI;
                break;
            case MatchMaker.Code.ACCOUNT_USER_TRANSACTIONS:
                contentUri = AccountUserPendingTransactions.CONTENT_URI;
                break;
            case MatchMaker.Code.ITEM_TRANSACTIONS:
                contentUri = ItemsPendingTransactions.CONTENT_URI;
                break;
            case MatchMaker.Code.COLLECTION_TRANSACTIONS:
                contentUri = CollectionsPendingTransactions.CONTENT_URI;
                break;
            case MatchMaker.Code.COLLECTION_ITEM_TRANSACTIONS:
                contentUri = CollectionItemsPendingTransactions.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Did not recognize uri match " + match);
        }
        return contentUri;
    }
}
