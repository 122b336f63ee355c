/*
 * Stores past place-search queries in an SQLite full-text (FTS3) table and finds earlier ones by
 * prefix or by whole term. Each row carries the query text and an inserted_date, and lookups
 * return the newest rows first. Both search and getId go through getMatches, which quotes the term
 * and runs a MATCH query through QueryWrapper, and insertSuggestion writes rows with replace.
 */
package com.sonyericsson.album.places.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.sonyericsson.album.provider.SQLiteForeignKeyHelper;
import com.sonyericsson.album.util.QueryWrapper;

import java.util.HashMap;

/**
 * Helper class for searches Suggestions. Handles creating and modifying
 * database.
 */
public class SuggestionsDbHelper extends SQLiteForeignKeyHelper {

    protected static final String TABLE_NAME = "searches";

    protected static final int INVALID_IX = -1;

    private static final String EXISTS_LIMIT = "1";

    private static final String DATABASE_NAME = "places_search.db";

    private static final int DATABASE_VERSION = 3;

    /**
     * The FTS3 table declares a text column and an inserted_date column, and its implicit rowid
     * serves as the row id.
     */
    private static final String SQL_CREATE_TABLE = "CREATE VIRTUAL TABLE "
            + TABLE_NAME + " USING fts3 (" + "text" + ", "
            + "inserted_date" + " LONG)";

    /**
     * Projection map for the query builder: text maps to itself and _id to rowid, so only these
     * two names can be requested as columns and the builder rejects other names.
     */
    private static final HashMap<String, String> sColumnMap;

    static {
        sColumnMap = new HashMap<String, String>();
        sColumnMap.put("text", "text");
        sColumnMap.put("_id",
                "rowid" + " AS " + "_id");
    }

    private static final String SEARCH_SELECTION = "text"
            + " MATCH ?";

    private static final String DESC = "DESC";

    private static final String QUOTE = "\"";

    public SuggestionsDbHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreateDb(SQLiteDatabase db) {
        createDatabase(db);
    }

    @Override
    public void onResetDb(SQLiteDatabase db) {
        // Drops the table and creates it again, so a reset loses every stored suggestion.
        dropDatabase(db);
        createDatabase(db);
    }

    /**
     * Matches the whole query with no prefix wildcard and reads at most one row; it returns that
     * row's _id, or -1 when nothing matches, the query is empty or the cursor is null.
     */
    protected long getId(String query, CancellationSignal cancellationSignal) {
        Cursor returned = getMatches(query,
                new String[] {
                        "_id", "text"
                }, EXISTS_LIMIT, cancellationSignal);
        if (returned != null) {
            try {
                if (returned.moveToNext()) {
                    int idIx = returned.getColumnIndexOrThrow("_id");
                    return returned.getLong(idIx);
                }
            } finally {
                // The cursor is closed whether or not a row was read.
                returned.close();
            }
        }
        return -1L;
    }

    protected long insertSuggestion(ContentValues values) {
        // replace inserts the row or replaces one that conflicts with it; SQLiteDatabase returns
        // the new row id, or -1 on error.
        return getWritableDatabase().replace(TABLE_NAME, null, values);
    }

    protected Cursor search(String query, String[] projection, String limit, CancellationSignal
            cancellationSignal) {
        // A trailing asterisk lets FTS match words starting with the query; an empty or null query
        // passes through unchanged and yields null.
        query = TextUtils.isEmpty(query) ? query : query + "*";
        return getMatches(query, projection, limit, cancellationSignal);
    }

    private void createDatabase(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
    }

    private Cursor getMatches(String query, String[] projection, String limit, CancellationSignal cancellationSignal) {
        // Empty or null queries return null instead of a cursor, so callers must handle null.
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        // sqlEscapeString wraps the text in single quotes and doubles any inner ones, and double
        // quotes then go around that; ber* becomes "'ber*'" and is bound as the MATCH argument.
        query = surroundWithQuotes(DatabaseUtils.sqlEscapeString(query));
        String[] selectionArgs = new String[] {
                query
        };
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        qBuilder.setTables(TABLE_NAME);
        qBuilder.setProjectionMap(sColumnMap);
        // Sorting on inserted_date descending puts the most recently stored suggestions first.
        String sort = "inserted_date" + " " + DESC;
        SQLiteDatabase db = getReadableDatabase();
        return QueryWrapper.query(qBuilder, db, projection, SEARCH_SELECTION,
                selectionArgs, null, null, sort, limit, cancellationSignal);
    }

    private static String surroundWithQuotes(String query) {
        return QUOTE + query + QUOTE;
    }

    private void dropDatabase(SQLiteDatabase db) {
        String sDelete = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sDelete);
    }
}
