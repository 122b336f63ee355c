/*
 * Describes the SQLite users table through the SqlTableCreator callbacks. onCreateTable lists its
 * nine columns, onCreateTriggers returns five DELETE triggers on users that remove rows with a
 * matching user_id from account_users, recipients, collections, items and deleted_items, and
 * onCreateIndex returns one index on user_online_id. CONTENT_URI and withName give the table's URI
 * and table-qualified column names for queries.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;

public class Users implements SqlTableCreator {

    /**
     * The table name, reused for the URI path, the withName prefix, and as the table that each
     * trigger and the index attach to.
     */
    protected static final String NAME = "users";

    private static final String INDEX_NAME = "user_online_id_index";

    private static final String TRIGGER_NAME_DELETE_ACCOUNT_USERS = "delete_account_users_trigger";

    private static final String TRIGGER_NAME_DELETE_DELETED_ITEM =
            "delete_deleted_item_from_user_trigger";

    private static final String TRIGGER_NAME_DELETE_RECIPIENTS = "delete_user_recipeints_trigger";

    private static final String TRIGGER_NAME_DELETE_COLLECTION =
            "delete_collection_from_user_trigger";

    private static final String TRIGGER_NAME_DELETE_ITEM = "delete_item_from_user_trigger";

    /**
     * Each statement runs when a users row is deleted; OLD._id is that row's id, so only dependent
     * rows pointing at it by user_id are removed, and none are left referring to a missing user.
     */
    private static final String TRIGGER_STATEMENT_DELETE_ACCOUNT_USERS =
            "DELETE FROM account_users WHERE user_id = OLD."
                    + BaseColumns._ID;

    private static final String TRIGGER_STATEMENT_DELETE_DELETED_ITEM =
            "DELETE FROM deleted_items WHERE user_id = OLD."
                    + BaseColumns._ID;

    private static final String TRIGGER_STATEMENT_DELETE_RECIPIENTS =
            "DELETE FROM recipients WHERE user_id = OLD."
                    + BaseColumns._ID;

    private static final String TRIGGER_STATEMENT_DELETE_COLLECTION =
            "DELETE FROM collections WHERE user_id = OLD."
                    + BaseColumns._ID;

    private static final String TRIGGER_STATEMENT_DELETE_ITEM =
            "DELETE FROM items WHERE user_id = OLD."
                    + BaseColumns._ID;

    /**
     * Built as the provider's base URI plus "/users".
     */
    public static final Uri CONTENT_URI = Uri.parse(PlayMemoriesProvider.CONTENT_URI + "/"
            + NAME);

    /**
     * Prefixes a column with the table name, e.g. withName(Columns._ID) gives "users._id", which
     * keeps it unambiguous when a query joins tables that share a column name such as _id.
     */
    public static final String withName(String column) {
        return NAME + "." + column;
    }

    protected Users() {
    }

    /**
     * _ID reuses the BaseColumns name _id, the column Android cursor adapters expect.
     */
    public interface Columns {

        String _ID = BaseColumns._ID;

        String NAME = "name";

        String EMAIL = "email";

        String COUNTRY = "country_code";

        String LANGUAGE = "language_code";

        String ACCOUNT_TYPE = "account_type";

        String ACCOUNT_STATUS = "account_status";

        String AVATAR_URL_DATE_MODIFIED = "avatar_url_date_modified";

        String ONLINE_ID = "user_online_id";
    }

    @Override
    public SqlTable onCreateTable() {
        // All columns are tagged DbVersions.V_1, so they exist from the first schema version;
        // avatar_url_date_modified alone is NOT NULL and takes the extra "0" argument, while the
        // other columns accept null.
        SqlTable sqlTable = new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_1))
                .add(new SqlColumn(Columns.NAME, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.EMAIL, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.COUNTRY, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.LANGUAGE, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.ACCOUNT_TYPE, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.ACCOUNT_STATUS, "TEXT", DbVersions.V_1))
                .add(new SqlColumn(Columns.AVATAR_URL_DATE_MODIFIED, "LONG NOT NULL", "0",
                        DbVersions.V_1))
                .add(new SqlColumn(Columns.ONLINE_ID, "TEXT", DbVersions.V_1));
        return sqlTable;
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        return new SqlTrigger[] {
                new SqlTrigger(TRIGGER_NAME_DELETE_ACCOUNT_USERS, Users.NAME,
                        false, "DELETE",
                        TRIGGER_STATEMENT_DELETE_ACCOUNT_USERS),
                new SqlTrigger(TRIGGER_NAME_DELETE_RECIPIENTS, Users.NAME,
                        false, "DELETE",
                        TRIGGER_STATEMENT_DELETE_RECIPIENTS),
                new SqlTrigger(TRIGGER_NAME_DELETE_COLLECTION, Users.NAME,
                        false, "DELETE",
                        TRIGGER_STATEMENT_DELETE_COLLECTION),
                new SqlTrigger(TRIGGER_NAME_DELETE_ITEM, Users.NAME,
                        false, "DELETE",
                        TRIGGER_STATEMENT_DELETE_ITEM),
                new SqlTrigger(TRIGGER_NAME_DELETE_DELETED_ITEM, Users.NAME,
                        false, "DELETE",
                        TRIGGER_STATEMENT_DELETE_DELETED_ITEM)
        };
    }

    @Override
    public SqlIndex[] onCreateIndex() {
        // One index on user_online_id, so lookups by online id need not scan the whole table.
        return new SqlIndex[] {
                new SqlIndex(INDEX_NAME, NAME, true, Columns.ONLINE_ID)
        };
    }
}
