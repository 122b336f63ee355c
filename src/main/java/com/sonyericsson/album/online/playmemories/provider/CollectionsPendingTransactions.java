/*
 * Defines the table that queues pending changes to whole collections. Each row holds the
 * collection id, a transaction type defaulting to NOT_SET, and a transaction date that was added
 * at V_2. Its rows are deleted by the trigger on collections when the collection they point at is
 * removed, so this table declares no triggers of its own.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

public class CollectionsPendingTransactions implements SqlTableCreator {

    protected static final String NAME = "pendingTransactionCollection";

    /**
     * Builds the URI from the provider's base URI plus "/pendingTransactionCollection".
     */
    public static final Uri CONTENT_URI = Uri.parse(PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME);

    protected CollectionsPendingTransactions() {
    }

    @Override
    public SqlTable onCreateTable() {
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_1))
                .add(new SqlColumn(Columns.COLLECTION_ID, "LONG NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.TRANSACTION_TYPE, "INTEGER NOT NULL", String.valueOf(PendingTransactionType.NOT_SET), DbVersions.V_1))
                .add(new SqlColumn(Columns.TRANSACTION_DATE, "LONG NOT NULL", "0", DbVersions.V_2))
                .add(new SqlForeignKey(Columns.COLLECTION_ID, Collections.Columns._ID, Collections.NAME));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        return new SqlTrigger[0];
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        return new SqlIndex[0];
    }

    public interface Columns {
        String _ID = "_id";
        String COLLECTION_ID = "collection_id";
        String TRANSACTION_TYPE = "transaction_type";
        String TRANSACTION_DATE = "transaction_date";
    }
}
