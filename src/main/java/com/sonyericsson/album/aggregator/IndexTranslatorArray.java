/*
 * Resolves each mapped Indices value to a column position in one cursor once, at construction, so
 * later lookups are a single array read; unmapped values keep -1 and report as absent.
 */
package com.sonyericsson.album.aggregator;

import java.util.Arrays;
import java.util.Map;

/**
 * An array based index translator.
 */
public class IndexTranslatorArray implements IndexTranslator {

    private static final int NO_IX = -1;

    private final int[] mArray;

    public IndexTranslatorArray(TinyCursor c, IndicesMap indices) {
        int len = Indices.values().length;
        // One slot per enum constant, addressed by mId, so each mId must be below the constant
        // count.
        mArray = new int[len];

        Arrays.fill(mArray, NO_IX);
        for (Map.Entry<Indices, String> mapping : indices.getMapping()) {
            int ix = c.getColumnIndex(mapping.getValue());
            mArray[mapping.getKey().mId] = ix;
        }
    }

    @Override
    public int getColumnIndex(Indices indice) {
        return mArray[indice.mId];
    }

    @Override
    public boolean contains(Indices indice) {
        int ix = mArray[indice.mId];
        return ix != NO_IX;
    }

}
