package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

/**
 * Keeps track of pending modifications and deletions for items.
 */
public class ItemsPendingTransactions implements SqlTableCreator {

    /** Pending items transactions table name */
    protected static final String NAME = "pendingTransactionItem";

    /** Pending item transactions joined with item info table name */
    protected static final String NAME_PENDING_ITEMS_WITH_ITEMS = "pending_items_with_items";

    /** Pending items content uri */
    public static final Uri CONTENT_URI = Uri.parse(PlayMemoriesProvider.CONTENT_URI + "/" + NAME);

    /** Pending items with items content uri */
    public static final Uri CONTENT_URI_PENDING_ITEMS_WITH_ITEMS =
            Uri.parse(PlayMemoriesProvider.CONTENT_URI + "/" + NAME_PENDING_ITEMS_WITH_ITEMS);

    /**
     * With the table name.
     *
     * @param column The column to reference.
     * @return A string containing the column and table names.
     */
    public static String withName(String column) {
        // Qualifies a column with this table's name, e.g. withName(Columns.ITEM_ID) gives
        // "pendingTransactionItem.item_id". This is needed when joining with items, since both
        // tables have an _id column.
        return ItemsPendingTransactions.NAME + "." + column;
    }

    protected ItemsPendingTransactions() {
    }

    /**
     * Columns in pending items transaction table
     */
    public interface Columns {
        /** The ID of the transaction. */
        String _ID = BaseColumns._ID;

        /** The ID of the item. */
        String ITEM_ID = "item_id";

        /** Transaction type for operation (modify, delete) */
        String TRANSACTION_TYPE = "transaction_type";

        /** Date that this transaction was added. */
        String TRANSACTION_DATE = "transaction_date";
    }

    /**
     * Creates the definition of the pending items transaction table.
     *
     * @return A SqlTable object with the table definition.
     */
    @Override
    public SqlTable onCreateTable() {
        // TRANSACTION_TYPE starts as PendingTransactionType.NOT_SET (0). The item values are
        // DELETE_ITEM (1) and MODIFY_ITEM (2) in ItemsPendingTransactionType. ITEM_ID refers to
        // items._id, and the rows are removed by the delete trigger on items, not by this table.
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_1))
                .add(new SqlColumn(Columns.ITEM_ID, "LONG NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.TRANSACTION_TYPE, "INTEGER NOT NULL", String.valueOf(PendingTransactionType.NOT_SET), DbVersions.V_1))
                .add(new SqlColumn(Columns.TRANSACTION_DATE, "LONG NOT NULL", "0", DbVersions.V_2))
                .add(new SqlForeignKey(Columns.ITEM_ID, Items.Columns._ID, Items.NAME));

    }

    /**
     * Called to create the triggers for a table.
     *
     * @return The created SqlTriggers object.
     */
    @Override
    public SqlTrigger[] onCreateTriggers() {
        // No triggers are defined here, because cleanup on item deletion is done by a trigger on
        // the items table. Returns an empty array, not null.
        return new SqlTrigger[0];
    }

    /**
     * Called to create any indexes for a table.
     *
     * @return The created SqlIndexes object.
     */
    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[0];
    }
}
