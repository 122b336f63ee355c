/*
 * Builds media store queries for burst photo groups and runs them through the aggregator layer,
 * returning album items, media store items or image content URIs. The two property builders differ
 * in projection and filter. One selects every row of a bucket and swaps in a burst-group type
 * column when the file-type column exists; the other keeps only rows whose somctype is 2. Each
 * query opens an aggregator, reads rows by position, closes it in a finally block and returns
 * whatever it gathered when the aggregator throws. Glob-based selection fragments are also exposed
 * for callers to combine into larger queries.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.properties.BaseUrisFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.IndicesMap;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.aggregator.QueryProperties;
import com.sonyericsson.album.common.mediaprovider.SomcContentColumns;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.common.MediaStoreItem;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.UriData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Static-only; the private constructor prevents instances.
 */
public final class BurstQueryHelper {

    private BurstQueryHelper() {

    }

    /**
     * Filter and sort order come entirely from BurstPropertiesFactory's properties for the item's
     * bucket.
     */
    public static List<AlbumItem> getBurstAlbumItems(@NonNull Context context, @NonNull AlbumItem albumItem) {
        return ItemQueryHelper.getAlbumItems(context,
                BurstPropertiesFactory.newProperties(context, albumItem.getBucketId()));
    }

    /**
     * Returns null when the file-type column is unavailable, since createProperties filters on
     * somctype. Otherwise it returns the first row of the somctype 2 query, which under the
     * datetaken DESC, _id DESC order is the newest, or null when nothing matches.
     */
    public static AlbumItem getBurstCoverItem(@NonNull Context context, @NonNull AlbumItem item) {
        if (!SomcMediaStoreWrapper.isFileTypeAvailable()) {
            return null;
        }
        List<AlbumItem> groupImages = ItemQueryHelper.getAlbumItems(context,
                createProperties(context, item.getBucketId()));
        return groupImages.isEmpty() ? null : groupImages.get(0);
    }

    /**
     * Collects id, file path, MIME type and date taken for each burst row in aggregator order. On
     * AggregatorException the partly filled list is returned, so a short or empty list can mean
     * either few rows or a failure.
     */
    public static List<MediaStoreItem> getBurstMediaStoreItems(Context context, @NonNull ContentResolver contentResolver,
                                                               String bucketId) {
        List<MediaStoreItem> mediaStoreItems = new ArrayList<>();
        Aggregator aggregator = null;
        try {
            aggregator = AggregatorFactory.newAggregator(contentResolver,
                    null, BurstPropertiesFactory.newProperties(context, bucketId));
            int burstItemAmount = aggregator.getSize();
            Long id;
            String dataString;
            String mimeTypeString;
            long dateTaken;
            for (int i = 0; i < burstItemAmount; i++) {

                // Rows are read by index from 0 to getSize() - 1, moving to each position before
                // reading its columns.
                aggregator.moveToPosition(i);
                id = aggregator.getLong(Indices.ID);
                dataString = aggregator.getString(Indices.DATA);
                mimeTypeString = aggregator.getString(Indices.MIME_TYPE);
                dateTaken = aggregator.getLong(Indices.DATE_TAKEN);
                MediaStoreItem mediaStoreItem = new MediaStoreItem()
                        .setData(dataString)
                        .setId(id)
                        .setMimeType(mimeTypeString)
                        .setDateTaken(dateTaken);
                mediaStoreItems.add(mediaStoreItem);
            }
        } catch (AggregatorException e) {
            Logger.e("Failed to get burst MediaStoreItems", e);
            return mediaStoreItems;
        } finally {
            if (aggregator != null) {
                aggregator.close();
            }
        }
        return mediaStoreItems;
    }

    /**
     * Follows the same walk as getBurstMediaStoreItems but keeps only the id and appends it to the
     * external images URI; for example, id 42 gives that URI with /42 appended. Every id is
     * treated as an image row.
     */
    public static List<Uri> getBurstGroupUris(Context context, ContentResolver contentResolver, String bucketId) {
        List<Uri> groupUris = new ArrayList<>();
        Aggregator aggregator = null;
        try {
            aggregator = AggregatorFactory.newAggregator(contentResolver,
                    null, BurstPropertiesFactory.newProperties(context, bucketId));
            int burstItemAmount = aggregator.getSize();
            long id;
            for (int i = 0; i < burstItemAmount; i++) {

                aggregator.moveToPosition(i);
                id = aggregator.getLong(Indices.ID);
                groupUris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
            }
        } catch (AggregatorException e) {
            Logger.e("Failed to get burst uris", e);
            return groupUris;
        } finally {
            if (aggregator != null) {
                aggregator.close();
            }
        }
        return groupUris;
    }

    /**
     * ORs the burst-folder globs for the SD card and external card roots into "((...) OR (...))".
     * Each root is prefixed directly to DCIM/XPERIA/BURST/, so it must end with a path separator.
     */
    public static String getBurstSavedSelection(Context context) {
        String sdCardPath = StoragePaths.getInstance(context).getSdCardPath();
        String extCardPath = StoragePaths.getInstance(context).getExtCardPath();
        return "(" + getBurstFolderSelectionFromPath(sdCardPath) + " OR " + getBurstFolderSelectionFromPath(extCardPath) + ")";
    }

    /**
     * Selects every row in the bucket, newest first by datetaken and then _id.
     * ManualBurstIndicesMap reads FILE_TYPE from somc_content_type_id, matching the projection
     * swap below.
     */
    public static Properties getPropertiesToQueryGroupImages(Context context, String bucketId) {
        Uri baseUri = SomcMediaStoreHelper.getContentUri();
        IndicesMap indiceMap = new ManualBurstIndicesMap();
        String[] uriData = SomcMediaStoreHelper.getProjection();
        if (SomcMediaStoreWrapper.isFileTypeAvailable()) {
            // Copied into a LinkedList because the fixed-size list from Arrays.asList rejects
            // remove and add.
            List<String> list = new LinkedList<>(Arrays.asList(uriData));
            list.remove("somctype");
            list.add(SomcContentColumns.PROJECTION_SOMC_CONTENT_TYPE_BURST_GROUP);
            uriData = list.toArray(new String[list.size()]);
        }
        String selection = "bucket_id =?";

        String[] selectionArgs = new String[1];
        // String.valueOf turns a null bucketId into the text "null" instead of throwing.
        selectionArgs[0] = String.valueOf(bucketId);

        String sortOrder = "datetaken DESC, _id DESC";

        UriData[] uris = BaseUrisFactory.getBaseUrisFor(
                context, BaseUrisFactory.BaseUrisType.ALL, SomcMediaStoreWrapper.isSomcMediaStoreAvailable());
        QueryData queryData = new QueryData(
                baseUri, uriData, selection, selectionArgs, sortOrder);
        QueryProperties props = new QueryProperties.Builder()
                .queryData(queryData)
                .baseUri(uris)
                .indiceMap(indiceMap)
                .orderingIndice(Indices.DATE_TAKEN)
                .build();
        return props;
    }

    /**
     * Keeps the default projection and limits rows to somctype 2, the same filter
     * getManualBurstCoverSelection returns; the bucket id is bound through the ? placeholder.
     */
    public static Properties createProperties(Context context, String bucketId) {
        Uri baseUri = SomcMediaStoreHelper.getContentUri();
        IndicesMap indiceMap = new MediaStoreIndicesMap();
        String[] uriData = SomcMediaStoreHelper.getProjection();
        String selection = "bucket_id =? AND "
                + "somctype" + " = " + "'" + "2" + "'";

        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(bucketId);
        String sortOrder = "datetaken DESC, _id DESC";
        UriData[] uris = BaseUrisFactory.getBaseUrisFor(
                context, BaseUrisFactory.BaseUrisType.ALL, SomcMediaStoreWrapper.isSomcMediaStoreAvailable());
        QueryData queryData = new QueryData(
                baseUri, uriData, selection, selectionArgs, sortOrder);

        QueryProperties props = new QueryProperties.Builder()
                .queryData(queryData)
                .baseUri(uris)
                .indiceMap(indiceMap)
                .orderingIndice(Indices.DATE_TAKEN)
                .build();
        return props;
    }

    public static String getManualBurstCoverSelection() {
        return "somctype = 2";
    }

    /**
     * Matches files directly inside DCIM/XPERIA/BURST/ under the given root: the first GLOB needs
     * at least one character after the folder, and the NOT GLOB drops anything in a subfolder. For
     * root /sdcard/, /sdcard/DCIM/XPERIA/BURST/a.jpg matches, but
     * /sdcard/DCIM/XPERIA/BURST/x/a.jpg does not.
     */
    private static String getBurstFolderSelectionFromPath(String sdCardPath) {
        return "(" + "_data" + " GLOB " +
                "'" + sdCardPath + "DCIM/XPERIA/BURST/?*' AND " +
                "_data" + " NOT GLOB " +
                "'" + sdCardPath + "DCIM/XPERIA/BURST/*/*')";
    }
}
