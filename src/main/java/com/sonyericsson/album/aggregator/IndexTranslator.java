package com.sonyericsson.album.aggregator;

/**
 * Maps Indices to column positions of one concrete cursor, with -1 marking an absent column.
 */
public interface IndexTranslator {

    /**
     * Returns the column index for the given indice.
     *
     * @param indice The indice.
     * @return The corresponding column index, or -1 if the given column doesn't exist.
     */
    int getColumnIndex(Indices indice);

    /**
     * Returns whether a corresponding column for the given indice exists.
     *
     * @param indice The indice.
     * @return True if the indice has a corresponding column, else false.
     */
    boolean contains(Indices indice);

}
