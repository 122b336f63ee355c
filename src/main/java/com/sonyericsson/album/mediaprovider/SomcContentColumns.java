/*
 * Supplies SQL projection fragments that add a constant content-type column and an item count to
 * media queries.
 */
package com.sonyericsson.album.mediaprovider;

/**
 * Defines the columns for the content in the mediaprovider.
 */
public final class SomcContentColumns {

    public static final String SOMC_CONTENT_TYPE_ID = "somc_content_type_id";

    public static final String ITEM_COUNT_IN_GROUP = "item_count_in_group";

    public static final String PROJECTION_SOMC_CONTENT_TYPE_BURST_GROUP =
            createProjectionString(SomcFileTypes.BURST_IMAGE);
    static final String PROJECTION_SOMC_CONTENT_TYPE_PREDICTIVE_CAPTURE  =
            createProjectionString(SomcFileTypes.PREDICTIVE_CAPTURE_COVER);

    static final String PROJECTION_ITEM_COUNT_IN_GROUP = "COUNT(_id) AS " +
            ITEM_COUNT_IN_GROUP;
    static final String PROJECTION_ITEM_COUNT_IN_GROUP_FOR_NON_COVER = "'-1' AS " +
            ITEM_COUNT_IN_GROUP;

    private SomcContentColumns() {}

    /**
     * Quotes the number into a literal column, e.g. 129 gives '129' AS somc_content_type_id, so
     * every returned row carries that type.
     */
    private static String createProjectionString(int somcContentType) {
        return "'" + somcContentType + "' AS " +
                SOMC_CONTENT_TYPE_ID;
    }
}
