package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlPrimaryKey;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

/**
 * The table that links collections to the users they are shared with.
 */
public class Recipients implements SqlTableCreator {
    /**
     * Indicates the table name.
     */
    protected static final String NAME = "recipients";

    /**
     * Path for the recipients of a collection.
     */
    protected static final String RECIPIENTS_FOR_COLLECTION = "recipients_for_collection";
    /**
     * Content URI to the Recipients table.
     */
    public static final Uri CONTENT_URI = Uri.parse(
            PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME);

    /**
     * Content URI to the recipients of a collection.
     */
    public static final Uri CONTENT_URI_RECIPIENTS_FOR_COLLECTION = Uri.parse(
            PlayMemoriesProvider.CONTENT_URI.toString() + "/" + RECIPIENTS_FOR_COLLECTION);

    protected Recipients() {
    }

    /**
     * Columns.
     */
    public interface Columns {
        /**
         * Recipients collection id column.
         */
        String COLLECTION_ID = "collection_id";

        /**
         * Recipients user id column.
         */
        String USER_ID = "user_id";
    }

    @Override
    public SqlTable onCreateTable() {
        // The composite primary key allows each user only once per collection. Both columns are
        // NOT NULL and must point at existing rows of collections and users through the foreign
        // keys.
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns.COLLECTION_ID, "LONG NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.USER_ID, "LONG NOT NULL", DbVersions.V_1))

                .set(new SqlPrimaryKey(new String[] {Columns.COLLECTION_ID, Columns.USER_ID}))

                .add(new SqlForeignKey(Columns.COLLECTION_ID, "_id",
                        "collections"))
                .add(new SqlForeignKey(Columns.USER_ID, "_id",
                        "users"));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        // An empty array rather than null. This table defines no triggers.
        return new SqlTrigger[] {};
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        // No extra indexes; the composite primary key is the only key on this table.
        return new SqlIndex[] {};
    }
}
