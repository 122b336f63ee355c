/*
 * Holds one row of the transactions table: an id, a status and a destination path. A record is
 * either read from a Cursor by fromCursor or created directly. toContentValues turns it back into
 * provider values and leaves out the id until the database has assigned one. Status is the only
 * field that can change after construction.
 */
package com.sonyericsson.album.online.downloader.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * Data structure representing one transaction state.
 */
public class TransactionRecord {

    private static final long INVALID_ID = -1;

    private long mId = INVALID_ID;
    private int mStatus = -1;
    private String mDestinationPath;

    public TransactionRecord(long id, int status, String destinationPath) {
        mId = id;
        mStatus = status;
        mDestinationPath = destinationPath;
    }

    /**
     * Create a TransactionRecord from a Cursor.
     * @param cursor The cursor to read.
     * @return A TransactionRecord with values from the Cursor.
     */
    public static TransactionRecord fromCursor(Cursor cursor) {
        // Find relevant column indices
        int idIndex = cursor.getColumnIndex("_id");
        int statusIndex = cursor.getColumnIndex("status");
        int destinationPathIndex = cursor.getColumnIndex("destination_path");

        // Read data from columns.
        long id = cursor.getLong(idIndex);
        int status = cursor.getInt(statusIndex);
        String destinationPath = cursor.getString(destinationPathIndex);

        return new TransactionRecord(id, status, destinationPath);
    }

    /**
     * Leaves the id at -1, so toContentValues omits _id and the table's AUTOINCREMENT assigns one
     * on insert.
     */
    public TransactionRecord(int status) {
        this(INVALID_ID, status, null);
    }

    public TransactionRecord(int status, String destinationPath) {
        this(INVALID_ID, status, destinationPath);
    }

    public long getId() {
        return mId;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getDestinationPath() {
        return mDestinationPath;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (mId != INVALID_ID) {
            values.put("_id", mId);
        }
        // Status is always written, even when it is -1. The destination path is left out when null
        // or empty, and the table declares destination_path NOT NULL with no default, so an insert
        // needs a non-empty path.
        values.put("status", mStatus);
        if (!TextUtils.isEmpty(mDestinationPath)) {
            values.put("destination_path", mDestinationPath);
        }

        return values;
    }
}
