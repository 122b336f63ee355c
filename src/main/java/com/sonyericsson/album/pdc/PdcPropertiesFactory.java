package com.sonyericsson.album.pdc;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sonyericsson.album.adapter.CinemaQueryHelper;
import com.sonyericsson.album.adapter.PdcIndicesMap;
import com.sonyericsson.album.adapter.PdcQueryHelper;
import com.sonyericsson.album.adapter.PrivateHelper;
import com.sonyericsson.album.aggregator.properties.AppendSelectionStrategy;
import com.sonyericsson.album.aggregator.properties.BaseUrisFactory;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.aggregator.QueryProperties;
import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.util.PdcQueryBuilder;
import com.sonyericsson.album.util.MediaStoreUtil;
import com.sonyericsson.album.util.UriData;
import com.sonyericsson.album.util.Utils;

import java.util.regex.Pattern;

/**
 * Utility class to help create properties from PDC content type.
 */
public class PdcPropertiesFactory {

    /**
     * The base filter drops items that are private locally and items with the 'video/vnd.sony.mnv'
     * mime type.
     */
    private static final String ALL = PrivateHelper.IS_NOT_PRIVATE_LOCAL
            + " AND mime_type !='video/vnd.sony.mnv'";

    /**
     * The bound _id keeps one given item in the result even when it is private locally.
     */
    private static final String ALL_WITH_SPECIFIED_CONTENTS = "(" + PrivateHelper.IS_NOT_PRIVATE_LOCAL
            + " OR _id = ?) AND mime_type !='video/vnd.sony.mnv'";

    private static final String ALL_INCLUDE_PRIVATE = "mime_type !='video/vnd.sony.mnv'";

    /**
     * Begins with AND, so it must follow a complete condition. Its parentheses do not balance: it
     * closes the WHERE group early to add GROUP BY, then leaves HAVING's group open. It works only
     * when the whole selection is enclosed in one pair of parentheses as the query is built.
     */
    private static final String IMAGE_PREDICTIVE_CAPTURE_COVER = " AND "
            + PdcQueryHelper.IS_PREDICTIVE_CAPTURE
            + ") GROUP BY (" + PdcQueryHelper.PREDICTIVE_CAPTURE_COVER_GROUP
            + ") HAVING (" + PdcQueryHelper.PREDICTIVE_CAPTURE_COVER_HAVING;

    /**
     * Image predictive capture cover, all with specified contents
     */
    private static final String IMAGE_PREDICTIVE_CAPTURE_COVER_ALL_WITH_SPECIFIED_CONTENTS =
            ALL_WITH_SPECIFIED_CONTENTS + IMAGE_PREDICTIVE_CAPTURE_COVER;

    /**
     * Image predictive capture cover, all
     */
    private static final String IMAGE_PREDICTIVE_CAPTURE_COVER_ALL = ALL + IMAGE_PREDICTIVE_CAPTURE_COVER;

    /**
     * Unlike the other covers, this one keeps only private items.
     */
    private static final String IMAGE_PREDICTIVE_CAPTURE_COVER_HIDDEN = PrivateHelper.IS_PRIVATE + IMAGE_PREDICTIVE_CAPTURE_COVER;

    /**
     * Has no private filter, so hidden and visible items both match.
     */
    private static final String IMAGE_PREDICTIVE_CAPTURE_COVER_ALL_INCLUDE_PRIVATE = ALL_INCLUDE_PRIVATE + IMAGE_PREDICTIVE_CAPTURE_COVER;

    /**
     * Image predictive capture cover, exclude none geotagged
     */
    private static final String IMAGE_PREDICTIVE_CAPTURE_COVER_PLACES = "latitude != 0 AND longitude != 0 AND " + ALL
            + IMAGE_PREDICTIVE_CAPTURE_COVER;

    /**
     * Image predictive capture cover, exclude none fave items
     */
    private static final String PDC_FAVORITES = "userrating" + " >= " + Ratings.LOWEST_FAVORITE.getScore()
            + " AND "
            + "userrating" + " <= " + Ratings.HIGHEST_FAVORITE.getScore()
            + " AND " + PrivateHelper.IS_NOT_PRIVATE_LOCAL + " AND "
            + PdcQueryHelper.IS_PREDICTIVE_CAPTURE
            + ") GROUP BY (" + PdcQueryHelper.PREDICTIVE_CAPTURE_COVER_GROUP
            + ") HAVING (" + PdcQueryHelper.PREDICTIVE_CAPTURE_COVER_HAVING;

    /**
     * Create a new properties from contentTypes
     *
     * @param context A valid context.
     * @param contentType Typically {@link ContentTypes#HIDDEN}.
     * @return A Properties object.
     */
    public static Properties newProperties(Context context, ContentTypes contentType) {
        // A content id of 0 means no specific item is forced into the result.
        return newProperties(context, contentType, null, 0);
    }

    /**
     * Create a new properties from contentTypes
     *
     * @param context A valid context.
     * @param contentType Typically {@link ContentTypes#PLACES}.
     * @param groupByContentUri The media store uri whose id is to be included.
     * @return A Properties object.
     */
    public static Properties newProperties(Context context, ContentTypes contentType, Uri groupByContentUri) {
        // Stays 0 unless the uri is a media store uri whose last segment is a positive number. For
        // example, a last segment of "42" gives 42.
        long contentId = 0;
        if (MediaStoreUtil.isMediaStoreUri(groupByContentUri)) {
            String idStr = groupByContentUri.getLastPathSegment();
            if (Utils.isPositiveNumber(idStr)) {
                contentId = Long.parseLong(idStr);
            }
        }
        return newProperties(context, contentType, null, contentId);
    }

    /**
     * Create a new properties from contentTypes and an specific filter
     *
     * @param context A valid context.
     * @param contentType Typically {@link ContentTypes#HIDDEN}.
     * @param specificFilter Optional filter. Typically null
     * @return A Properties object.
     */
    public static Properties newProperties(Context context, ContentTypes contentType, String specificFilter) {
        return newProperties(context, contentType, specificFilter, 0);
    }

    /**
     * Create a new properties from contentTypes and an specific filter
     *
     * @param context A valid context.
     * @param contentType Typically {@link ContentTypes#HIDDEN}.
     * @param specificFilter Optional filter. Typically null.
     * @param contentId Content id to expand.
     * @return A Properties object.
     */
    public static Properties newProperties(Context context, ContentTypes contentType, String specificFilter,
            long contentId) {
        return newProperties(context, contentType, specificFilter, new AppendSelectionStrategy(), contentId);
    }

    /**
     * Create a new properties from contentTypes and an specific filter
     *
     * @param context A valid context.
     * @param contentType Typically {@link ContentTypes#HIDDEN}.
     * @param specificFilter Optional filter. Typically null.
     * @param strategy Strategy to apply content filter.
     * @return A Properties object.
     */
    public static Properties newProperties(Context context,
            ContentTypes contentType, String specificFilter, AppendSelectionStrategy strategy) {
        return newProperties(context, contentType, specificFilter, strategy, 0);
    }

    /**
     * Create a new properties from contentTypes and an specific filter
     *
     * @param context A valid context.
     * @param contentType Typically {@link ContentTypes#HIDDEN}.
     * @param specificFilter Optional filter. Typically null.
     * @param contentId Content id to expand
     * @param strategy Strategy to apply content filter.
     * @return A Properties object.
     */
    public static Properties newProperties(Context context,
            ContentTypes contentType, String specificFilter, AppendSelectionStrategy strategy, long contentId) {
        // Disabled if PDC queries are not supported.
        if (!PdcQueryBuilder.isPdcQuerySupported()) {
            // Every overload returns null when PDC queries are unsupported, so callers must handle
            // null.
            return null;
        }

        String[] selectionArgs = null;
        final String defaultSelection;
        switch (contentType) {
            case LOCAL_PREDICTIVE_CAPTURE_COVER:
                // Only this content type uses contentId. The other branches ignore it and leave
                // selectionArgs null, because their selections have no "?" placeholder.
                if (contentId == 0) {
                    defaultSelection = IMAGE_PREDICTIVE_CAPTURE_COVER_ALL;
                } else {
                    defaultSelection = IMAGE_PREDICTIVE_CAPTURE_COVER_ALL_WITH_SPECIFIED_CONTENTS;
                    // Binds to the single "_id = ?" placeholder in ALL_WITH_SPECIFIED_CONTENTS.
                    selectionArgs = new String[]{String.valueOf(contentId)};
                }
                break;
            case LOCAL_PREDICTIVE_CAPTURE_COVER_INCLUDE_HIDDEN:
                defaultSelection = IMAGE_PREDICTIVE_CAPTURE_COVER_ALL_INCLUDE_PRIVATE;
                break;
            case HIDDEN:
                defaultSelection = IMAGE_PREDICTIVE_CAPTURE_COVER_HIDDEN;
                break;
            case PLACES:
                defaultSelection = IMAGE_PREDICTIVE_CAPTURE_COVER_PLACES;
                break;
            case FAVORITES:
                defaultSelection = PDC_FAVORITES;
                break;
            default:
                // Any other ContentTypes value is rejected here instead of querying with no
                // selection.
                throw new IllegalArgumentException("Unknown type: " + contentType);
        }

        // Check selectionStrategy.
        if (strategy == null) {
            // A null strategy falls back to the same default that the shorter overloads pass.
            strategy = new AppendSelectionStrategy();
        }
        // Apply selection strategy.
        String selection = strategy.append(defaultSelection, specificFilter);

        // Apply cinema folder exclusion if enabled.
        String cinemaExclusion = CinemaQueryHelper.getExcludeCinemaFolderSelection(context);
        // The exclusion is put in front of the selection rather than after it. That keeps the
        // GROUP BY/HAVING tail at the end. Include-hidden queries skip the exclusion.
        if (!TextUtils.isEmpty(cinemaExclusion)
                && contentType != ContentTypes.LOCAL_PREDICTIVE_CAPTURE_COVER_INCLUDE_HIDDEN) {
            if (selection == null) {
                selection = "";
            } else {
                selection = cinemaExclusion + " AND " + selection;
            }
        }

        String[] pdcProjection = SomcMediaStoreHelper.getPdcProjection();
        // Newest date taken comes first, and _id descending breaks ties between equal dates. At
        // most 5000 rows are returned.
        QueryData queryData = new QueryData(
                SomcMediaStoreHelper.getContentUri(),
                pdcProjection,
                selection,
                selectionArgs,
                MediaStore.Files.FileColumns.DATE_TAKEN + " DESC"
                + ", " + BaseColumns._ID + " DESC",
                "LIMIT 5000");

        UriData[] baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisFactory.BaseUrisType.IMAGE);

        // The ordering index matches the DATE_TAKEN sort of the query.
        return new QueryProperties.Builder()
                .queryData(queryData)
                .baseUri(baseUris)
                .indiceMap(new PdcIndicesMap())
                .orderingIndice(Indices.DATE_TAKEN)
                .build();
    }

    /**
     * Folder PDC properties, for local PDC specific bucket.
     *
     * @param bucket Folder name.
     * @param context A valid context.
     * @return A properties object, or <code>null</code> if not supported.
     */
    public static Properties newProperties(String bucket, Context context) {
        if (!PdcQueryBuilder.isPdcQuerySupported()) {
            return null;
        }

        // Single quotes are doubled first for an SQL string literal, then the whole name is
        // regex-quoted. For example, "Bob's" becomes "Bob''s", which becomes "\QBob''s\E". A null
        // bucket throws a NullPointerException here.
        String where = PdcQueryBuilder.getLocalPredictiveCaptureSelection(
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                Pattern.quote(bucket.replace("'", "''"))
        );

        // Uses the same unbalanced-parenthesis GROUP BY/HAVING tail as the covers above. This
        // query has no selection args and no cinema exclusion.
        String selection = ALL + " AND " + where
                + ") GROUP BY (" + PdcQueryHelper.PREDICTIVE_CAPTURE_COVER_GROUP
                + ") HAVING (" + PdcQueryHelper.PREDICTIVE_CAPTURE_COVER_HAVING;

        String[] pdcProjection = SomcMediaStoreHelper.getPdcProjection();
        QueryData queryData = new QueryData(
                SomcMediaStoreHelper.getContentUri(),
                pdcProjection,
                selection,
                null,
                MediaStore.Files.FileColumns.DATE_TAKEN + " DESC"
                        + ", " + BaseColumns._ID + " DESC",
                "LIMIT 5000");

        UriData[] baseUris = BaseUrisFactory.getBaseUrisFor(context, BaseUrisFactory.BaseUrisType.IMAGE);
        return new QueryProperties.Builder()
                .queryData(queryData)
                .baseUri(baseUris)
                .indiceMap(new PdcIndicesMap())
                .orderingIndice(Indices.DATE_TAKEN)
                .build();
    }
}
