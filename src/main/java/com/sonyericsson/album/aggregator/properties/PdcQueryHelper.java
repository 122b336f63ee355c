/*
 * Builds MediaStore selection strings and query properties for files that PdcFileNameUtil
 * recognises as predictive-capture URIs, and turns one such group into AlbumItems.
 * createProperties checks the URI and builds image query properties filtered by bucket ID and a
 * regexp form of the URI. createAlbumItems runs those properties through an Aggregator, marks the
 * first row as the cover and stamps the group size on every item. The exclusion selection and
 * IS_NOT_PREDICTIVE_CAPTURE depend on SQLITE_REGEXP_SUPPORT being available. The two lookup
 * methods query the external Files table by _ID or by DATA path, and return null when nothing
 * matches or the query throws.
 */
package com.sonyericsson.album.aggregator.properties;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.sonyericsson.album.aggregator.ValueTranslator;
import com.sonyericsson.album.adapter.LocalAlbum;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.common.util.PdcFileNameUtil;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.tracker.ScreenDecider;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PdcQueryHelper {

    public static final String IS_PREDICTIVE_CAPTURE =
            PdcQueryBuilder.getPredictiveCaptureSelection(MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);

    public static final String IS_LOCAL_PREDICTIVE_CAPTURE =
            PdcQueryBuilder.getLocalPredictiveCaptureSelection(MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);

    public static final String PREDICTIVE_CAPTURE_COVER_GROUP =
            PdcQueryBuilder.getPredictiveCaptureCoverGroup(
                    MediaStore.Files.FileColumns.BUCKET_ID);

    public static final String PREDICTIVE_CAPTURE_COVER_HAVING =
            PdcQueryBuilder.getPredictiveCaptureCoverHaving(MediaStore.Files.FileColumns.DATA);

    /**
     * Not final, and assigned once in the static block. It either starts with " AND " so it can be
     * appended straight onto an existing selection, or is empty so appending changes nothing.
     */
    public static String IS_NOT_PREDICTIVE_CAPTURE;

    static {
        // Runs once at class load. Unlike getExcludePredictiveCaptureSelection, which checks on
        // every call, this field keeps whatever availability was reported at that moment.
        if (isPdcQuerySupported()) {
            IS_NOT_PREDICTIVE_CAPTURE = " AND "
                    + getExcludePredictiveCaptureSelection();
        } else {
            IS_NOT_PREDICTIVE_CAPTURE = "";
        }
    }

    /**
     * Gates the exclusion selection and IS_NOT_PREDICTIVE_CAPTURE. createProperties does not
     * consult it.
     */
    public static boolean isPdcQuerySupported() {
        return DependencyManager.isAvailable(CommonDependency.SQLITE_REGEXP_SUPPORT);
    }

    /**
     * Returns null rather than an empty string when the dependency is unavailable, so callers must
     * null-check before concatenating. The static block only calls this method after the same
     * check has passed.
     */
    public static String getExcludePredictiveCaptureSelection() {
        if (!isPdcQuerySupported()) {
            return null;
        }
        return PdcQueryBuilder.getNotPredictiveCaptureSelection(
                MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
    }

    /**
     * Returns null when fileUri is not a predictive-capture URI. createAlbumItems passes that
     * result straight on to AggregatorFactory.
     */
    public static Properties createProperties(Context context, final String fileUri,
            String bucketId) {
        if (!PdcFileNameUtil.isPredictiveCaptureUri(fileUri)) {
            Logger.d("Invalid fileUri = " + fileUri);
            return null;
        }
        // The selection arguments are positional: the bucket ID comes first, then the URI
        // converted to a regexp form. They must line up with the placeholders in the group
        // selection. String.valueOf turns a null bucketId into the text "null".
        return MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                .selection(PdcQueryBuilder.getPredictiveCaptureGroupSelection(
                        MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.BUCKET_ID))

                .selectionArgs(new String[] {
                        String.valueOf(bucketId),
                        PdcFileNameUtil.convertToRegExpFileUri(fileUri)
                })

                .sortOrder(PdcQueryBuilder.getPredictiveCaptureSortOrder(
                        MediaStore.Files.FileColumns.DATA))

                .valueTranslator(new MediaStoreConfig.Images.ValueTranslator() {
                    {
                        // These fixed values are put for every row. The -1 for the group count is
                        // replaced on each item in createAlbumItems by the aggregator's size.
                        put(Indices.FILE_TYPE, 1000);
                        put(Indices.ITEM_COUNT_IN_GROUP, -1);
                        put(Indices.TOTAL_SIZE_IN_GROUP, -1L);
                    }
                })
                .build();
    }

    /**
     * Returns an empty list, never null, if AggregatorException is thrown; items built before the
     * failure stay in the list. Items follow the sort order from createProperties.
     */
    public static List<AlbumItem> createAlbumItems(Context context,
            String fileUri, String bucketId) {
        List<AlbumItem> items = new ArrayList<AlbumItem>();
        try (
                Aggregator aggregator = AggregatorFactory.newAggregator(
                        context.getContentResolver(), null,
                        createProperties(context, fileUri, bucketId))
        ) {
            // For example, with 5 rows the loop builds 5 items: item 0 gets the cover media type,
            // and all 5 get an item count of 5.
            final int count = aggregator.getSize();
            for (int i = 0; i < count; i++) {
                aggregator.moveToPosition(i);
                AlbumItem item = AggregatorUtil.createItem(context, aggregator);
                if (i == 0) {
                    item.setSomcMediaType(SomcMediaType.PREDICTIVE_CAPTURE_COVER);
                }
                item.setItemCountInGroup(count);
                items.add(item);
            }
        } catch (AggregatorException e) {
            Logger.e("Failed to create album items", e);
        }
        return items;
    }

    /**
     * Get Predictive capture's parent's LocalAlbum.
     *
     * @param context Application Context
     * @param parentId Parent ID to query
     * @param bucket Bucket name to return as LocalAlbum id.
     * @param cancellationSignal Utilized for cancel.
     * @return LocalAlbum corresponding to the parent.
     */
    public static LocalAlbum getPDCParentAlbum(Context context, long parentId, String bucket,
            CancellationSignal cancellationSignal) {
        final String[] projection = new String[]{
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.BUCKET_ID,
        };
        // Looks up the single Files row whose _ID is the parent ID, on the external volume.
        final String selection = MediaStore.Files.FileColumns._ID + "=?";
        Uri filesUri = MediaStore.Files.getContentUri("external");
        final String[] selectionArgs = new String[] {
                Long.toString(parentId)
        };
        LocalAlbum localAlbum = null;
        try (Cursor cursor = context.getContentResolver().query(
                filesUri, projection, selection, selectionArgs, null, cancellationSignal)) {
            // If no row matches or the cursor is null, localAlbum stays null.
            if (cursor != null && cursor.moveToFirst()) {
                final String title = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE));
                final String filePath = cursor
                        .getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                // An empty or null TITLE falls back to a name taken from the file path.
                final String albumName = TextUtils.isEmpty(title)
                        ? Utils.getFileNameFromPath(filePath, true) : title;

                String screen = ScreenDecider.decide(filePath, context);
                final StoragePaths.StorageType type = StoragePaths
                        .getInstance(context)
                        .getStorageTypeForPath(filePath);
                // The album's ID is the caller-supplied bucket, not the BUCKET_ID read by this
                // query.
                localAlbum = new LocalAlbum(albumName, bucket, filesUri,
                        ContentTypes.LOCAL_IMAGE_BUCKET, screen, type, filePath);
            }
        } catch (Exception e) {
            // Catches every exception, including an OperationCanceledException from the
            // cancellation signal, and reports it as a null result.
            Logger.e("Query failed", e);
        }
        return localAlbum;
    }

    /**
     * Returns bucketId and parentId of filePath
     *
     * @param context - application context.
     * @param filePath - PDC file path.
     * @param cancellationSignal - Signal.
     * @return Pair with parent's id as first and bucket id as second.
     */
    public static Pair<Long, String> getBucketIdAndParentId(Context context, String filePath,
            CancellationSignal cancellationSignal) {
        final String[] projection = new String[]{
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.BUCKET_ID,
        };
        // Matches the exact DATA path, and only the first matching row is read.
        final String selection = MediaStore.Files.FileColumns.DATA + "=?";
        Uri filesUri = MediaStore.Files.getContentUri("external");
        final String[] selectionArgs = new String[] {
                filePath
        };
        Pair<Long, String> idPair = null;
        try (Cursor cursor = context.getContentResolver().query(
                filesUri, projection, selection, selectionArgs, null, cancellationSignal)) {
            if (cursor != null && cursor.moveToFirst()) {
                final long parent = cursor.getLong(
                        cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT));
                String bucketId = cursor
                        .getString(
                                cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                // If MediaStore has no bucket ID for the row, one is derived from the path by
                // Utils.getBucketId.
                if (TextUtils.isEmpty(bucketId)) {
                    bucketId = Utils.getBucketId(filePath);
                }
                // The parent ID goes first and the bucket ID second, as the Javadoc states.
                idPair = new Pair<>(parent, bucketId);
            }
        } catch (Exception e) {
            // Any failure, cancellation included, yields null, the same result as no match.
            Logger.e("Query failed", e);
        }
        return idPair;
    }

}
