package com.sonyericsson.album.online.playmemories.servercommunication.operation;

import android.content.Context;

import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpStackFactory;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.servercommunication.HttpResponseCreator;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.util.exif.ExifManager;

/**
 * Will update meta data on the server.
 * All parameters are supplied/sent to the server as URL query parameters.
 */
public final class PutItemMetadataTransaction extends ServerTransaction {

    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String RATING = "rating";
    static final String ORIENTATION = "orientation";

    private final Item mItem;

    /**
     * Creates a new transaction to PUT item meta data to the server.
     * @param context Application context.
     * @param item The meta data to upload to the server.
     */
    public PutItemMetadataTransaction(Context context, Item item) {
        // This is the only transaction in this group that uses PUT, because it updates an existing
        // item.
        super(context, new HttpResponseCreator(context, HttpStackFactory.newStack(context), HttpMethod.PUT));
        mItem = item;
    }

    @Override
    public String buildUrl() {
        // mItem must be non-null and have an online id. The metadata path is built under that
        // item.
        RequestUriBuilder builder = new RequestUriBuilder(mContext).items().appendPath(mItem.getOnlineId()).metadata();
        if (mItem.getRating() != null) {
            builder.appendParameter(RATING, String.valueOf(RatingHelper.mediaStoreToPlayMemoriesRating(mItem.getRating())));
        }
        if (mItem.getOrientation() != null) {
            // The item stores orientation in degrees. It is converted to the EXIF orientation
            // value before it is sent.
            builder.appendParameter(PutItemMetadataTransaction.ORIENTATION, String.valueOf(ExifManager.degreeOrientationToExif(mItem.getOrientation())));
        }
        // Location is sent only when both coordinates are present, so the server never gets half a
        // position.
        if (mItem.getLongitude() != null && mItem.getLatitude() != null) {
            builder.appendParameter(LONGITUDE, String.valueOf(mItem.getLongitude()));
            builder.appendParameter(LATITUDE, String.valueOf(mItem.getLatitude()));
        }
        return builder.build();
    }

    /**
     * An item with no rating, orientation or location still passes. It produces a PUT with no
     * query parameters.
     */
    @Override
    public boolean hasRequiredServerParams() {
        return true;
    }
}
