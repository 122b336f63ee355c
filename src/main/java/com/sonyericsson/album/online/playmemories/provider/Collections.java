/*
 * Defines the collections table. Each collection has a unique online id, a title and description,
 * created and modified dates, a type, a recipient count, the owner's local and online ids, and a
 * visibility flag. A unique index covers the online id. Three delete triggers remove a deleted
 * collection's rows in collection_items, pendingTransactionCollection and recipients. Two more
 * URIs, collections_with_users and items_in_collection, are names appended to the provider's base
 * URI, with no tables created for them here.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

public class Collections implements SqlTableCreator {

    protected static final String NAME = "collections";
    protected static final String NAME_COLLECTIONS_WITH_USERS = "collections_with_users";
    public static final String NAME_ITEMS_IN_COLLECTION = "items_in_collection";

    public static final Uri CONTENT_URI = Uri.parse(PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME);
    public static final Uri CONTENT_URI_COLLECTIONS_WITH_USERS = Uri.parse(PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME_COLLECTIONS_WITH_USERS);
    public static final Uri CONTENT_URI_ITEMS_IN_COLLECTION = Uri.parse(PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME_ITEMS_IN_COLLECTION);

    private static final String INDEX_NAME = "collection_online_id_index";

    private static final String TRIGGER_NAME_DELETE_ITEM_ASSOCIATION = "delete_item_association_from_collection_trigger";
    /**
     * Deleting the collection with _id 4 deletes every collection_items row with collection_id 4,
     * which in turn fires the collection_items trigger for those links.
     */
    private static final String TRIGGER_STATEMENT_DELETE_ITEM_ASSOCIATION = "DELETE FROM " + CollectionItems.NAME + " WHERE " + CollectionItems.Columns.COLLECTION_ID + " = OLD." + Columns._ID;
    private static final String TRIGGER_NAME_DELETE_PENDING_TRANSACTION = "delete_collections_pending_transaction_trigger";
    /**
     * Removes the queued collection-level changes for the deleted collection, matching them on
     * collection_id.
     */
    private static final String TRIGGER_STATEMENT_DELETE_PENDING_TRANSACTION = "DELETE FROM " + CollectionsPendingTransactions.NAME + " WHERE " + CollectionsPendingTransactions.Columns.COLLECTION_ID + " = OLD." + Columns._ID;
    //Delete all recipients associated with the collection
    private static final String TRIGGER_NAME_DELETE_RECIPIENTS = "delete_collections_recipients_trigger";
    /**
     * Both the recipients table and its collection_id column are written as literals, so renaming
     * either one means editing this string.
     */
    private static final String TRIGGER_STATEMENT_DELETE_RECIPIENTS = "DELETE FROM recipients WHERE collection_id = OLD." + Columns._ID;

    protected Collections() {
    }

    @Override
    public SqlTable onCreateTable() {
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_1))
                .add(new SqlColumn(Columns.ONLINE_ID, "TEXT UNIQUE NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.TITLE, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.DESCRIPTION, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.DATE_MODIFIED, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.DATE_CREATED, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.TYPE, "INTEGER NOT NULL", String.valueOf(1), DbVersions.V_1))
                .add(new SqlColumn(Columns.RECIPIENTS_COUNT, "INTEGER NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.USER_ID, "LONG NOT NULL", "-1", DbVersions.V_1))
                .add(new SqlColumn(Columns.USER_ONLINE_ID, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.VISIBILITY, "INTEGER NOT NULL", String.valueOf(Visibility.VISIBLE), DbVersions.V_1));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        // All three triggers fire on DELETE of a collections row. Together they keep the link,
        // pending-transaction and recipients tables from holding ids of a removed collection.
        return new SqlTrigger[]{
                new SqlTrigger(TRIGGER_NAME_DELETE_ITEM_ASSOCIATION, NAME, false,
                        "DELETE", TRIGGER_STATEMENT_DELETE_ITEM_ASSOCIATION),
                new SqlTrigger(TRIGGER_NAME_DELETE_PENDING_TRANSACTION, NAME, false,
                        "DELETE", TRIGGER_STATEMENT_DELETE_PENDING_TRANSACTION),
                new SqlTrigger(TRIGGER_NAME_DELETE_RECIPIENTS, NAME, false,
                        "DELETE", TRIGGER_STATEMENT_DELETE_RECIPIENTS)
        };
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        // A single index covers collection_online_id, the same column that the UNIQUE constraint
        // guards, and serves lookups by online id.
        return new SqlIndex[]{
                new SqlIndex(INDEX_NAME, NAME, true, Columns.ONLINE_ID)
        };
    }

    public interface Columns {
        String _ID = "_id";
        String ONLINE_ID = "collection_online_id";
        String TITLE = "collection_title";
        String DESCRIPTION = "collection_description";
        String DATE_MODIFIED = "collection_date_modified";
        String DATE_CREATED = "collection_date_created";
        String TYPE = "collection_type";
        String RECIPIENTS_COUNT = "total_recipient_count";
        String USER_ID = "user_id";
        String USER_ONLINE_ID = "user_online_id";
        String VISIBILITY = "visibility";
    }

    /**
     * To prevent columns with the same names in different tables, this method returns a column name prefixed with the table name. For example {@code withName("_id")} returns {@code collections._id}.
     * @param column The column name to attach table name
     * @return Prefixed column name.
     */
    public static String withName(String column) {
        // For example, withName(Columns.USER_ID) returns "collections.user_id", which keeps it
        // distinct from the user_id column of account_users in a join.
        return NAME + "." + column;
    }
}
