package com.velnenor.picnic.disklrucache.sqlite.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates an INSERT OR REPLACE statement where the update in the objects will
 * preserve values for columns that are not set in the insert.
 *
 * For example: The statement can be used to first insert an image locator into the db.
 * This implementation will then preserve the values for all other columns in the object
 * such as lastValidation, creationDate etc when it is later set again, for example after a
 * download has been performed.
 *
 * This implementation avoids getting the object in java and then re insert it, for the sake of
 * both transaction time in db and garbage collection for getting the object in java.
 */
public class UpdateOrInsert extends StatementBuilder {
    /**
     * A list of all columns that should be set.
     */
    private List<String> mCols = new ArrayList<String>();

    /**
     * The name of the table to insert or update.
     */
    private String mTableName;

    /**
     * The column name for each "?" in bind order. exec looks each one up in the ContentValues. It
     * is filled once, in prepare.
     */
    private List<String> mArgs = new ArrayList<String>();

    // These are cached in prepare.
    private StringBuilder mWhereBuilder = new StringBuilder();
    /**
     * Each key column appears once here, matching the "?" marks in one WHERE clause.
     */
    private ArrayList<String> mWhereArgs = new ArrayList<String>();
    private ArrayList<String> mKeys = new ArrayList<String>();

    /**
     * Create a new update or insert statement builder.
     * @param tableName The table name to insert or update.
     */
    UpdateOrInsert(String tableName) {
        mTableName = tableName;
    }

    /**
     * Declares a column that will be set.
     * @param col The column name.
     * @return The builder.
     */
    public UpdateOrInsert col(String col) {
        mCols.add(col);
        return this;
    }

    /**
     * A column which is used to decide if an insert or update should take place.
     * The value in each columns is matched using equals by index.
     *
     * @param uniqueCol The column name that shall contain a unique value.
     * @return The builder.
     */
    public UpdateOrInsert unique(String... uniqueCol) {
        for (String s : uniqueCol) {
            mKeys.add(s);
        }
        return this;
    }

    /**
     * Prepares the create statement.
     * @see StatementBuilder#prepare()
     * @return The prepared statement.
     */
    @Override
    public String prepare() {
        if (mStatement != null) {
            mWhereBuilder.append("WHERE ");

            // One "key = ?" per unique column, joined by AND.
            for (int i = 0; i < mKeys.size(); i++) {
                String key = mKeys.get(i);
                if (i > 0) {
                    mWhereBuilder.append(" AND ");
                }
                mWhereBuilder.append(key);
                mWhereBuilder.append(" = ?");

                mWhereArgs.add(key);
            }

            mStatement.append("INSERT OR REPLACE INTO ");
            mStatement.append(mTableName);

            String where = mWhereBuilder.toString();

            mStatement.append(" (");

            for (int i = 0; i < mCols.size(); i++) {
                String col = mCols.get(i);
                if (i > 0) {
                    mStatement.append(", ");
                }
                mStatement.append(col);
            }
            mStatement.append(") VALUES (");

            // Key columns bind directly. Every other column becomes COALESCE(?, (SELECT col FROM
            // table WHERE ...)), so a null bound value keeps the value already stored in the
            // matching row.
            for (int i = 0; i < mCols.size(); i++) {
                if (i > 0) {
                    mStatement.append(", ");
                }

                String col = mCols.get(i);
                if (mKeys.contains(col)) {
                    mStatement.append("?");
                    mArgs.add(col);
                } else {
                    mStatement.append("COALESCE(?, ");
                    mStatement.append("(SELECT ");
                    mArgs.add(col);
                    mStatement.append(col);
                    mStatement.append(" FROM ");
                    mStatement.append(mTableName);
                    mStatement.append(" ");
                    mStatement.append(where);
                    mArgs.addAll(mWhereArgs);
                    mStatement.append(")");
                    // Example: cols id, url, size with key url give "VALUES (COALESCE(?, (SELECT
                    // id FROM t WHERE url = ?)), ?, COALESCE(?, (SELECT size FROM t WHERE url =
                    // ?))) ". mArgs is then id, url, url, size, url.
                    mStatement.append(")");
                }
            }
            mStatement.append(") ");
        }
        return super.prepare();
    }

    /**
     * Calls prepare and then compiles the statement.
     * @see StatementBuilder#prepare()
     * @return The compiled statement.
     */
    public synchronized SQLiteStatement compile(SQLiteDatabase db) {
        // synchronized because prepare fills mArgs and the where lists on its first run. Two
        // concurrent first calls could otherwise build them twice.
        return db.compileStatement(prepare());
    }

    /**
     * Compiles and executes the statement, binding the given values.
     * @param values The values to use. Must contain all columns.
     * @return The result of the executeInsert call.
     */
    public long exec(SQLiteDatabase db, ContentValues values) {
        SQLiteStatement statement = compile(db);
        try {
            for (int i = 0; i < mArgs.size(); i++) {
                Object o = values.get(mArgs.get(i));

                if (o == null) {
                    // Bind indices are 1-based. A column absent from the values binds NULL. For
                    // non-key columns this falls back to the stored value, and for a row not yet
                    // stored it leaves NULL.
                    statement.bindNull(i + 1);
                } else if (o instanceof Number) {
                    statement.bindLong(i + 1, ((Number) o).longValue());
                } else if (o instanceof String) {
                    statement.bindString(i + 1, (String) o);
                }
            }
            return statement.executeInsert();
        } finally {
            // The compiled statement is closed after every exec. Only the prepared SQL string and
            // mArgs are reused.
            statement.close();
        }
    }
}
