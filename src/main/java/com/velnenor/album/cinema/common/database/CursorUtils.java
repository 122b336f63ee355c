/*
 * Merges two cursors on shared key columns into a new in-memory cursor. merge checks its inputs
 * and walks both cursors together with a CursorJoiner. For each matched or one-sided row it uses
 * the method value to decide whether to keep it, and getRow copies that cursor's current row.
 */
package com.velnenor.album.cinema.common.database;

import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * Utility functions for operating on Cursors.
 */
public class CursorUtils {

    /**
     * The values are ordered so that one comparison per join result picks the rows: UNION keeps
     * matched, left-only and right-only rows, LEFT keeps matched and left-only rows, and
     * INTERSECTION keeps matched rows only.
     */
    public static final int UNION = 0;
    public static final int LEFT = 1;
    public static final int INTERSECTION = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface MergeMethod {}

    /**
     * Merges two Cursors using a CursorJoiner.
     *
     * @param method The merge method.
     * @param one The left Cursor to merge. Will be closed.
     * @param other The right Cursor to merge. Will be closed.
     * @param comparison The names of the columns to compare.
     * @return The merged Cursor.
     */
    @NonNull
    public static Cursor merge(@MergeMethod int method, Cursor one, Cursor other, String... comparison) {
        // With a null input, the other cursor is returned as it is and left open, whatever the
        // method.
        if (one == null) {
            return other == null ? new NullCursor() : other;
        }
        if (other == null) {
            return one;
        }

        // Try-with-resources closes both cursors on return and also when a check below throws.
        try (Cursor left = one; Cursor right = other) {

            MatrixCursor res;

            if (comparison == null || comparison.length <= 0) {
                throw new IllegalArgumentException();
            }
            // Column names must match in count and order, since the result takes the left names
            // and rows from either side are copied by index.
            if (!Arrays.deepEquals(left.getColumnNames(), right.getColumnNames())) {
                throw new IllegalArgumentException();
            }
            res = new MatrixCursor(left.getColumnNames());

            // CursorJoiner expects both cursors sorted ascending on the compared columns.
            CursorJoiner joiner = new CursorJoiner(left, comparison, right, comparison);
            for (CursorJoiner.Result result : joiner) {
                switch (result) {
                    case BOTH:
                        // For a matched key the right row is copied, so its non-key values win.
                        if (method <= INTERSECTION) {
                            res.addRow(getRow(right));
                        }
                        break;
                    case LEFT:
                        if (method <= LEFT) {
                            res.addRow(getRow(left));
                        }
                        break;
                    case RIGHT:
                        if (method <= UNION) {
                            res.addRow(getRow(right));
                        }
                        break;
                    default:
                        break;
                }
            }

            return res;
        }
    }

    /**
     * Copies the current row, so floats come back as Double and integers as Long; an unlisted type
     * leaves null.
     */
    private static Object[] getRow(Cursor left) {
        Object[] row = new Object[left.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            switch (left.getType(i)) {
                case Cursor.FIELD_TYPE_STRING:
                    row[i] = left.getString(i);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    row[i] = left.getBlob(i);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row[i] = left.getDouble(i);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    row[i] = left.getLong(i);
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    row[i] = null;
                    break;
                default:
                    break;
            }
        }
        return row;
    }
}
