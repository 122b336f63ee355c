package com.sonyericsson.album.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.provider.db.DbWriter;
import com.sonyericsson.album.provider.sql.SqlTable;
import com.sonyericsson.album.provider.sql.SqlTableCreator;

/**
 * The SQLiteDbHelper class helps manage and handle of the database layout and it's version.
 */
public abstract class SQLiteDbHelper extends SQLiteForeignKeyHelper {

    /**
     * Handles all the database creation.
     */
    protected DbWriter mDbWriter;

    /**
     * Constructor.
     *
     * @param context the context
     * @param name name of the database
     * @param version the version of the current database
     * @param dbTables the tables to create
     */
    public SQLiteDbHelper(final Context context, final String name, final int version,
            final SqlTableCreator... dbTables) {
        super(context, name, version);
        // The DbWriter is built once from the constructor tables. Create, reset, clear and the
        // dump all use it.
        mDbWriter = new DbWriter(dbTables);
    }

    /**
     * Called when the database needs to be created.
     *
     * @param db the database to update.
     */
    @Override
    public void onCreateDb(final SQLiteDatabase db) {
        mDbWriter.createDatabase(db);
    }

    /**
     * Called when the database should be reset.
     *
     * @param db the database to update.
     */
    @Override
    public void onResetDb(final SQLiteDatabase db) {
        mDbWriter.resetDatabase(db);
    }

    @Override
    public int onClearDb(final SQLiteDatabase db) {
        return mDbWriter.clearDatabase(db);
    }

    /**
     * @return a dump containing information about the current database.
     */
    public String getDump() {
        // The dump never throws on a failed open. It reports the failure in the text instead.
        final StringBuilder builder = new StringBuilder();
        // Name
        builder.append("NAME=" + getDatabaseName());
        builder.append("\n");

        // Details
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
        } catch (final SQLiteException e) {
            Logger.e("Failed to get ReadableDatabase.", e);
        }
        if (db != null) {
            builder.append("VERSION=" + db.getVersion());

            for (SqlTable table : mDbWriter.getTables()) {
                builder.append("\n");
                final String name = table.getName();
                builder.append("TABLE=" + name);
                // A failed row count is logged and the dump goes on with the next table.
                try {
                    final int rows = ReaderHelper.getCount(db, name);
                    // Gives "1 row." but "0 rows." or "5 rows.".
                    builder.append(", " + rows + " row" + (rows == 1 ? "" : "s") + ".");
                } catch (final SQLiteException e) {
                    Logger.e("Could not get number of rows for: " + name, e);
                    builder.append("Failed to get number of rows.");
                }
            }

            builder.append("\n");
            // Trigger and index counts come from the DbWriter setup, not from reading the database
            // file.
            builder.append("TRIGGER COUNT=" + mDbWriter.getTriggers().size());
            builder.append("\n");
            builder.append("INDEX COUNT=" + mDbWriter.getIndices().size());
        } else {
            builder.append("Could not get readable db ref!");
        }

        return builder.toString();
    }
}
