/*
 * Builds grouped query Properties that list one row per media bucket on built-in storage, a
 * removable SD card or USB storage. Each public method collects WHERE terms for the storage root,
 * an optional excluded bucket and excluded paths. It then copies that list once per media kind,
 * adds kind-specific terms and hands each copy to a private builder. The builder ANDs the terms,
 * groups the rows and keeps the newest item of each group. Built-in and SD card storage return
 * four Properties in the order images, videos, bursts, predictive capture; USB returns only images
 * and videos.
 */
package com.sonyericsson.album.aggregator.properties;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.sonyericsson.album.aggregator.IndicesMap;
import com.sonyericsson.album.aggregator.ValueTranslator;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.QueryProperties;
import com.sonyericsson.album.common.mediaprovider.SomcFileTypeHelper;
import com.sonyericsson.album.common.util.SqlOps;
import com.sonyericsson.album.util.StoragePaths;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Factory to create properties for Folders.
 */
public final class FolderPropertiesFactory {

    /**
     * Keeps the row whose date equals the largest date in its group. date_modified is multiplied
     * by 1000 so it can be compared with datetaken when datetaken is NULL; a row with only
     * date_modified 5 compares as 5000. If two rows share the largest value, both pass.
     */
    public static final String HAVING_NEWEST_DATE_TAKEN =
            " IFNULL (datetaken,date_modified*1000)" + "= MAX (" + " IFNULL "
            + "(datetaken,date_modified*1000))";

    /**
     * Holds static factories only; no instances are made.
     */
    private FolderPropertiesFactory() {
    }

    /**
     * Gets all buckets on built-in storage.
     *
     * @param context The context.
     * @param ignoreBucketName Id of the bucket to ignore, or {@code null} or empty string to
     *            include all buckets.
     *
     * @return Properties.
     */
    public static Properties[] getBuiltinStorageBucketProperties(Context context,
            String ignoreBucketName) {
        // Terms shared by every media kind. Each kind copies this list into a new ArrayList before
        // adding its own terms, so the additions never leak into the other kinds.
        List<String> baseSelection = new ArrayList<String>();

        // Add base location selection.
        String absoluteStoragePath = (new File(StoragePaths.getInstance(context).getSdCardPath()))
                .toString();
        // In SQLite GLOB, * also matches '/', so files in any subfolder under the root match too.
        // GLOB is case-sensitive, so the path must match its stored case exactly.
        baseSelection.add("_data" + " " + "GLOB" + " "
                + SqlOps.quote(absoluteStoragePath + "/*"));

        // Don't show the ignored bucket the user is currently browsing.
        if (!TextUtils.isEmpty(ignoreBucketName)) {
            // The excluded bucket id is quoted and compared as a string.
            baseSelection.add("bucket_id" + "<>"
                    + SqlOps.quote(ignoreBucketName));
        }

        // Don't pick up any items in the Amazon backup and download paths.
        baseSelection.add("_data" + " " + "NOT GLOB" + " "
                + SqlOps.quote(StoragePaths.getInstance(context).getAmazonBackupPath()
                        + "/*"));
        // Same exclusion as the line above, for the Amazon download path.
        baseSelection.add("_data" + " " + "NOT GLOB" + " "
                + SqlOps.quote(StoragePaths.getInstance(context).getAmazonDownloadPath() + "/*"));

        // Don't pick up any items in DCIM/XPERIA.
        baseSelection.add("_data" + " " + "NOT GLOB" + " "
                + SqlOps.quote(Paths.get(absoluteStoragePath, Environment.DIRECTORY_DCIM, "XPERIA")
                        + "/*"));

        // Make images selection.
        List<String> imageSelectionList = new ArrayList<String>(baseSelection);
        // Images take the isprivate check, then leave out burst and predictive-capture items,
        // which get their own groups below.
        imageSelectionList.add(SqlOps.isFalse("isprivate"));
        // Exclude burst pictures
        imageSelectionList.add(SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()));
        imageSelectionList.add(PdcQueryHelper.getExcludePredictiveCaptureSelection());

        // Make videos selection.
        List<String> videoSelectionList = new ArrayList<String>(baseSelection);
        videoSelectionList.add(SqlOps.isFalse("isprivate"));
        // Videos take PropertiesCreator.VIDEO_SELECTION_EXCLUDE_SOLS in place of the burst and
        // predictive-capture terms.
        videoSelectionList.add(PropertiesCreator.VIDEO_SELECTION_EXCLUDE_SOLS);

        // Make burst selection.
        List<String> burstSelectionList = new ArrayList<String>(baseSelection);
        burstSelectionList.add(SqlOps.isFalse("isprivate"));
        // Uses the burst filter that the image list negates, so on that term images and bursts
        // fall into separate groups.
        burstSelectionList.add(SomcFileTypeHelper.BURST_IMAGE.getFilterSql());
        burstSelectionList.add(PdcQueryHelper.getExcludePredictiveCaptureSelection());

        // Make pdc selection.
        List<String> pdcSelectionList = new ArrayList<String>(baseSelection);
        pdcSelectionList.add(SqlOps.isFalse("isprivate"));
        // The predictive-capture list keeps only items matching IS_PREDICTIVE_CAPTURE, and these
        // are grouped by the PdcQueryHelper group expression instead of by bucket.
        pdcSelectionList.add(PdcQueryHelper.IS_PREDICTIVE_CAPTURE);

        // Callers rely on this order: images, videos, bursts, predictive capture.
        return new Properties[] {
                getImageGroupProperties(context, imageSelectionList),
                getVideoGroupProperties(context, videoSelectionList),
                getBurstGroupProperties(context, burstSelectionList),
                getPdcGroupProperties(context, pdcSelectionList)
        };
    }

    /**
     * Gets all buckets on an external storage SD card.
     *
     * @param context The context.
     * @param ignoreBucketName Id of the bucket to ignore, or {@code null} or empty string to
     *            include all buckets.
     *
     * @return Properties.
     */
    public static Properties[] getRemovableStorageBucketProperties(Context context,
            String ignoreBucketName) {
        // Same assembly as built-in storage, but rooted at getExtCardPath and without the two
        // Amazon path exclusions.
        List<String> baseSelection = new ArrayList<String>();

        // Add base location selection.
        String absoluteStoragePath = (new File(StoragePaths.getInstance(context).getExtCardPath()))
                .toString();
        baseSelection.add("_data" + " " + "GLOB" + " "
                + SqlOps.quote(absoluteStoragePath + "/*"));

        // Don't show the ignored bucket the user is currently browsing.
        if (!TextUtils.isEmpty(ignoreBucketName)) {
            baseSelection.add("bucket_id" + "<>"
                    + SqlOps.quote(ignoreBucketName));
        }

        // Don't pick up any items in DCIM/XPERIA.
        baseSelection.add("_data" + " " + "NOT GLOB" + " "
                + SqlOps.quote(Paths.get(absoluteStoragePath, Environment.DIRECTORY_DCIM, "XPERIA")
                        + "/*"));

        // Make images selection.
        List<String> imageSelectionList = new ArrayList<String>(baseSelection);
        // Same per-kind terms as for built-in storage.
        imageSelectionList.add(SqlOps.isFalse("isprivate"));
        // Exclude burst pictures
        imageSelectionList.add(SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()));
        imageSelectionList.add(PdcQueryHelper.getExcludePredictiveCaptureSelection());

        // Make videos selection.
        List<String> videoSelectionList = new ArrayList<String>(baseSelection);
        videoSelectionList.add(SqlOps.isFalse("isprivate"));
        videoSelectionList.add(PropertiesCreator.VIDEO_SELECTION_EXCLUDE_SOLS);

        // Make burst selection.
        List<String> burstSelectionList = new ArrayList<String>(baseSelection);
        burstSelectionList.add(SqlOps.isFalse("isprivate"));
        burstSelectionList.add(SomcFileTypeHelper.BURST_IMAGE.getFilterSql());
        burstSelectionList.add(PdcQueryHelper.getExcludePredictiveCaptureSelection());

        // Make pdc selection.
        List<String> pdcSelectionList = new ArrayList<String>(baseSelection);
        pdcSelectionList.add(SqlOps.isFalse("isprivate"));
        pdcSelectionList.add(PdcQueryHelper.IS_PREDICTIVE_CAPTURE);

        return new Properties[] {
                getImageGroupProperties(context, imageSelectionList),
                getVideoGroupProperties(context, videoSelectionList),
                getBurstGroupProperties(context, burstSelectionList),
                getPdcGroupProperties(context, pdcSelectionList)
        };
    }

    /**
     * Gets all buckets on a USB storage.
     *
     * @param context The context.
     * @param ignoreBucketName Id of the bucket to ignore, or {@code null} or empty string to
     *            include all buckets.
     *
     * @return Properties.
     */
    public static Properties[] getUsbStorageBucketProperties(Context context,
            String ignoreBucketName) {
        // On USB there are no DCIM/XPERIA or Amazon exclusions, and the image terms do not exclude
        // burst or predictive-capture items.
        List<String> baseSelection = new ArrayList<String>();

        // Add base location selection.
        String absoluteStoragePath = (new File(StoragePaths.getInstance(context).getExtUsbPath()))
                .toString();
        baseSelection.add("_data" + " " + "GLOB" + " "
                + SqlOps.quote(absoluteStoragePath + "/*"));

        // Don't show the ignored bucket the user is currently browsing.
        if (!TextUtils.isEmpty(ignoreBucketName)) {
            baseSelection.add("bucket_id" + "<>"
                    + SqlOps.quote(ignoreBucketName));
        }

        // Make images selection.
        List<String> imageSelectionList = new ArrayList<String>(baseSelection);
        imageSelectionList.add(SqlOps.isFalse("isprivate"));

        // Make videos selection.
        List<String> videoSelectionList = new ArrayList<String>(baseSelection);
        videoSelectionList.add(SqlOps.isFalse("isprivate"));
        videoSelectionList.add(PropertiesCreator.VIDEO_SELECTION_EXCLUDE_SOLS);

        // Only two Properties, so callers cannot assume four entries for every storage.
        return new Properties[] {
                getImageGroupProperties(context, imageSelectionList),
                getVideoGroupProperties(context, videoSelectionList)
        };
    }

    /**
     * Shared pattern of the four builders: the terms are ANDed into WHERE and rows are grouped by
     * bucket_id, with HAVING_NEWEST_DATE_TAKEN. Results are sorted by bucket display name without
     * regard to case, and BUCKET_NAME is the ordering index.
     */
    private static QueryProperties getImageGroupProperties(Context context,
            List<String> selectionList) {
        return MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                .projection(MediaStoreConfig.Images.getProjection(context,
                        "COUNT(_id)",
                        "SUM(_size)"))
                .indiceMap(new MediaStoreConfig.Images.IndicesMap() {
                    {
                        // Aggregate
                        put(Indices.ITEM_COUNT_IN_GROUP, "COUNT(_id)");
                        // These strings must match the aggregate expressions in the projection
                        // exactly.
                        put(Indices.TOTAL_SIZE_IN_GROUP,
                                "SUM(_size)");
                    }
                })
                .selection(
                        SqlOps.and(
                                selectionList.toArray(new String[selectionList.size()])))
                .group("bucket_id")
                .having(HAVING_NEWEST_DATE_TAKEN)
                .sortOrder("bucket_display_name COLLATE  NOCASE ")
                .orderingIndice(Indices.BUCKET_NAME)
                .build();
    }

    private static QueryProperties getVideoGroupProperties(Context context,
            List<String> selectionList) {
        // Same as the image builder but reads from the video configuration in MediaStoreConfig.
        return MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                .projection(MediaStoreConfig.Videos.getProjection(context,
                        "COUNT(_id)",
                        "SUM(_size)"))
                .indiceMap(new MediaStoreConfig.Videos.IndicesMap() {
                    {
                        // Aggregate
                        put(Indices.ITEM_COUNT_IN_GROUP, "COUNT(_id)");
                        put(Indices.TOTAL_SIZE_IN_GROUP,
                                "SUM(_size)");
                    }
                })
                .selection(
                        SqlOps.and(
                                selectionList.toArray(new String[selectionList.size()])))
                .group("bucket_id")
                .having(HAVING_NEWEST_DATE_TAKEN)
                .sortOrder("bucket_display_name COLLATE  NOCASE ")
                .orderingIndice(Indices.BUCKET_NAME)
                .build();
    }

    private static QueryProperties getBurstGroupProperties(Context context,
            List<String> selectionList) {
        // Image configuration plus the constant file type 2, the same value BurstPropertiesFactory
        // gives to its group rows.
        return MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                .projection(MediaStoreConfig.Images.getProjection(context,
                        "COUNT(_id)",
                        "SUM(_size)"))
                .indiceMap(new MediaStoreConfig.Images.IndicesMap() {
                    {
                        // Aggregate
                        put(Indices.ITEM_COUNT_IN_GROUP, "COUNT(_id)");
                        put(Indices.TOTAL_SIZE_IN_GROUP,
                                "SUM(_size)");
                    }
                }).valueTranslator(new MediaStoreConfig.Images.ValueTranslator() {
                    {
                        put(Indices.FILE_TYPE, 2);
                    }
                })
                .selection(
                        SqlOps.and(
                                selectionList.toArray(new String[selectionList.size()])))
                .group("bucket_id")
                .having(HAVING_NEWEST_DATE_TAKEN)
                .sortOrder("bucket_display_name COLLATE  NOCASE ")
                .orderingIndice(Indices.BUCKET_NAME)
                .build();
    }

    private static QueryProperties getPdcGroupProperties(Context context,
            List<String> selectionList) {
        // Groups and filters with PdcQueryHelper's cover expressions instead of bucket_id and
        // HAVING_NEWEST_DATE_TAKEN, so one group need not equal one folder.
        return MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                .projection(MediaStoreConfig.Images.getProjection(context,
                        "COUNT(_id)",
                        "SUM(_size)"))
                .indiceMap(new MediaStoreConfig.Images.IndicesMap() {
                    {
                        // Aggregate
                        put(Indices.ITEM_COUNT_IN_GROUP, "COUNT(_id)");
                        put(Indices.TOTAL_SIZE_IN_GROUP,
                                "SUM(_size)");
                    }
                }).valueTranslator(new MediaStoreConfig.Images.ValueTranslator() {
                    {
                        // Every predictive-capture group row gets the constant file type 1000.
                        put(Indices.FILE_TYPE, 1000);
                    }
                })
                .selection(
                        SqlOps.and(
                                selectionList.toArray(new String[selectionList.size()])))
                .group(PdcQueryHelper.PREDICTIVE_CAPTURE_COVER_GROUP)
                .having(PdcQueryHelper.PREDICTIVE_CAPTURE_COVER_HAVING)
                .sortOrder("bucket_display_name COLLATE  NOCASE ")
                .orderingIndice(Indices.BUCKET_NAME)
                .build();
    }
}
