/*
 * Sets the favorite rating on a selection of local album items by writing it to the media store.
 * Each local URI is mapped back to its AlbumItem, and grouped items such as bursts, timeshift sets
 * and predictive-capture covers are expanded into all their member items. Only members whose
 * favorite state differs from the requested one become MediaStoreItems carrying the new score.
 * These are written in one batch through LocalMetaDataPersister, whose outcome and count become
 * the action result.
 */
package com.sonyericsson.album.selection;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.common.LocalMetaDataPersister;
import com.sonyericsson.album.online.common.MediaStoreItem;
import com.sonyericsson.album.provider.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RatingExecutorAction extends ModifyExecutorAction {

    private final AlbumItemExecutorActionInput mInput;
    private final Ratings mRating;
    private final Context mContext;

    /**
     * Sets a new rating or favorite status on a list of items.
     *
     * @param context The context.
     * @param listener The listener.
     * @param albumItems {@link AlbumItem}s to set rating or favorites on.
     * @param rating The rating object to set on the items.
     *
     */
    public RatingExecutorAction(Context context,
            MultiSourceExecutorActionListener listener,
            List<AlbumItem> albumItems, Ratings rating) {
        super(context.getContentResolver(), listener);
        // Keeps the application context, so the action holds no reference to a shorter-lived
        // context passed in by the caller.
        mContext = context.getApplicationContext();
        mInput = new AlbumItemExecutorActionInput(albumItems);
        mRating = rating;
    }

    @Override
    protected ExecutorActionResult performForLocalUris(List<Uri> localUris) {
        // An empty input reports failure rather than a zero-count success.
        if (localUris.isEmpty()) {
            return new ExecutorActionResult(false);
        }
        List<AlbumItem> mediaItems = new ArrayList<AlbumItem>();
        // Each URI can expand to several items; a burst cover, for example, adds every image of
        // its burst.
        for (Uri uri : localUris) {
            AlbumItem item = mInput.getLocalItem(uri);
            mediaItems.addAll(getAlbumItems(item));
        }
        List<MediaStoreItem> ratingItems = new ArrayList<MediaStoreItem>();
        for (AlbumItem item : mediaItems) {
            // Items already in the requested favorite state are skipped, so with a favorite rating
            // any item that is already a favorite adds nothing.
            if (item.isFavorite() != mRating.isFavorite()) {
                ratingItems.add(new MediaStoreItem()
                        .setRating(Integer.valueOf(mRating.getScore()))
                        .setUri(item.getContentUri())
                        .setData(item.getFileUri())
                        .setMimeType(item.getMimeType()));
            }
        }
        // This tests the expanded list, not the filtered one, so when every item already matches,
        // the persister still runs with an empty batch.
        if (mediaItems.isEmpty()) {
            return new ExecutorActionResult(true, 0);
        }
        Result result =
                new LocalMetaDataPersister(mContext, mResolver, ratingItems).update();
        // Success and count come straight from the persister's Result.
        return new ExecutorActionResult(result.isOk(), result.getCount());
    }

    @Override
    protected void prepare(List<Uri> remoteUris) {
        mInput.prepare(remoteUris);
    }

    /**
     * Maps one item to every item the rating must reach: grouped media types are re-queried
     * through AggregatorUtil with properties keyed by the item's bucket id, and any other type
     * yields a one-element list holding only the item.
     */
    private List<AlbumItem> getAlbumItems(AlbumItem item) {
        List<AlbumItem> items;
        switch (item.getSomcMediaType()) {
            case BURST_IMAGE:
            case BURST_COVER:
                items = AggregatorUtil.getAlbumItems(mContext,
                        BurstPropertiesFactory
                                .newProperties(mContext,
                                        item.getBucketId()));
                break;
            // Predictive-capture covers also pass their file URI, alongside the bucket id, to
            // build the query.
            case PREDICTIVE_CAPTURE_COVER:
                items = AggregatorUtil.getAlbumItems(mContext,
                        PdcQueryHelper.createProperties(mContext, item.getFileUri(),
                                item.getBucketId()));
                break;
            // Timeshift items use the same burst properties as burst items, keyed by bucket id.
            case TIMESHIFT_IMAGE:
            case TIMESHIFT_COVER:
                items = AggregatorUtil.getAlbumItems(mContext,
                        BurstPropertiesFactory.newProperties(mContext, item.getBucketId()));
                break;
            default:
                // Collections.singletonList is immutable; the caller only reads it through addAll.
                items = Collections.singletonList(item);
        }
        return items;
    }
}
