/*
 * Sets one longitude and latitude on the local media behind a set of map markers. prepare collects
 * the local URIs through the marker input, then performForLocalUris turns each URI into media
 * store items, expanding burst and predictive capture entries to their whole groups. It writes the
 * coordinates on every item and persists them in one update, whose success flag and count become
 * the action result.
 */
package com.sonyericsson.album.selection;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;
import com.sonyericsson.album.online.common.LocalMetaDataPersister;
import com.sonyericsson.album.online.common.MediaStoreItem;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.provider.Result;

import java.util.ArrayList;
import java.util.List;

public class EditGeoTagExecutorAction extends ModifyExecutorAction {
    private final MarkerItemExecutorActionInput mInput;
    private final double mLongitude;
    private final double mLatitude;
    private Context mContext;

    public EditGeoTagExecutorAction(Context context, ContentResolver contentResolver,
            List<MarkerItem> markerItems, double longitude, double latitude) {
        // No listener is passed to the base action.
        super(contentResolver, null);
        mInput = new MarkerItemExecutorActionInput(markerItems);
        mLongitude = longitude;
        mLatitude = latitude;
        mContext = context;
    }

    @Override
    protected void prepare(List<Uri> localUris) {
        mInput.prepare(localUris);
    }

    @Override
    protected ExecutorActionResult performForLocalUris(List<Uri> localUris) {
        List<MediaStoreItem> items = new ArrayList<MediaStoreItem>();
        for (Uri uri : localUris) {
            // The marker found for a URI decides how many media store entries it contributes.
            MarkerItem markerItem = mInput.getLocalMarkerItem(uri);
            switch (markerItem.getSomcFileType()) {
                // Burst items and burst cover
                case SomcFileTypes.BURST_COVER:
                case SomcFileTypes.BURST_IMAGE:
                    items.addAll(AggregatorUtil.getMediaStoreItems(mContext, null,
                            BurstPropertiesFactory.newProperties(mContext, markerItem.getBucketId())));
                    break;
                // Predictive capture group
                case SomcFileTypes.PREDICTIVE_CAPTURE_COVER:
                    items.addAll(AggregatorUtil.getMediaStoreItems(mContext, null,
                            PdcQueryHelper.createProperties(mContext, markerItem.getPath(),
                            markerItem.getBucketId())));
                    break;
                default:
                    // Any other type becomes a single entry built from the marker's path, MIME
                    // type, URI and date taken.
                    MediaStoreItem item = new MediaStoreItem()
                            .setData(markerItem.getPath())
                            .setMimeType(markerItem.getMimeType())
                            .setUri(markerItem.getUri())
                            .setDateTaken(markerItem.getDateTaken());
                    items.add(item);
                    break;
            }
        }
        // Coordinates are applied after expansion so that group members receive them too.
        for (MediaStoreItem item : items) {
            item.setLongitude(mLongitude)
                    .setLatitude(mLatitude);
        }
        // The update's ok flag and count are passed through unchanged as success and affected
        // items.
        Result result = new LocalMetaDataPersister(mContext, mResolver, items).update();
        return new ExecutorActionResult(result.isOk(), result.getCount());
    }

}
