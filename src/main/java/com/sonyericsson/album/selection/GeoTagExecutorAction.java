/*
 * Builds the item list for geotagging from a selection. Each burst cover is expanded into the
 * items of its burst, and every other item passes through unchanged, in selection order. Each
 * burst is queried through an aggregator built from burst properties for the cover's bucket, read
 * row by row into new items, then closed. The result is wrapped as selection data for the
 * executor.
 */
package com.sonyericsson.album.selection;

import android.content.Context;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.SomcMediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Executor action used to prepare the selection for geotagging. Burst covers
 * in the selection are replaced by the items of their burst.
 */
public class GeoTagExecutorAction implements ExecutorAction {

    private final Context mContext;

    private final List<AlbumItem> mSelection;

    /**
     * Constructor.
     *
     * @param context The application context.
     * @param selection The list of items that are currently selected.
     */
    public GeoTagExecutorAction(final Context context, final List<AlbumItem> selection) {
        mContext = context;
        mSelection = selection;
    }

    @Override
    public ExecutorActionResult performAction(final Context context) {
        List<AlbumItem> resultSet = new ArrayList<AlbumItem>();
        // Order is kept, so a burst's items take the place of its cover in the result.
        for (AlbumItem selectedItem : mSelection) {
            if (selectedItem.getSomcMediaType() == SomcMediaType.BURST_COVER) {
                Properties[] properties =
                        BurstPropertiesFactory.newProperties(mContext, selectedItem.getBucketId());
                // A default aggregator is made first, so the loop below still has one to read and
                // close if building the query throws.
                Aggregator aggregator = AggregatorFactory.newAggregator();
                try {
                    // query for the burst items
                    aggregator = AggregatorFactory.newAggregator(
                            mContext.getContentResolver(), null, properties);
                } catch (AggregatorException e) {
                    Logger.w("Exception caught creating aggregator", e);
                }
                // Rows where moveToPosition fails are skipped, so a burst may add fewer items than
                // getSize reports.
                final int n = aggregator.getSize();
                for (int i = 0; i < n; i++) {
                    if (aggregator.moveToPosition(i)) {
                        AlbumItem item = AggregatorUtil.createItem(mContext, aggregator);
                        resultSet.add(item);
                    }
                }
                aggregator.close();
            } else {
                resultSet.add(selectedItem);
            }
        }
        return new ExecutorActionResult(SelectionData.newInstance(resultSet, false));
    }
}
