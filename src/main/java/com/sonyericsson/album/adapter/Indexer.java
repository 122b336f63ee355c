package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.OnIndexingListener;
import com.sonyericsson.album.divider.DividerHandler;

/**
 * Indexing listener feeding list adapter with info of available content.
 */
public class Indexer implements OnIndexingListener {

    /**
     * Date sent with the end-of-data divider, which has no date of its own.
     */
    private static final int NO_DATE = 0;
    private final DividerHandler mDividerHandler;

    /**
     * Constructor.
     *
     * @param dividerHandler Handler to insert dividers with.
     */
    public Indexer(DividerHandler dividerHandler) {
        mDividerHandler = dividerHandler;
    }

    @Override
    public void onIndexed(long date, int position) {
        // false marks a regular dated divider, as opposed to the end marker added in
        // onIndexingDone.
        mDividerHandler.addDivider(date, position, false);
    }

    @Override
    public void onIndexingDone(int position) {
        /* When indexing is done a divider is added in a end. Adding data with indication it is the
         * end of the data. */
        mDividerHandler.addDivider(NO_DATE, position, true);
    }
}
