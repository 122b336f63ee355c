/*
 * Builds selection data from album items, replacing each burst cover with the items of its burst
 * and each predictive capture cover with its whole group, so a selection of covers becomes a
 * selection of the underlying files.
 */
package com.sonyericsson.album.selection;

import android.content.Context;

import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.list.AlbumItem;

import java.util.ArrayList;
import java.util.List;

public class CreateSelectionExecutorAction implements ExecutorAction {
    private final List<AlbumItem> mSelection;
    private final Context mContext;

    public CreateSelectionExecutorAction(Context context, List<AlbumItem> selection) {
        mContext = context;
        mSelection = selection;
    }

    @Override
    public ExecutorActionResult performAction(Context context) {
        // Output keeps the input order: an expanded group is inserted where its cover stood, and
        // other items are copied as they are.
        List<AlbumItem> items = new ArrayList<AlbumItem>();
        for (AlbumItem item : mSelection) {
            switch (item.getSomcMediaType()) {
                case BURST_COVER:
                    addBurstItems(items, item);
                    break;
                case PREDICTIVE_CAPTURE_COVER:
                    addPdcGroup(items, item);
                    break;
                default:
                    items.add(item);
                    break;
            }
        }

        SelectionData selectionData = SelectionData.newInstance(items, false);
        return new ExecutorActionResult(selectionData);
    }

    /**
     * The burst is looked up by the cover's bucket ID through the aggregator, using the context
     * given at construction rather than the one passed to performAction.
     */
    private void addBurstItems(List<AlbumItem> items, AlbumItem burstCoverItem) {
        items.addAll(AggregatorUtil.getAlbumItems(mContext,
                BurstPropertiesFactory.newProperties(mContext, burstCoverItem.getBucketId())));
    }

    /**
     * The group query needs both the cover's file path and its bucket ID.
     */
    private void addPdcGroup(List<AlbumItem> items, AlbumItem pdcCoverItem) {
        List<AlbumItem> pdcItems = AggregatorUtil.getAlbumItems(mContext,
                PdcQueryHelper.createProperties(mContext, pdcCoverItem.getFileUri(), pdcCoverItem.getBucketId()));
        items.addAll(pdcItems);
    }
}
