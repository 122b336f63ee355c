/*
 * Caches cursor column positions in an array indexed by each Indices constant's id, so a lookup is
 * a single array read. It is filled once, in the constructor, from an IndicesMap's
 * index-to-column-name entries.
 */
package com.sonyericsson.album.aggregator.properties;

import java.util.Arrays;
import java.util.Map;

public class IndexTranslatorArray implements IndexTranslator {

    private static final int NO_IX = -1;

    private final int[] mArray;

    public IndexTranslatorArray(TinyCursor cursor, IndicesMap map) {
        // One slot per constant; this relies on the ids running from 0 to one less than the
        // constant count.
        mArray = new int[Indices.values().length];
        // Slots with no mapping entry keep -1, which contains() reports as absent.
        Arrays.fill(mArray, NO_IX);
        for (Map.Entry<Indices, String> entry : map.getMapping()) {
            int index = cursor.getColumnIndex(entry.getValue());
            mArray[entry.getKey().mId] = index;
        }
    }

    @Override
    public boolean contains(Indices indice) {
        return mArray[indice.mId] != NO_IX;
    }

    @Override
    public int getColumnIndex(Indices indice) {
        return mArray[indice.mId];
    }

}
