/*
 * Builds aggregator query Properties for burst image sets stored in MediaStore images. Each group
 * variant starts from a WHERE selection of burst images that leaves out predictive-capture items.
 * It adds a HAVING clause made from the aggregate fragments below and passes both to the private
 * newGroupProperties. That method groups rows by bucket_id, so each burst bucket gives one row
 * with its item count and total size. newProperties instead lists the items of one burst sorted by
 * _data, giving the first row a different file type from the rest through the value translator.
 */
package com.sonyericsson.album.aggregator.properties;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.aggregator.IndicesMap;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.TinyCursor;
import com.sonyericsson.album.aggregator.ValueTranslator;
import com.sonyericsson.album.common.mediaprovider.SomcFileTypeHelper;
import com.sonyericsson.album.common.util.SqlOps;

import java.util.Locale;

/**
 * Creates properties for querying burst items.
 */
public final class BurstPropertiesFactory {

    /**
     * Sums isprivate across the rows of one group, counting NULL as 0. HAVING_IS_PRIVATE and
     * HAVING_IS_PUBLIC compare this sum with zero. The leading space keeps the fragment apart from
     * whatever text it is joined to.
     */
    private static final String PRIVATE_COUNT = " " + "SUM" + " ( " + "IFNULL" + " ("
            + "isprivate" + ",0))";
    /**
     * A group is private when the sum is positive. For example, rows with isprivate 0, 1 and NULL
     * sum to 1, so the whole burst counts as private.
     */
    private final static String HAVING_IS_PRIVATE =
            PRIVATE_COUNT + ">0";
    /**
     * A group is public only when the sum is exactly 0, meaning every row has isprivate 0 or NULL;
     * one private item drops the whole burst from public queries.
     */
    private final static String HAVING_IS_PUBLIC =
            PRIVATE_COUNT + "=0";
    /**
     * Compares the group's _data value with the smallest _data in the group. Every group query
     * here ANDs this in as the cover condition, which matches the _data sort order used by
     * newProperties.
     */
    private final static String HAVING_PICK_COVER =
            "_data=" + " MIN (_data)";
    /**
     * True when at least one row in the group has a positive is_favorite, with NULL counted as 0.
     */
    private final static String HAVING_HAS_FAVORITE =
            " " + "SUM" + " ( " + "IFNULL" + " (" + "is_favorite" + ",0))>0";
    /**
     * Format template in which %d takes an item id. The CASE counts rows whose _id matches, so the
     * clause is true when the group holds that item; with id 42 the text becomes "... CASE _id
     * WHEN 42 THEN 1 ELSE 0 END )>0".
     */
    private final static String HAVING_HAS_ID =
            " " + "SUM" + " ( " + "CASE" + " " + "_id" + " WHEN %d THEN 1 ELSE 0 END )>0";

    /**
     * Holds static factories only; no instances are made.
     */
    private BurstPropertiesFactory() {
    }

    /**
     * Returns burst group Properties
     * @param context Context
     * @return burst group Properties
     */
    public static Properties newGroupProperties(Context context, String filterString,
                                                AppendSelectionStrategy selectionStrategy) {

        // Base WHERE clause: the burst image filter ANDed with the predictive-capture exclusion.
        String baseSelection =
                SqlOps.and(SomcFileTypeHelper.BURST_IMAGE.getFilterSql(),
                        PdcQueryHelper.getExcludePredictiveCaptureSelection());
        // A null or empty filter leaves the base selection as it is.
        if (!TextUtils.isEmpty(filterString)) {
            // The default AppendSelectionStrategy puts the filter text after a single space and
            // adds nothing else, so the filter must continue the SQL itself. For example, "AND
            // x=1" gives "<base> AND x=1".
            if (selectionStrategy != null) {
                baseSelection = selectionStrategy.append(baseSelection, filterString);
            } else {
                AppendSelectionStrategy defaultStrategy = new AppendSelectionStrategy();
                baseSelection = defaultStrategy.append(baseSelection, filterString);
            }
        }
        // The HAVING clause only picks the cover, so both private and public bursts are returned.
        return newGroupProperties(context, baseSelection, HAVING_PICK_COVER);
    }

    /**
     * Returns burst group Properties
     * @param context Context
     * @return burst group Properties
     */
    public static Properties newPublicGroupProperties(Context context) {
        // The same base selection as above with no filter; private bursts are dropped by
        // HAVING_IS_PUBLIC.
        return newGroupProperties(context,
                SqlOps.and(SomcFileTypeHelper.BURST_IMAGE.getFilterSql(),
                        PdcQueryHelper.getExcludePredictiveCaptureSelection()),
                SqlOps.and(HAVING_IS_PUBLIC, HAVING_PICK_COVER));
    }

    /**
     * Returns burst group Properties
     * @param context Context
     * @return burst group Properties
     */
    public static Properties newPublicGroupProperties(Context context, String filterString,
                                                      AppendSelectionStrategy selectionStrategy) {

        String baseSelection =
                SqlOps.and(SomcFileTypeHelper.BURST_IMAGE.getFilterSql(),
                        PdcQueryHelper.getExcludePredictiveCaptureSelection());
        // Same filter handling as the unrestricted variant, including the fallback to a default
        // strategy when selectionStrategy is null.
        if (!TextUtils.isEmpty(filterString)) {
            if (selectionStrategy != null) {
                baseSelection = selectionStrategy.append(baseSelection, filterString);
            } else {
                AppendSelectionStrategy defaultStrategy = new AppendSelectionStrategy();
                baseSelection = defaultStrategy.append(baseSelection, filterString);
            }
        }
        return newGroupProperties(context, baseSelection,
                SqlOps.and(HAVING_IS_PUBLIC, HAVING_PICK_COVER));
    }

    /**
     * Returns burst group Properties
     * @param context Context
     * @return burst group Properties
     */
    public static Properties newPublicNotIdGroupProperties(Context context, long id) {
        // -1 is taken to mean no id, and then exceptIdSql stays null when it is passed to
        // SqlOps.and.
        String exceptIdSql = null;
        if (id != -1) {
            // Negates HAVING_HAS_ID so that any burst containing the given item is left out.
            // Locale.US makes %d produce ASCII digits, so the SQL stays valid on every device
            // locale.
            exceptIdSql = SqlOps.not(String.format(Locale.US, HAVING_HAS_ID, id));
        }
        return newGroupProperties(context,
                SqlOps.and(SomcFileTypeHelper.BURST_IMAGE.getFilterSql(),
                        PdcQueryHelper.getExcludePredictiveCaptureSelection()),
                SqlOps.and(SqlOps.and(HAVING_IS_PUBLIC, exceptIdSql), HAVING_PICK_COVER));
    }

    /**
     * Returns burst group Properties
     * @param context Context
     * @return burst group Properties
     */
    public static Properties newIdGroupProperties(Context context, long id) {
        // For -1 this returns null instead of Properties, so callers must check the result.
        if (id == -1) {
            return null;
        }
        // The _id condition sits in WHERE, so only rows with that id reach the grouping, and the
        // result is that item's bucket restricted to those rows.
        return newGroupProperties(context,
                SqlOps.and(SqlOps.and(SomcFileTypeHelper.BURST_IMAGE.getFilterSql(),
                        PdcQueryHelper.getExcludePredictiveCaptureSelection()),
                        "_id" + "=" + id), HAVING_PICK_COVER);
    }

    /**
     * Returns burst group Properties when group has public items and favorite item
     *
     * @param context Context
     * @return burst group Properties
     */
    public static Properties newPublicAndFavoriteGroupProperties(Context context) {
        // Public bursts that also contain at least one favorite, still reduced to the cover row.
        return newGroupProperties(context,
                SqlOps.and(SomcFileTypeHelper.BURST_IMAGE.getFilterSql(),
                        PdcQueryHelper.getExcludePredictiveCaptureSelection()),
                SqlOps.and(SqlOps.and(HAVING_IS_PUBLIC, HAVING_HAS_FAVORITE), HAVING_PICK_COVER));
    }

    /**
     * Returns burst group Properties when group is private
     *
     * @param context Context
     * @return burst group Properties
     */
    public static Properties newPrivateGroupProperties(Context context) {
        // Bursts with at least one private item.
        return newGroupProperties(context,
                SqlOps.and(SomcFileTypeHelper.BURST_IMAGE.getFilterSql(),
                        PdcQueryHelper.getExcludePredictiveCaptureSelection()),
                SqlOps.and(HAVING_IS_PRIVATE, HAVING_PICK_COVER));
    }

    /**
     * Shared builder for the group queries above. The projection adds the two aggregate
     * expressions, selection becomes WHERE, rows are grouped by bucket_id and having filters the
     * groups.
     */
    private static Properties newGroupProperties(final Context context, final String selection,
                                                 final String having) {
        return MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                .projection(MediaStoreConfig.Images.getProjection(context,
                        "COUNT(_id)",
                        "SUM(_size)"))
                .selection(selection).group("bucket_id").having(having)
                .indiceMap(new MediaStoreConfig.Images.IndicesMap() {
                    {
                        // Aggregate
                        put(Indices.ITEM_COUNT_IN_GROUP, "COUNT(_id)");
                        // These strings must match the expressions passed to getProjection
                        // character for character, or the indices will not find their columns.
                        put(Indices.TOTAL_SIZE_IN_GROUP,
                                "SUM(_size)");
                    }
                }).valueTranslator(new MediaStoreConfig.Images.ValueTranslator() {
                    {
                        // Every grouped row gets the constant file type 2.
                        put(Indices.FILE_TYPE, 2);
                    }
                }).build();
    }

    /**
     * Gets properties for a burst.
     *
     * @param context The context.
     * @param bucketName The bucket id.
     * @return Properties for the burst.
     */
    public static Properties[] newProperties(Context context, String bucketName) {
        // A single query, returned as an array to fit callers that take several Properties.
        Properties[] properties = new Properties[1];
        // The bucket id is bound through the ? placeholder with selectionArgs instead of being
        // concatenated into the SQL.
        final String selection = SqlOps.and(SomcFileTypeHelper.BURST_IMAGE.getFilterSql(),
                PdcQueryHelper.getExcludePredictiveCaptureSelection(),
                "bucket_id" + "=?");
        // Sorting by _data puts the smallest path at cursor position 0, which is the same file the
        // group queries pick as cover with MIN(_data).
        properties[0] = MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                .selection(selection)
                .selectionArgs(new String[] {String.valueOf(bucketName)})
                .sortOrder("_data")
                .valueTranslator(new MediaStoreConfig.Images.ValueTranslator() {
                    {
                        // The value is worked out per row from the cursor position, not fixed.
                        put(Indices.FILE_TYPE, new ValueTranslator.Value() {
                            @Override
                            protected int getInt(@NonNull TinyCursor data) {
                                int value;
                                // The first item is the burst cover, the rest are hidden
                                if (data.getPosition() == 0) {
                                    value = 2;
                                } else {
                                    // Every row after the first in _data order gets 129.
                                    value = 129;
                                }
                                return value;
                            }
                        });
                        // All rows in this listing share album type 6.
                        put(Indices.ALBUM_TYPE, new ValueTranslator.StaticValue(6));
                    }
                }).build();
        return properties;
    }
}
