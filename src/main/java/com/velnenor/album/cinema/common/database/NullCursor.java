package com.velnenor.album.cinema.common.database;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;

/**
 * An empty Cursor with no columns and no rows. It stands in where a query could not run or gave
 * null, so callers can iterate without null checks.
 */
public class NullCursor extends AbstractCursor {

    private static final String[] COLUMN_NAMES = new String[0];

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    @Override
    public String getString(int column) {
        throw outOfBounds();
    }

    @Override
    public short getShort(int column) {
        throw outOfBounds();
    }

    @Override
    public int getInt(int column) {
        throw outOfBounds();
    }

    @Override
    public long getLong(int column) {
        throw outOfBounds();
    }

    @Override
    public float getFloat(int column) {
        throw outOfBounds();
    }

    @Override
    public double getDouble(int column) {
        throw outOfBounds();
    }

    @Override
    public boolean isNull(int column) {
        throw outOfBounds();
    }

    /**
     * There is no row to read, whatever the position.
     */
    private CursorIndexOutOfBoundsException outOfBounds() {
        return new CursorIndexOutOfBoundsException(getPosition(), 0);
    }
}
