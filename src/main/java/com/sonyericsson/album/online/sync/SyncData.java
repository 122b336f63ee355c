package com.sonyericsson.album.online.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

/**
 * Abstract class for all sync data which needs to be stored in a database.
 */
abstract class SyncData {

    protected String mOnlineId;
    protected String mTitle;
    /**
     * -1 means no matching row was found; subclasses pass this id as the parent key in their own
     * queries and values.
     */
    protected long mDatabaseId = -1; // This is the PK for database lookups

    SyncData() {
    }

    void initialize(String onlineId, String title) {
        mOnlineId = onlineId;
        mTitle = title;
    }

    // Methods that checks whether this sync thing is already in the database

    /**
     * Loads data from the database into the sync data object after creating and executing the query.
     *
     * @param cr Content resolver needed for querying the database.
     */
    void loadFromDatabase(ContentResolver cr) {

        // Stays -1 for a null cursor, no rows, or more than one match; loadData runs only when
        // there is exactly one row.
        long databaseId = -1;
        Cursor cl = queryDatabase(cr);

        if (cl != null) {
            try {
                if ((cl.getCount() == 1) && cl.moveToFirst()) {
                    int ixDatabaseId = cl.getColumnIndex("_id");
                    databaseId = cl.getLong(ixDatabaseId);
                    loadData(cl);
                }
            } finally {
                // Closed even if loadData throws.
                cl.close();
            }
        }

        // Assigned on every load, so an id left over from an earlier item does not survive.
        mDatabaseId = databaseId;
    }

    // These are the abstract methods

    /**
     * The actual database access.
     *
     * @param cr the content resolver.
     * @return the resulting cursor.
     */
    abstract Cursor queryDatabase(ContentResolver cr);

    /**
     * Use the db results to load the data.
     *
     * @param cl the cursor.
     */
    abstract void loadData(Cursor cl);

    /**
     * Used when updating and inserting values into the database.
     *
     * @return the values.
     */
    abstract ContentValues getContentValues();

}
