/*
 * Defines the account_users table, which links a users row to storage limit and size figures, a
 * content size threshold, a sync type and a last-updated setting. Its two delete triggers clean up
 * after a removed account user: one deletes the linked users row and the other deletes its queued
 * rows in pendingTransactionAccountUser. withName builds table-qualified column names. The default
 * projection mixes account_users columns with names such as email and name that this table does
 * not have, so it only resolves in a query that also reads a table holding those columns.
 */
package com.sonyericsson.album.online.playmemories.provider;

import android.net.Uri;

import com.sonyericsson.album.provider.sql.SqlColumn;
import com.sonyericsson.album.provider.sql.SqlForeignKey;
import com.sonyericsson.album.provider.sql.SqlIndex;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;
import com.sonyericsson.album.provider.sql.SqlTrigger;
import com.sonyericsson.album.provider.sql.SqlValues;

public class AccountUsers implements SqlTableCreator, SqlValues {

    protected static final String NAME = "account_users";
    public static final Uri CONTENT_URI = Uri.parse(PlayMemoriesProvider.CONTENT_URI.toString() + "/" + NAME);

    private static final String TRIGGER_NAME_DELETE_USER_ = "delete_user_from_account_user_trigger";
    /**
     * OLD is the account_users row being deleted. If that row has user_id 5, the trigger deletes
     * the users row whose id column, as qualified by Users.withName, equals 5.
     */
    private static final String TRIGGER_STATEMENT_DELETE_USER = "DELETE FROM users WHERE " + Users.withName("_id") + " = OLD." + Columns.USER_ID;
    private static final String TRIGGER_NAME_DELETE_PENDING_TRANSACTION = "delete_pending_transaction_account_user_trigger";
    /**
     * Deleting the account_users row with _id 7 removes every pendingTransactionAccountUser row
     * whose account_user_id is 7, so no queued change outlives its target.
     */
    private static final String TRIGGER_STATEMENT_DELETE_PENDING_TRANSACTION = "DELETE FROM " + AccountUserPendingTransactions.NAME + " WHERE " + AccountUserPendingTransactions.Columns.ACCOUNT_USER_ID + " = OLD." + Columns._ID;

    protected AccountUsers() {
    }

    @Override
    public SqlTable onCreateTable() {
        return new SqlTable(NAME)
                .add(new SqlColumn(Columns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT", DbVersions.V_1))
                .add(new SqlColumn(Columns.USER_ID, "LONG NOT NULL", DbVersions.V_1))
                .add(new SqlColumn(Columns.STORAGE_LIMIT, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.STORAGE_SIZE, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.CONTENT_SIZE_THRESHOLD, "LONG NOT NULL", "0", DbVersions.V_1))
                .add(new SqlColumn(Columns.SYNC_TYPE, "TEXT NOT NULL", "undefined", DbVersions.V_1))
                .add(new SqlColumn(Columns.ITEMS_LAST_UPDATED_DATE_SETTING, "TEXT", DbVersions.V_1))
                .add(new SqlForeignKey(Columns.USER_ID, "_id", "users"));
    }

    @Override
    public SqlTrigger[] onCreateTriggers() {
        // Both triggers fire on DELETE of account_users. The third argument is true only for the
        // users trigger; its meaning is defined by SqlTrigger.
        return new SqlTrigger[]{
                new SqlTrigger(TRIGGER_NAME_DELETE_USER_, NAME, true,
                        "DELETE", TRIGGER_STATEMENT_DELETE_USER),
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
        String USER_ID = "user_id";
        String STORAGE_LIMIT = "storage_limit";
        String STORAGE_SIZE = "storage_size";
        /**
         * The constant's value, image_content_threshold, is the column name that is actually
         * stored, so raw SQL must use that string.
         */
        String CONTENT_SIZE_THRESHOLD = "image_content_threshold";
        String SYNC_TYPE = "sync_type";
        String ITEMS_LAST_UPDATED_DATE_SETTING = "items_last_updated_date";
    }

    /**
     * To prevent columns with the same names in different tables, this method returns a column name prefixed with the table name. For example {@code withName("_id")} returns {@code account_users._id}.
     * @param column The column name to attach table name
     * @return Prefixed column name.
     */
    public static String withName(String column) {
        return NAME + "." + column;
    }

    /**
     * Only the _id entry is qualified with withName, because several tables have an _id column and
     * an unqualified one would be ambiguous in a join.
     */
    static final String[] ACCOUNT_USER_DEFAULT_PROJECTION = {
            "account_status",
            "account_type",
            "avatar_url_date_modified",
            "country_code",
            "email",
            "name",
            "language_code",
            "user_online_id",
            Columns.CONTENT_SIZE_THRESHOLD,
            Columns.ITEMS_LAST_UPDATED_DATE_SETTING,
            Columns.STORAGE_LIMIT,
            Columns.STORAGE_SIZE,
            Columns.USER_ID,
            AccountUsers.withName(Columns._ID)
    };
}
