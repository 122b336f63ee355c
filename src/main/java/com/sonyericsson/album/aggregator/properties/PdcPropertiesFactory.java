package com.sonyericsson.album.aggregator.properties;

import android.content.Context;

import com.sonyericsson.album.aggregator.IndicesMap;
import com.sonyericsson.album.aggregator.ValueTranslator;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.common.util.PdcFileNameUtil;
import com.sonyericsson.album.common.util.SqlOps;

import java.util.regex.Pattern;

/**
 * Predictive Capture Properties Factory.
 */
public class PdcPropertiesFactory {

    /** Get group properties for predictive capture Media.
     * @param context The Context
     * @return The corresponding Properties
     */
    public static Properties newPublicGroupProperties(Context context) {
        // Public groups only: private items are excluded before grouping.
        String selection = SqlOps.and(SqlOps.isFalse("isprivate"),
                PdcQueryHelper.IS_PREDICTIVE_CAPTURE);
        return getGroupProperties(context, selection);
    }

    /** Get group properties for content-selected predictive capture Media.
     * @param context The Context
     * @param selection   The Existing selection between items.
     * @param appendSelectionStrategy Strategy to use for appending to selection.
     * @return The corresponding Properties
     */
    public static Properties newPublicGroupProperties(Context context, String selection,
            AppendSelectionStrategy appendSelectionStrategy) {
        // A null strategy falls back to the default AppendSelectionStrategy.
        if (null == appendSelectionStrategy) {
            appendSelectionStrategy = new AppendSelectionStrategy();
        }
        // The fixed public PDC condition is passed first and the caller's selection second. How
        // the two combine is up to the strategy.
        selection = appendSelectionStrategy.append(SqlOps.and(SqlOps.isFalse("isprivate"),
                PdcQueryHelper.IS_PREDICTIVE_CAPTURE), selection);
        return getGroupProperties(context, selection);
    }

    /** Get group properties for predictive capture Media.
     * @param context The Context
     * @param groupId id of ItemId that is in group
     * @return The corresponding Properties
     */
    public static Properties newPublicOrIdGroupProperties(Context context, long groupId) {
        // -1 means no group item is given, so only public groups are returned.
        if (groupId == -1L) {
            return PdcPropertiesFactory.newPublicGroupProperties(context);
        } else {
            // Also admits the one item with this _id even if it is private. groupId is bound to
            // the single "_id=?" placeholder.
            String selFormat = SqlOps.and(SqlOps.or(SqlOps.isFalse("isprivate"), "_id=?"),
                    PdcQueryHelper.IS_PREDICTIVE_CAPTURE);
            return getGroupProperties(context, selFormat, String.valueOf(groupId));
        }
    }

    /** Get properties for favorite predictive capture Media.
     * @param context The Context
     * @return The corresponding Properties
     */
    public static Properties newPublicFavoriteGroupProperties(Context context) {
        String selection = SqlOps.and(SqlOps.isTrue("is_favorite"),
                SqlOps.isFalse("isprivate"), PdcQueryHelper.IS_PREDICTIVE_CAPTURE);
        return getGroupProperties(context, selection);
    }

    /** Get group properties for private predictive capture.
     * @param context The Context
     * @return The corresponding Properties
     */
    public static Properties newPrivateGroupProperties(Context context) {
        String selection = SqlOps.and(SqlOps.isTrue("isprivate"), PdcQueryHelper.IS_PREDICTIVE_CAPTURE);
        return getGroupProperties(context, selection);
    }

    /** Get group properties for content-selected predictive capture Media.
     * @param context The Context
     * @param selection   The Existing selection between items.
     * @param appendSelectionStrategy Strategy to use for appending to selection.
     * @return The corresponding Properties
     */
    public static Properties newGroupProperties(Context context, String selection,
            AppendSelectionStrategy appendSelectionStrategy) {
        if (null == appendSelectionStrategy) {
            appendSelectionStrategy = new AppendSelectionStrategy();
        }
        selection = appendSelectionStrategy.append(PdcQueryHelper.IS_PREDICTIVE_CAPTURE, selection);
        return getGroupProperties(context, selection);
    }

    /** Get group properties for public local predictive capture Media with the given prefix.
     * @param context The Context
     * @param prefix The file name prefix
     * @return The corresponding Properties
     */
    public static Properties newPublicGroupProperties(Context context, String prefix) {
        // Quoting makes regex characters in the prefix match literally. The whole pattern is
        // passed as the only selection argument.
        String localPDCregexString = Pattern.quote(prefix) + PdcFileNameUtil.LOCAL_PDC_REGEXP;

        String selection = SqlOps.and(SqlOps.isFalse("isprivate"), PdcQueryHelper.IS_LOCAL_PREDICTIVE_CAPTURE);

       return getGroupProperties(context, selection, localPDCregexString);
    }

    /**
     * Returns null when PDC queries are unsupported, so every public method here can return null.
     * The count and size aggregates are appended so that each group row carries its item count and
     * total size. FILE_TYPE is forced to 1000 for every row.
     */
    private static Properties getGroupProperties(Context context, String selection, String... selectionArgs) {
        if (!PdcQueryHelper.isPdcQuerySupported()) {
            return null;
        }

        return MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                .projection(MediaStoreConfig.Images.getProjection(context,
                        MediaStoreConfig.COUNT_ID, MediaStoreConfig.SUM_SIZE))
                .selection(selection)
                .selectionArgs(selectionArgs)
                .group(PdcQueryHelper.PREDICTIVE_CAPTURE_COVER_GROUP)
                .having(PdcQueryHelper.PREDICTIVE_CAPTURE_COVER_HAVING)
                .indiceMap(new MediaStoreConfig.Images.IndicesMap() {
                    {
                        // The keys must equal the projection text exactly, because the index map
                        // resolves columns by name.
                        put(Indices.ITEM_COUNT_IN_GROUP, MediaStoreConfig.COUNT_ID);
                        put(Indices.TOTAL_SIZE_IN_GROUP, MediaStoreConfig.SUM_SIZE);
                    }
                })
                .valueTranslator(new MediaStoreConfig.Images.ValueTranslator() {
                    {
                        put(Indices.FILE_TYPE, 1000);
                    }
                }).build();
    }
}
