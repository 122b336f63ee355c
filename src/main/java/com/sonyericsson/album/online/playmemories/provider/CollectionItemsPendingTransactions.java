/*
 * Defines the table that queues pending changes to collection_items rows. Each row holds the
 * target link id and a transaction type defaulting to NOT_SET, plus a transaction date that was
 * added at V_2. A second URI, pending_collections_with_items, is also published; no table is
 * created for it here, and it is only a name appended to the provider's base URI.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

public class CollectionItemsPendingTransactions implements SqlTableCreator {

    protected static final String NAME = "pendingTransactionCollectionItems";
    protected static final String NAME_PENDING_COLLECTIONS_WITH_ITEMS = "pending_collections_with_items";

    public static final Uri CONTENT_URI = Uri.parse(PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME);
    /**
     * The path segment comes from NAME_PENDING_COLLECTIONS_WITH_ITEMS rather than NAME, so it
     * addresses a different resource than CONTENT_URI.
     */
    public static final Uri CONTENT_URI_PENDING_COLLECTIONS_WITH_ITEMS = Uri.parse(PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME_PENDING_COLLECTIONS_WITH_ITEMS);

    protected CollectionItemsPendingTransactions() {
    }

    @Override
    public SqlTable onCreateTable() {
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_1))
                .add(new SqlColumn(Columns.COLLECTION_ITEMS_ID, "LONG NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.TRANSACTION_TYPE, "INTEGER NOT NULL", String.valueOf(PendingTransactionType.NOT_SET), DbVersions.V_1))
                .add(new SqlColumn(Columns.TRANSACTION_DATE, "LONG NOT NULL", "0", DbVersions.V_2))
                .add(new SqlForeignKey(Columns.COLLECTION_ITEMS_ID, CollectionItems.Columns._ID, CollectionItems.NAME));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        // No trigger is needed here, because cleanup is driven from the collection_items side.
        return new SqlTrigger[0];
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[0];
    }

    public interface Columns {
        String _ID = "_id";
        String COLLECTION_ITEMS_ID = "collection_items_id";
        String TRANSACTION_TYPE = "transaction_type";
        String TRANSACTION_DATE = "transaction_date";
    }
}
