/*
 * Defines the collection_items link table, in which each row joins one collections row to one
 * items row and carries a visibility flag that defaults to Visibility.VISIBLE. One delete trigger
 * clears the pendingTransactionCollectionItems rows queued against a removed link. Collections has
 * its own trigger that deletes the links of a removed collection, and those deletions fire this
 * trigger in turn. As a result, deleting a collection also removes the queued changes for its
 * links.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

public class CollectionItems implements SqlTableCreator {

    protected static final String NAME = "collection_items";
    public static final Uri CONTENT_URI = Uri.parse(PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME);

    private static final String TRIGGER_NAME_DELETE_PENDING_TRANSACTION = "delete_collection_items_pending_transaction_trigger";
    /**
     * If the collection_items row with _id 12 is deleted, every pendingTransactionCollectionItems
     * row whose collection_items_id is 12 is deleted with it.
     */
    private static final String TRIGGER_STATEMENT_DELETE_PENDING_TRANSACTION = "DELETE FROM " + CollectionItemsPendingTransactions.NAME + " WHERE " + CollectionItemsPendingTransactions.Columns.COLLECTION_ITEMS_ID + " = OLD." + Columns._ID;

    protected CollectionItems() {
    }

    @Override
    public SqlTable onCreateTable() {
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_1))
                .add(new SqlColumn(Columns.COLLECTION_ID, "LONG NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.ITEM_ID, "LONG NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.VISIBILITY, "INTEGER NOT NULL", String.valueOf(Visibility.VISIBLE), DbVersions.V_1))
                .add(new SqlForeignKey(Columns.COLLECTION_ID, Collections.Columns._ID, Collections.NAME))
                .add(new SqlForeignKey(Columns.ITEM_ID, "_id", "items"));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        // The single trigger fires on DELETE of collection_items rows, including deletions made by
        // the collections delete trigger.
        return new SqlTrigger[]{
                new SqlTrigger(TRIGGER_NAME_DELETE_PENDING_TRANSACTION, NAME, false,
                        "DELETE", TRIGGER_STATEMENT_DELETE_PENDING_TRANSACTION)
        };
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[0];
    }

    public interface Columns {
        String _ID = "_id";
        String COLLECTION_ID = "collection_id";
        String ITEM_ID = "item_id";
        String VISIBILITY = "visibility";
    }

    /**
     * To prevent columns with the same names in different tables, this method returns a column name prefixed with the table name. For example {@code withName("_id")} returns {@code collection_items._id}.
     * @param column The column name to attach table name
     * @return Prefixed column name.
     */
    public static final String withName(String column) {
        // Qualifies column names so that collection_items columns such as _id or visibility do not
        // clash with the same names in collections when the two are joined.
        return NAME + "." + column;
    }
}
