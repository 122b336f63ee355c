package com.sonyericsson.album.util;

import java.util.List;

/**
 * Helper class for splitting SQL intro parts that can exceed the max allowed length.
 */
public class StringSelectionSplitter extends BaseSelectionSplitter<String> {
    /**
     * Passed unchanged into every batch's selection, so all batches build their selection from the
     * same key.
     */
    private final String mKey;

    /**
     * Creates a new splitter.
     *
     * @param key The identifier for the content.
     * @param strings The content.
     */
    public StringSelectionSplitter(String key, List<String> strings) {
        super(strings);
        mKey = key;
    }

    @Override
    protected String getSelectionForBatchInternal(int index) {
        // The batch bounds come from the base class. subList excludes the stop index and returns a
        // view over mList.
        List<String> list = mList.subList(getStartIndexForBatch(index), getStopIndexForBatch(index));
        return Utils.getSelectionFromStringList(mKey, list);
    }
}
