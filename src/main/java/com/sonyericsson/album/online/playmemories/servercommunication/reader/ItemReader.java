/*
 * Maps an items-list JSON response to provider Item objects. read deserializes the response and
 * hands it to createItemListFromModel, which converts each entry with createItemFromModel. Both
 * helpers are static and protected, so other code can reuse them with an already parsed model. The
 * context is used only to build the item's server URIs.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import android.content.Context;

import com.sonyericsson.album.online.playmemories.PlayMemoriesDateUtil;
import com.sonyericsson.album.online.playmemories.provider.syncer.Item;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetItemResponse;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetItemsResponse;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.util.exif.ExifManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Make deserialization of server items fields to internal fields.
 */
public class ItemReader implements ReadableItem {

    private final Deserializable mDeserializer;
    /**
     * Passed through to the static helpers for URI building.
     */
    private final Context mContext;

    /**
     * Constructor for {@link ItemReader}.
     *
     * @param context holding the context.
     */
    public ItemReader(Context context) {
        mContext = context;
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public List<Item> read(InputStreamReader reader) throws IOException {
        GetItemsResponse response = mDeserializer.fromJson(reader, GetItemsResponse.class);
        return createItemListFromModel(mContext, response);
    }

    /**
     * Creates a list of item from {@link GetItemsResponse} model.
     *
     * @param context  the context for creation.
     * @param response containing all item information.
     * @return the {@link List} of items containing the Server model fields.
     */
    protected static List<Item> createItemListFromModel(Context context, GetItemsResponse response) {
        // Keeps the server's order. An empty items array gives an empty list.
        List<Item> result = new ArrayList<Item>();
        for (GetItemResponse getItem : response.getItems()) {
            result.add(createItemFromModel(context, getItem));
        }
        return result;
    }

    /**
     * Creates an item from {@link GetItemResponse} model.
     *
     * @param context the context for creation.
     * @param item    containing all item information.
     * @return the item containing the Server model fields.
     */
    protected static Item createItemFromModel(Context context, GetItemResponse item) {
        Item result = new Item();
        // Metadata and its GPS block are dereferenced without checks, so every item in the
        // response must carry both.
        result.setAltitude(item.getMetadata().getGps().getAltitude());
        result.setLongitude(item.getMetadata().getGps().getLongitude());
        result.setLatitude(item.getMetadata().getGps().getLatitude());
        // Orientation is stored as degrees, converted from the EXIF orientation codes in the
        // metadata. The image and its thumbnail are converted separately.
        result.setOrientation(ExifManager.exifOrientationToDegrees(item.getMetadata().getOrientation()));
        result.setThumbnailOrientation(
                ExifManager.exifOrientationToDegrees(item.getMetadata().getThumbnailOrientation()));
        result.setOnlineId(item.getItemId());

        final String mimeType = item.getMimeType();
        result.setMimeType(mimeType);
        // No URLs are taken from the response. The thumbnail, screen-size thumbnail and source
        // URIs are all built from the item id. The size strings 200 and 1024 match the thumbnail
        // widths that PostItemReader uses.
        result.setThumbData(RequestUriBuilder.buildItemsPictureUri(context, item.getItemId(), "200"));
        result.setScreenThumbData(RequestUriBuilder.buildItemsPictureUri(context, item.getItemId(), "1024"));
        result.setData(RequestUriBuilder.buildItemsSourceUri(context, item.getItemId()));

        result.setDateModified(PlayMemoriesDateUtil.parseDateSilently(item.getDateModified(), true));
        result.setTitle(item.getMetadata().getTitle());
        result.setOwnerId(item.getOwnerId());
        result.setWidth(item.getWidth());
        result.setHeight(item.getHeight());
        result.setHashCode(item.getHash());
        // The server rating is converted by RatingHelper rather than copied as is.
        result.setRating(RatingHelper.playMemoriesToMediaStoreRating(item.getMetadata().getRating()));
        result.setFramingInfo(item.getFramingInfo());
        result.setScore(item.getScore());
        result.setIsPanoramic(item.isPanoramic());
        // Content-modified, taken and upload dates use the flag false, while dateModified above
        // uses true.
        result.setContentModifiedDate(PlayMemoriesDateUtil.parseDateSilently(item.getContentModifiedDate(), false));
        // Date taken comes from the metadata's recorded date, not from a top-level field.
        result.setDateTaken(PlayMemoriesDateUtil.parseDateSilently(item.getMetadata().getRecordedDate(), false));
        result.setUploadDate(PlayMemoriesDateUtil.parseDateSilently(item.getUploadDate(), false));
        result.setFileName(item.getFileName());
        result.setFileSize(item.getFileSize());
        result.setStatus(item.getStatus());
        result.setIsOriginal(item.isOriginal());
        result.setIs3d(item.is3d());
        result.setFileType(item.getFileType());
        return result;
    }
}
