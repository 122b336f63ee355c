package com.sonyericsson.album.util;

import android.net.Uri;

import java.util.List;

/**
 * Helper class for splitting SQL intro parts that can exceed the max allowed length.
 */
public class UriSelectionSplitter extends BaseSelectionSplitter<Uri> {

    /**
     * Creates a new splitter.
     *
     * @param uris The content.
     */
    public UriSelectionSplitter(List<Uri> uris) {
        super(uris);
    }

    @Override
    protected String getSelectionForBatchInternal(int index) {
        // The batch bounds come from the base class. subList excludes the stop index and returns a
        // view over mList.
        List<Uri> list = mList.subList(getStartIndexForBatch(index), getStopIndexForBatch(index));
        // No key is passed here. The selection is built from the Uris alone.
        return Utils.getSelectionFromUriList(list);
    }
}
