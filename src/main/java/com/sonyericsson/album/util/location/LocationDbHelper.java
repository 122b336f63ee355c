/*
 * Creates and resets the SQLite file holding the country, address and location tables through the
 * foreign-key-aware helper base. onCreateDb builds the three tables; onResetDb drops them and then
 * builds them again, so a reset leaves empty tables.
 */
package com.sonyericsson.album.util.location;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.album.provider.SQLiteForeignKeyHelper;

/**
 * Locations database helper.
 */
class LocationDbHelper extends SQLiteForeignKeyHelper {

    /**
     * The database filename.
     */
    public static final String DATABASE_NAME = "locations.db";

    private static final int DATABASE_VERSION = 12;

    /**
     * Construct a new LocationDbHelper.
     *
     * @param context context
     */
    protected LocationDbHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreateDb(SQLiteDatabase db) {
        createDatabase(db);
    }

    @Override
    public void onResetDb(SQLiteDatabase sqLiteDatabase) {
        dropDatabase(sqLiteDatabase);
        createDatabase(sqLiteDatabase);
    }

    /**
     * Creates the database tables.
     */
    private void createDatabase(final SQLiteDatabase db) {
        // Parent tables come first: address references country._id and location references
        // address._id.
        db.execSQL(Countries.SQL_CREATE_TABLE);
        db.execSQL(Addresses.SQL_CREATE_TABLE);
        // Coordinates are stored as integers, and UNIQUE with ON CONFLICT REPLACE makes inserting
        // an existing latitude/longitude pair delete the old row and insert the new one with a new
        // _id.
        db.execSQL("CREATE TABLE location (_id INTEGER primary key autoincrement, "
                + "latitude INTEGER not null, longitude INTEGER not null, address_id INTEGER, "
                + "UNIQUE (latitude, longitude) ON CONFLICT REPLACE, "
                + "FOREIGN KEY(address_id) REFERENCES address(_id))");
    }

    /**
     * Drops the database.
     */
    private void dropDatabase(final SQLiteDatabase db) {
        // Order is important! drop "main" table last
        db.execSQL("DROP TABLE IF EXISTS media");
        // Children are dropped before the tables they reference: location, then address, then
        // country.
        db.execSQL("DROP TABLE IF EXISTS location");
        db.execSQL("DROP TABLE IF EXISTS " + Addresses.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Countries.TABLE_NAME);
    }

}
