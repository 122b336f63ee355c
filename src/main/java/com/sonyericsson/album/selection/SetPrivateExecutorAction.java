/*
 * Writes a new private flag onto selected local items in the media store. Each local URI is
 * resolved to its AlbumItem through the shared input, and bursts and predictive-capture covers are
 * expanded into all their member rows. Every resulting MediaStoreItem receives the same int value
 * converted from the constructor's boolean. The batch is stored through LocalMetaDataPersister,
 * whose result gives success and count. Unlike the rating and rotation actions, it extends
 * MultiSourceExecutorAction directly and hands no listener to it.
 */
package com.sonyericsson.album.selection;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.common.LocalMetaDataPersister;
import com.sonyericsson.album.online.common.MediaStoreItem;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to set a new value on the "Private" flag.
 * It takes {@link AlbumItem}s as input.
 */
public class SetPrivateExecutorAction extends MultiSourceExecutorAction {
    private final AlbumItemExecutorActionInput mInput;
    /**
     * Converted once from the boolean by Utils.booleanToInt, because setPrivate on MediaStoreItem
     * takes an int.
     */
    private final int mNewPrivateValue;
    private final Context mContext;

    /**
     * Creates a new SetPrivateExecutorAction instance.
     *
     * @param context The context.
     * @param contentResolver The ContentResolver.
     * @param albumItems List of the items to change privacy on.
     * @param newPrivateValue The new private value.
     */
    public SetPrivateExecutorAction(Context context, ContentResolver contentResolver,
            List<AlbumItem> albumItems, boolean newPrivateValue) {
        // No listener is given to the superclass for this action.
        super(contentResolver, null);
        mInput = new AlbumItemExecutorActionInput(albumItems);
        mNewPrivateValue = Utils.booleanToInt(newPrivateValue);
        mContext = context;
    }

    @Override
    protected ExecutorActionResult performForLocalUris(List<Uri> localUris) {
        List<MediaStoreItem> mediaItems = new ArrayList<MediaStoreItem>();
        for (Uri uri : localUris) {
            AlbumItem item = mInput.getLocalItem(uri);
            // Grouped types are re-queried so the flag reaches every member of a burst or
            // predictive-capture group; timeshift items fall to the default case and are changed
            // one by one.
            switch (item.getSomcMediaType()) {
                case PREDICTIVE_CAPTURE_COVER:
                    mediaItems.addAll(AggregatorUtil.getMediaStoreItems(mContext, null,
                            PdcQueryHelper.createProperties(mContext, item.getFileUri(),
                                    item.getBucketId())));
                    break;
                case BURST_COVER:
                case BURST_IMAGE:
                    mediaItems.addAll(AggregatorUtil.getMediaStoreItems(mContext, null,
                            BurstPropertiesFactory
                                    .newProperties(mContext, item.getBucketId())));
                    break;
                default:
                    mediaItems.add(new MediaStoreItem()
                            .setData(item.getFileUri())
                            .setMimeType(item.getMimeType())
                            .setUri(item.getContentUri()));
                    break;
            }
        }
        // The value is set after expansion, so member rows added by AggregatorUtil get it too.
        for (MediaStoreItem mediaStoreItem : mediaItems) {
            mediaStoreItem.setPrivate(mNewPrivateValue);
        }
        Result result =
                new LocalMetaDataPersister(mContext, mResolver, mediaItems).update();
        return new ExecutorActionResult(result.isOk(), result.getCount());
    }

    @Override
    protected void prepare(List<Uri> remoteUris) {
        // Passes the remote URIs to the same input object that performForLocalUris reads its items
        // from.
        mInput.prepare(remoteUris);
    }
}
