package com.velnenor.album.cinema.common.database;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A wrapper for Cursors.
 *
 * @see Cursor
 */
public class OptCursor extends CursorWrapper {
    /**
     * Creates an OptCursor wrapping a Cursor.
     */
    public OptCursor(@Nullable Cursor cursor) {
        // A null Cursor is replaced so the wrapper never holds null.
        super(cursor == null ? new NullCursor() : cursor);
    }

    /**
     * Creates an OptCursor wrapping a Cursor.
     */
    public OptCursor(@NonNull Context context, @Nullable Uri uri) {
        // A null uri skips the query. A null query result is handled by the other constructor.
        this(uri != null ? context.getContentResolver().query(uri, null, null, null, null) : null);
    }

    // Simple optional implementations. No columnName(String) available

    /**
     * @see #optDouble(int, double)
     */
    public double optDouble(int columnIndex) {
        // The opt methods return the default only when the column value is SQL NULL.
        return optDouble(columnIndex, 0.0d);
    }

    /**
     * @see #getDouble(int)
     */
    public double optDouble(int columnIndex, double defaultValue) {
        // The check runs before the read so a NULL value is never converted by the typed getter.
        return !isNull(columnIndex) ? getDouble(columnIndex) : defaultValue;
    }

    /**
     * @see #optFloat(int, float)
     */
    public float optFloat(int columnIndex) {
        return optFloat(columnIndex, 0.0f);
    }

    /**
     * @see #getFloat(int)
     */
    public float optFloat(int columnIndex, float defaultValue) {
        return !isNull(columnIndex) ? getFloat(columnIndex) : defaultValue;
    }

    /**
     * @see #optInt(int, int)
     */
    public int optInt(int columnIndex) {
        return optInt(columnIndex, 0);
    }

    /**
     * @see #getInt(int)
     */
    public int optInt(int columnIndex, int defaultValue) {
        return !isNull(columnIndex) ? getInt(columnIndex) : defaultValue;
    }

    /**
     * @see #optLong(int, long)
     */
    public long optLong(int columnIndex) {
        return optLong(columnIndex, 0L);
    }

    /**
     * @see #getLong(int)
     */
    public long optLong(int columnIndex, long defaultValue) {
        return !isNull(columnIndex) ? getLong(columnIndex) : defaultValue;
    }

    /**
     * @see #optShort(int, short)
     */
    public short optShort(int columnIndex) {
        return optShort(columnIndex, (short) 0);
    }

    /**
     * @see #getShort(int)
     */
    public short optShort(int columnIndex, short defaultValue) {
        return !isNull(columnIndex) ? getShort(columnIndex) : defaultValue;
    }

    /**
     * @see #optString(int, String)
     */
    public String optString(int columnIndex) {
        // The string default is an empty string, while the blob default is null.
        return optString(columnIndex, "");
    }

    /**
     * @see #getString(int)
     */
    public String optString(int columnIndex, String defaultValue) {
        return !isNull(columnIndex) ? getString(columnIndex) : defaultValue;
    }

    /**
     * @see #optBlob(int, byte[])
     */
    public byte[] optBlob(int columnIndex) {
        // Callers must allow for a null return here even without giving a default.
        return optBlob(columnIndex, null);
    }

    /**
     * @see #getBlob(int)
     */
    public byte[] optBlob(int columnIndex, byte[] defaultValue) {
        return !isNull(columnIndex) ? getBlob(columnIndex) : defaultValue;
    }

    // Column name versions

    /**
     * @see #getDouble(int)
     */
    public double getDouble(String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException when no column has this name.
        return getDouble(getColumnIndexOrThrow(columnName));
    }

    /**
     * @see #getFloat(int)
     */
    public float getFloat(String columnName) {
        return getFloat(getColumnIndexOrThrow(columnName));
    }

    /**
     * @see #getInt(int)
     */
    public int getInt(String columnName) {
        return getInt(getColumnIndexOrThrow(columnName));
    }

    /**
     * @see #getLong(int)
     */
    public long getLong(String columnName) {
        return getLong(getColumnIndexOrThrow(columnName));
    }

    /**
     * @see #getShort(int)
     */
    public short getShort(String columnName) {
        return getShort(getColumnIndexOrThrow(columnName));
    }

    /**
     * @see #getString(int)
     */
    public String getString(String columnName) {
        return getString(getColumnIndexOrThrow(columnName));
    }

    /**
     * @see #copyStringToBuffer(int, android.database.CharArrayBuffer)
     */
    public void copyStringToBuffer(String columnName, CharArrayBuffer buffer) {
        copyStringToBuffer(getColumnIndexOrThrow(columnName), buffer);
    }

    /**
     * @see #getBlob(int)
     */
    public byte[] getBlob(String columnName) {
        return getBlob(getColumnIndexOrThrow(columnName));
    }

    // Optional column name versions

    /**
     * @see #optDouble(int)
     */
    public double optDouble(String columnName) {
        // The name-based opt methods still throw for an unknown column name. Only a NULL value
        // gives the default.
        return optDouble(columnName, 0.0d);
    }

    /**
     * @see #optDouble(int, double)
     */
    public double optDouble(String columnName, double defaultValue) {
        // The name is resolved first, and then the index-based method handles NULL.
        return optDouble(getColumnIndexOrThrow(columnName), defaultValue);
    }

    /**
     * @see #optFloat(int)
     */
    public float optFloat(String columnName) {
        return optFloat(columnName, 0.0f);
    }

    /**
     * @see #optFloat(int, float)
     */
    public float optFloat(String columnName, float defaultValue) {
        return optFloat(getColumnIndexOrThrow(columnName), defaultValue);
    }

    /**
     * @see #optInt(int)
     */
    public int optInt(String columnName) {
        return optInt(columnName, 0);
    }

    /**
     * @see #optInt(int, int)
     */
    public int optInt(String columnName, int defaultValue) {
        return optInt(getColumnIndexOrThrow(columnName), defaultValue);
    }

    /**
     * @see #optLong(int)
     */
    public long optLong(String columnName) {
        return optLong(columnName, 0L);
    }

    /**
     * @see #optLong(int, long)
     */
    public long optLong(String columnName, long defaultValue) {
        return optLong(getColumnIndexOrThrow(columnName), defaultValue);
    }

    /**
     * @see #optShort(int)
     */
    public short optShort(String columnName) {
        return optShort(columnName, (short) 0);
    }

    /**
     * @see #optShort(int, short)
     */
    public short optShort(String columnName, short defaultValue) {
        return optShort(getColumnIndexOrThrow(columnName), defaultValue);
    }

    /**
     * @see #optString(int)
     */
    public String optString(String columnName) {
        return optString(columnName, "");
    }

    /**
     * @see #optString(int, String)
     */
    public String optString(String columnName, String defaultValue) {
        return optString(getColumnIndexOrThrow(columnName), defaultValue);
    }

    /**
     * @see #optBlob(int)
     */
    public byte[] optBlob(String columnName) {
        return optBlob(columnName, null);
    }

    /**
     * @see #optBlob(int, byte[])
     */
    public byte[] optBlob(String columnName, byte[] defaultValue) {
        return optBlob(getColumnIndexOrThrow(columnName), defaultValue);
    }

    // Iteration

    /**
     * Checks if the next move of the Cursor will be valid.
     *
     * @return true if the next move of the Cursor will be valid.
     */
    public boolean hasNext() {
        // This is true when a moveToNext() would land on a row. With 3 rows, position 1 gives 1 <
        // 2, so it is true, and position 2 gives false. On an empty Cursor at position -1, -1 < -1
        // is false.
        return getPosition() < (getCount() - 1);
    }
}
