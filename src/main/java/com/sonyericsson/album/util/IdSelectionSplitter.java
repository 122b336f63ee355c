package com.sonyericsson.album.util;

import java.util.List;

public class IdSelectionSplitter extends BaseSelectionSplitter<Long> {

    /**
     * Creates a new splitter based on list of ids.
     *
     * @param ids List of ids.
     */
    public IdSelectionSplitter(List<Long> ids) {
        super(ids);
    }

    @Override
    protected String getSelectionForBatchInternal(int batchIndex) {
        // Builds the selection from this batch's ids only. The subList end index is exclusive.
        return Utils.getSelectionFromIdList(mList.subList(getStartIndexForBatch(batchIndex),
                getStopIndexForBatch(batchIndex)));
    }
}
