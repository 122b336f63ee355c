package com.sonyericsson.album.aggregator.properties;

/**
 * This maps Indices to column positions of one cursor. Check contains before using getColumnIndex.
 */
public interface IndexTranslator {

    /**
     * Whether or not a certain index item can be retrieved.
     * @param indice Item to check
     * @return True if it exists for this translator, otherwise false.
     */
    public boolean contains(Indices indice);

    /**
     * Returns the column index for a certain indice.
     * @param indice Indice to retrieve column index for.
     * @return The column index of the specified indice.
     */
    public int getColumnIndex(Indices indice);
}
