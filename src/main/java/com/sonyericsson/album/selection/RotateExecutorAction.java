/*
 * Rotates selected local items by adding a rotation to their stored orientation in the media
 * store. The target orientation is computed once in the constructor from the first selected item's
 * rotation. Each local URI is then mapped to its AlbumItem and turned into MediaStoreItems, with
 * bursts and predictive-capture covers replaced by all their member rows. Every resulting item
 * gets the same orientation, and the batch is written through LocalMetaDataPersister.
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

import java.util.ArrayList;
import java.util.List;

public class RotateExecutorAction extends ModifyExecutorAction {

    private final AlbumItemExecutorActionInput mInput;
    private final int mNewLocalOrientation;
    private Context mContext;

    RotateExecutorAction(Context context, ContentResolver contentResolver,
            MultiSourceExecutorActionListener listener, List<AlbumItem> albumItems, int rotation) {
        super(contentResolver, listener);
        mInput = new AlbumItemExecutorActionInput(albumItems);
        // The list must not be empty, or get(0) throws; the value derived from the first item is
        // applied to all items, so a selection with different existing rotations ends up with one
        // common orientation.
        mNewLocalOrientation =
                appendRotation(albumItems.get(0).getRotation(), rotation);
        mContext = context;
    }

    @Override
    protected ExecutorActionResult performForLocalUris(List<Uri> localUris) {
        List<MediaStoreItem> mediaItems = new ArrayList<MediaStoreItem>();
        for (Uri uri : localUris) {
            AlbumItem item = mInput.getLocalItem(uri);
            switch (item.getSomcMediaType()) {
                // Grouped types are looked up through AggregatorUtil so that every member row gets
                // the new orientation, not just the cover.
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
                    // Any other item, timeshift types included, becomes one MediaStoreItem built
                    // from its own file path, MIME type and content URI.
                    mediaItems.add(new MediaStoreItem()
                            .setData(item.getFileUri())
                            .setMimeType(item.getMimeType())
                            .setUri(item.getContentUri()));
                    break;
            }
        }

        for (MediaStoreItem mediaStoreItem : mediaItems) {
            mediaStoreItem.setOrientation(mNewLocalOrientation);
        }
        Result result =
                new LocalMetaDataPersister(mContext, mResolver, mediaItems).update();
        return new ExecutorActionResult(result.isOk(), result.getCount());
    }

    @Override
    protected void prepare(List<Uri> remoteUris) {
        mInput.prepare(remoteUris);
    }

    /**
     * Normalises the sum into 0 to 359: Java's % keeps the sign of the dividend, so a negative
     * remainder is shifted up by 360. For example 270 + 180 gives 450 % 360 = 90, and 0 + -90
     * gives -90, which becomes 270.
     */
    private static int appendRotation(int orientation, int rotation) {
        int newRotation = (orientation + rotation) % 360;
        if (newRotation < 0) {
            newRotation += 360;
        }
        return newRotation;
    }
}
