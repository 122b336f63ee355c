package com.sonyericsson.album.common.mediaprovider;

import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;

/**
 * A helper class to use when querying capture related features.
 */
public final class SomcContentColumns {
    /**
     * The somc content type column, used to tell the application which kind of
     * group a content belongs to.
     */
    public static final String SOMC_CONTENT_TYPE_ID = "somc_content_type_id";
    /**
     * Yields "'129' AS somc_content_type_id", a quoted constant, so every row of such a query
     * reports the same type as SQL text rather than a number.
     */
    public static final String PROJECTION_SOMC_CONTENT_TYPE_BURST_GROUP = createProjectionString(129);
    /*package*/ static final String PROJECTION_SOMC_CONTENT_TYPE_PREDICTIVE_CAPTURE = createProjectionString(1000);

    /**
     * The number of items in a burstcapture group.
     */
    public static final String ITEM_COUNT_IN_GROUP = "item_count_in_group";
    /*package*/  static final String PROJECTION_ITEM_COUNT_IN_GROUP = "COUNT(" + BaseColumns._ID + ") AS " + SomcContentColumns.ITEM_COUNT_IN_GROUP;
    /*package*/  static final String PROJECTION_ITEM_COUNT_IN_GROUP_FOR_NON_COVER = createProjectionString(ITEM_COUNT_IN_GROUP, -1);

    /**
     * The total size of items in a burstcapture group.
     */
    public static final String TOTAL_SIZE_IN_GROUP = "total_size_in_group";
    /*package*/  static final String PROJECTION_SIZE_OF_GROUP = "SUM(" + MediaColumns.SIZE
            + ") AS " + SomcContentColumns.TOTAL_SIZE_IN_GROUP;
    /*package*/  static final String PROJECTION_SIZE_OF_GROUP_FOR_NON_COVER = createProjectionString(TOTAL_SIZE_IN_GROUP, -1);

    /**
     * Holds only constants and static helpers.
     */
    private SomcContentColumns() {
        // Don't let anyone instantiate this class.
    }

    private static String createProjectionString(int projectionValue) {
        return "'" + projectionValue + "' AS " + SomcContentColumns.SOMC_CONTENT_TYPE_ID;
    }

    /**
     * Same shape for any column name; with -1, "'-1' AS item_count_in_group" replaces the real
     * COUNT or SUM for the non-cover projections.
     */
    private static String createProjectionString(String columnName, int projectionValue) {
        return "'" + projectionValue + "' AS " + columnName;
    }
}
