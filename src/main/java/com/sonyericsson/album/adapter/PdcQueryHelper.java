/*
 * Builds MediaStore queries for predictive-capture photo groups and turns the matching rows into
 * album items, image URIs, media-store items or a parent album. createProperties checks that the
 * file URI is a predictive-capture one and packs the group query into QueryProperties.
 * createAggregator hands those properties to the aggregator factory. The three list methods walk
 * the aggregator row by row and close it in a finally block. getPDCParentAlbum runs two lookups:
 * first it finds the image's parent row id and bucket id by path, then it reads that parent row.
 * Static selection fragments are also exposed for other queries to combine.
 */
package com.sonyericsson.album.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.aggregator.QueryProperties;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.util.PdcFileNameUtil;
import com.sonyericsson.album.common.util.PdcQueryBuilder;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.common.MediaStoreItem;
import com.sonyericsson.album.tracker.ScreenDecider;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.UriData;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PdcQueryHelper {

    /**
     * Selection fragment that matches predictive-capture rows by data path and bucket display
     * name; it is built once when the class loads.
     */
    public static final String IS_PREDICTIVE_CAPTURE = PdcQueryBuilder
            .getPredictiveCaptureSelection(MediaColumns.DATA, ImageColumns.BUCKET_DISPLAY_NAME);

    /**
     * GROUP BY and HAVING fragments, built from the bucket id and the data path, for queries that
     * pick one cover per group.
     */
    public static final String PREDICTIVE_CAPTURE_COVER_GROUP = PdcQueryBuilder
            .getPredictiveCaptureCoverGroup(ImageColumns.BUCKET_ID);

    public static final String PREDICTIVE_CAPTURE_COVER_HAVING = PdcQueryBuilder
            .getPredictiveCaptureCoverHaving(MediaColumns.DATA);

    /**
     * Stays empty when the builder reports no PDC query support, so appending it to a selection
     * changes nothing; otherwise the static block sets it to a clause that begins with " AND ".
     */
    public static String IS_NOT_PREDICTIVE_CAPTURE = "";

    static {
        if (PdcQueryBuilder.isPdcQuerySupported()) {
            IS_NOT_PREDICTIVE_CAPTURE = " AND "
                    + PdcQueryBuilder.getNotPredictiveCaptureSelection(MediaColumns.DATA,
                    ImageColumns.BUCKET_DISPLAY_NAME);
        }
    }

    /**
     * Base URIs given to the aggregator; the extended set adds the helper's content URI next to
     * the images URI.
     */
    private static final class BaseUris {
        static final UriData[] IMAGE = new UriData[] {
                new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
        };

        static final UriData[] EXTENDED_IMAGE = {
                new UriData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true),
                new UriData(SomcMediaStoreHelper.getContentUri(), true)
        };
    }

    /**
     * Returns null when createProperties rejects the URI; callers treat that as an empty group or
     * a non-group item.
     */
    public static Aggregator createAggregator(ContentResolver resolver, String fileUri,
            String bucketId) throws AggregatorException {
        Properties props = createProperties(fileUri, bucketId);
        if (props == null) {
            return null;
        }
        return AggregatorFactory.newAggregator(resolver, null, props);
    }

    /**
     * Returns one item per group row in aggregator order. If the aggregator fails midway, the
     * items built so far are returned. Example: 3 rows give positions 0..2; position 0 is marked
     * as the cover and every item gets a group count of 3.
     */
    public static List<AlbumItem> createAlbumItems(Context context, String fileUri,
            String bucketId) {
        List<AlbumItem> items = new ArrayList<AlbumItem>();
        Aggregator aggregator = null;
        try {
            aggregator = createAggregator(context.getContentResolver(), fileUri, bucketId);
            if (aggregator == null) {
                return items;
            }
            final int count = aggregator.getSize();
            for (int position = 0; position < count; position++) {
                aggregator.moveToPosition(position);
                AlbumItem albumItem = AggregatorUtil.createItem(context, aggregator);
                if (position == 0) {
                    albumItem.setSomcMediaType(SomcMediaType.PREDICTIVE_CAPTURE_COVER);
                }
                albumItem.setItemCountInGroup(count);
                items.add(albumItem);
            }
        } catch (AggregatorException e) {
            Logger.e("Failed to create album items", e);
        } finally {
            if (aggregator != null) {
                aggregator.close();
            }
        }
        return items;
    }

    /**
     * The selectionArgs order must match the placeholders of the group selection: the bucket id
     * comes first, then the file URI converted to a regular expression.
     */
    public static Properties createProperties(String fileUri, String baseId) {
        if (!PdcFileNameUtil.isPredictiveCaptureUri(fileUri)) {
            Logger.d("Invalid fileUri = " + fileUri);
            return null;
        }
        Uri baseUri = SomcMediaStoreHelper.getContentUri();
        String[] projection = com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper.getPdcGroupProjection();
        String selection = PdcQueryBuilder.getPredictiveCaptureGroupSelection(
                MediaColumns.DATA, ImageColumns.BUCKET_ID);
        String[] selectionArgs = {
                String.valueOf(baseId),
                PdcFileNameUtil.convertToRegExpFileUri(fileUri)
        };
        String sortOrder = PdcQueryBuilder.getPredictiveCaptureSortOrder(MediaColumns.DATA);
        QueryData qd = new QueryData(baseUri, projection, selection, selectionArgs, sortOrder);
        // Use the extended URI set only when the wrapper reports that the file type column is
        // available.
        UriData[] uriData = SomcMediaStoreWrapper.isFileTypeAvailable() ? BaseUris.EXTENDED_IMAGE
                : BaseUris.IMAGE;
        // Besides the SQL sort order, the aggregator is given DATE_TAKEN as its ordering index,
        // and column names are resolved through the MediaStore indices map.
        return new QueryProperties.Builder()
                .queryData(qd)
                .baseUri(uriData)
                .indiceMap(new MediaStoreIndicesMap())
                .orderingIndice(Indices.DATE_TAKEN)
                .build();
    }

    /**
     * Get the bucket ID and the parent ID of the specified image.
     *
     * @param context the context
     * @param path File path for the specified image
     * @param cancellationSignal The cancellation signal
     * @return the pair of the parent ID and the root bucket ID, or null if errors.
     */
    private static Pair<Long, String> getBucketIdAndParentId(Context context, String path,
            CancellationSignal cancellationSignal) {
        // Doubles single quotes so the path fits inside a quoted SQL literal, e.g. O'Neil.jpg
        // becomes 'O''Neil.jpg'.
        String escapedPath = path.replace("'", "''");
        String selection = "(" + MediaColumns.DATA + " = " + "'" + escapedPath + "'" + ")";
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(SomcMediaStoreHelper.getContentUri(),
                    new String[] {
                            FileColumns.PARENT,
                            ImageColumns.BUCKET_ID
                    },
                    selection, null, null, cancellationSignal);
            // A null cursor means the provider could not be queried; report this as an error with
            // null.
            if (cursor == null) {
                return null;
            }
            try {
                // Only the first matching row is used; if no row matches, the method falls through
                // and returns null.
                if (cursor.moveToFirst()) {
                    long parent = cursor.getLong(cursor.getColumnIndex(FileColumns.PARENT));
                    String rootBucketId = cursor.getString(cursor.getColumnIndex(ImageColumns.BUCKET_ID));
                    // When the row has no bucket id, it is computed from the file path instead.
                    rootBucketId = TextUtils.isEmpty(rootBucketId) ? Utils.getBucketId(path)
                            : rootBucketId;
                    return new Pair<Long, String>(parent, rootBucketId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger.e("Query failed", e);
        }
        return null;
    }

    /**
     * Get the parent album of the specified image file.
     *
     * @param context Context
     * @param path File path for the specified image
     * @param cancellationSignal the cancellation signal or null
     * @return the local album or null for any errors
     */
    public static LocalAlbum getPDCParentAlbum(Context context, String path,
                                               CancellationSignal cancellationSignal) {
        // Passes a null exclude id; equals(null) is false, so no bucket is excluded.
        return getPDCParentAlbum(context, path, cancellationSignal, null);
    }

    /**
     * Gets album of the pdc item. Can optionally exclude pdc items from the specified bucket id.
     *
     * @param context Context
     * @param path File path for the specified image
     * @param cancellationSignal the cancellation signal or null
     * @param excludeBucketId Excluded bucket id or null
     * @return the local album or null for any errors
     */
    public static LocalAlbum getPDCParentAlbum(Context context, String path,
            CancellationSignal cancellationSignal, String excludeBucketId) {
        Pair<Long, String> pair = getBucketIdAndParentId(context, path, cancellationSignal);
        // No album is returned when the first lookup failed or when the image's bucket is the one
        // the caller wants to exclude.
        if (pair == null || pair.second.equals(excludeBucketId)) {
            return null;
        }
        // Looks up the row whose _ID is the image's parent id, so the album describes the
        // containing folder row.
        String selection = "(" + MediaColumns._ID + " = " + "'" + pair.first + "')";
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(SomcMediaStoreHelper.getContentUri(),
                    new String[] {
                            MediaColumns.DATA,
                            MediaColumns.TITLE,
                            ImageColumns.BUCKET_ID
                    },
                    selection, null, null, cancellationSignal);
            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    String title = cursor.getString(cursor.getColumnIndex(MediaColumns.TITLE));
                    String data = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
                    // Falls back to the file name taken from the data path when the row has no
                    // title.
                    title = TextUtils.isEmpty(title) ? Utils.getFileNameFromPath(data, true)
                            : title;

                    String screen = ScreenDecider.decide(data, context);
                    // The album keeps the image's bucket id from the first lookup rather than
                    // reading one from the folder row.
                    String bucketId = pair.second;
                    StoragePaths.StorageType storageType = StoragePaths.getInstance(context)
                            .getStorageTypeForPath(data);
                    return new LocalAlbum(title, bucketId,
                            SomcMediaStoreHelper.getContentUri(),
                            ContentTypes.LOCAL_IMAGE_BUCKET, screen, storageType, data);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger.e("Query failed", e);
        }
        return null;
    }

    /**
     * Builds the group query from the item's file URI and bucket id and lets ItemQueryHelper run
     * it.
     */
    public static List<AlbumItem> getPdcAlbumItems(Context context, AlbumItem albumItem) {
        Properties props = createProperties(albumItem.getFileUri(), albumItem.getBucketId());
        return ItemQueryHelper.getAlbumItems(context, props);
    }

    /**
     * The first GLOB needs at least one character after the folder, and the NOT GLOB drops
     * anything with a further slash, so only direct children match. Example: for root "/r/",
     * "/r/DCIM/.../a.jpg" matches but "/r/DCIM/.../sub/b.jpg" does not. The root path must end
     * with a separator because it is concatenated directly.
     */
    private static String getPdcFolderSelectionFromPath(String path) {
        return "(" + MediaColumns.DATA + " GLOB "
                + "'" + path + "DCIM/XPERIA/PREDICTIVE_CAPTURE/" + "?*'"
                + " AND "
                + MediaColumns.DATA + " NOT GLOB "
                + "'" + path + "DCIM/XPERIA/PREDICTIVE_CAPTURE/" + "*/*'"
                + ")";
    }

    /**
     * Convenience overload that takes the content URI, file URI and bucket id from the item.
     */
    public static List<Uri> getPdcGroupUris(ContentResolver resolver, AlbumItem item) {
        return getPdcGroupUris(resolver, item.getContentUri(), item.getFileUri(),
                item.getBucketId());
    }

    /**
     * Get the uri list for pdc group.
     *
     * @param resolver the content resolver
     * @param groupBaseUri the group base uri
     * @param fileUri the file uri
     * @param baseId the base id
     * @return the uri list for pdc group
     */
    public static List<Uri> getPdcGroupUris(ContentResolver resolver, Uri groupBaseUri,
            String fileUri, String baseId) {
        List<Uri> uris = new ArrayList<Uri>();
        Aggregator aggregator = null;
        try {
            aggregator = createAggregator(resolver, fileUri, baseId);
            // For a URI that is not a predictive-capture one, the result holds only the group base
            // URI, so the caller still gets a single entry.
            if (aggregator == null) {
                uris.add(groupBaseUri);
                return uris;
            }
            final int count = aggregator.getSize();
            for (int i = 0; i < count; ++i) {
                aggregator.moveToPosition(i);
                long id = aggregator.getLong(Indices.ID);
                // Each URI is built on the external images URI with the row id, whichever base URI
                // the row came from.
                uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
            }
        } catch (AggregatorException e) {
            Logger.e("Failed to get pdc uris", e);
        } finally {
            if (aggregator != null) {
                aggregator.close();
            }
        }
        return uris;
    }

    /**
     * Copies id, path, MIME type and date taken from each group row; returns an empty list for an
     * invalid URI and a partial list if the aggregator fails.
     */
    public static List<MediaStoreItem> getPdcMediaStoreItems(ContentResolver resolver,
            String fileUri, String baseId) {
        List<MediaStoreItem> items = new ArrayList<MediaStoreItem>();
        Aggregator aggregator = null;
        try {
            aggregator = createAggregator(resolver, fileUri, baseId);
            if (aggregator == null) {
                return items;
            }
            final int count = aggregator.getSize();
            for (int i = 0; i < count; ++i) {
                aggregator.moveToPosition(i);
                Long mediaId = aggregator.getLong(Indices.ID);
                String path = aggregator.getString(Indices.DATA);
                String mimeType = aggregator.getString(Indices.MIME_TYPE);
                long dateTaken = aggregator.getLong(Indices.DATE_TAKEN);

                MediaStoreItem item = new MediaStoreItem()
                        .setData(path)
                        .setId(mediaId)
                        .setMimeType(mimeType)
                        .setDateTaken(dateTaken);
                items.add(item);
            }
        } catch (AggregatorException e) {
            Logger.e("Failed to create items", e);
        } finally {
            if (aggregator != null) {
                aggregator.close();
            }
        }
        return items;
    }

    /**
     * ORs the folder selections for internal and secondary storage, giving a string of the form
     * "((...) OR (...))".
     */
    public static String getPdcSavedSelection(Context context) {
        String internal = StoragePaths.getInstance(context).getSdCardPath();
        String secondary = StoragePaths.getInstance(context).getExtCardPath();
        String internalSelection = getPdcFolderSelectionFromPath(internal);
        String secondarySelection = getPdcFolderSelectionFromPath(secondary);
        StringBuilder builder = new StringBuilder("(");
        builder.append(internalSelection);
        builder.append(" OR ");
        builder.append(secondarySelection);
        builder.append(")");
        return builder.toString();
    }
}
