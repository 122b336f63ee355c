package com.sonyericsson.album.provider.sql;

import com.sonyericsson.album.util.Preconditions;

/**
 * Creates a table UNIQUE constraint.
 *
 * <p>Example: <br>
 * {@code new SqlConstraint("locationId,imgHash").toString();} <br>
 * output will be: <br>
 * UNIQUE (locationId,imgHash)ON CONFLICT ABORT
 */
public class SqlConstraint {
    private final String mRow;
    private final String mAction;

    /**
     * Creates a table UNIQUE constraint.
     *
     * @param row Name(s) on the row(s) to set as 'UNIQUE'.<br>
     *            Example: "locationId,imgHash".
     */
    public SqlConstraint(String row) {
        // The row text is inserted verbatim, so a comma-separated list becomes a multi-column
        // constraint.
        this(row, "ABORT");
    }

    /**
     * Creates a table UNIQUE constraint.
     *
     * @param row Name of row to set as 'UNIQUE'.
     * @param action Specify what to do if 'UNIQUE' constraint is violated.<br>
     *            Default 'ABORT'.
     */
    public SqlConstraint(String row, String action) {
        mRow = Preconditions.checkNotEmpty(row);
        mAction = Preconditions.checkNotEmpty(action);
    }

    @Override
    public String toString() {
        // The action follows ON CONFLICT verbatim. For example, ("a", "REPLACE") gives "UNIQUE
        // (a)ON CONFLICT REPLACE".
        return "UNIQUE (" + mRow + ")ON CONFLICT " + mAction;
    }
}
