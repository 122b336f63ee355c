package com.sonyericsson.album.media;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a helper class for cloud medias SQL.
 */
/* package */class CloudMediasSqlHelper {
    private static final String REPLACE_PROJECTION = "replace_projection";

    private static final String IS_STATUS_AVAILABLE =
            "cloud_media_status" + "='AVAILABLE'";

    private static final String IS_IMAGE_OR_VIDEO_MIME_TYPE = " ("
            + "media_mime_type" + " LIKE 'video/%' OR "
            + "media_mime_type" + " LIKE 'image/%') ";

    private static final String MEDIA_SOMC_TYPE_FOR_NO_COVER = " CASE "
            + "media_somc_type" + " WHEN "
            + "129"
            + " THEN " + "2"
            + " WHEN " + "130"
            + " THEN " + "4"
            + " WHEN " + "1001"
            + " THEN " + "1000"
            + " ELSE "
            + "media_somc_type"
            + " END "
            + " AS " + "media_somc_type";

    // All Contents [without GROUP]
    private static final String ALL_CONTENTS_WITHOUT_GROUP =
            " SELECT " + REPLACE_PROJECTION
                    + " FROM " + "cloud_medias"
                    + " WHERE " + "media_somc_type" + " NOT IN ("
                    + TextUtils.join(",", SomcMediaStoreHelper.getGroupTypes())
                    + ") AND " + IS_STATUS_AVAILABLE
                    + " AND " + IS_IMAGE_OR_VIDEO_MIME_TYPE;

    // All cover of GROUP items and group by bucket id
    private static final String ALL_COVER_OF_GROUP_AND_GROUP_BY_BUCKET =
            " SELECT " + REPLACE_PROJECTION
                    + " FROM " + "cloud_medias"
                    + " WHERE "
                    + "media_somc_type" + " IN ("
                    + TextUtils.join(",", SomcMediaStoreHelper.getCoverOfGroupTypes())
                    + ") AND " + IS_STATUS_AVAILABLE
                    + " AND " + IS_IMAGE_OR_VIDEO_MIME_TYPE
                    + " GROUP BY " + "media_bucket_id";

    // All no cover items of GROUP items and group by bucket id
    // for buckets which have no cover item
    private static final String ALL_NO_COVER_OF_GROUP_AND_GROUP_BY_BUCKET =
            " SELECT " + REPLACE_PROJECTION
                    + " FROM " + "cloud_medias"
                    + " WHERE "
                    + "media_somc_type" + " IN ("
                    + TextUtils.join(",", SomcMediaStoreHelper.getNoCoverOfGroupTypes())
                    + ") AND "
                    + "media_bucket_id"
                    + " NOT IN ("
                    + ALL_COVER_OF_GROUP_AND_GROUP_BY_BUCKET.replaceFirst(REPLACE_PROJECTION,
                    "media_bucket_id")
                    + ") AND " + IS_STATUS_AVAILABLE
                    + " AND " + IS_IMAGE_OR_VIDEO_MIME_TYPE
                    + " GROUP BY " + "media_bucket_id";

    private CloudMediasSqlHelper() {
        // no-op
    }

    /**
     * Get SQL to select all contents with the covers of groups.
     *
     * @param projection           The list of columns to put into the cursor. Must not be null.
     * @param sortOrder            How to order the rows, formatted as an SQL ORDER BY clause (excluding
     *                             the
     *                             ORDER BY itself).
     * @return The sql for the given projection and sort order.
     */
    /* package */
    static String getSqlForSelectAllContentsWithCover(@NonNull final String[] projection,
                                               final String sortOrder) {
        if (projection == null) {
            throw new IllegalArgumentException("projection is null");
        }
        final StringBuilder sql = new StringBuilder(ALL_CONTENTS_WITHOUT_GROUP.replaceFirst(
                REPLACE_PROJECTION, TextUtils.join(",", projection)));
        sql.append(" UNION ").append(
                ALL_COVER_OF_GROUP_AND_GROUP_BY_BUCKET.replaceFirst(REPLACE_PROJECTION,
                        TextUtils.join(",", projection)));
        sql.append(" UNION ").append(
                ALL_NO_COVER_OF_GROUP_AND_GROUP_BY_BUCKET.replaceFirst(REPLACE_PROJECTION,
                        TextUtils.join(",", replaceProjection(projection,
                                "media_somc_type",
                                MEDIA_SOMC_TYPE_FOR_NO_COVER))));
        sql.append(" ORDER BY ").append(sortOrder);
        return sql.toString();
    }

    private static String[] replaceProjection(@NonNull final String[] projection,
            @NonNull final String target,
            @NonNull final String replacement) {
        final List<String> replacedProjection = new ArrayList<>();
        for (final String projectionString : projection) {
            if (projectionString.equals(target)) {
                replacedProjection.add(replacedProjection.size(), replacement);
            } else {
                replacedProjection.add(replacedProjection.size(), projectionString);
            }
        }
        return replacedProjection.toArray(new String[0]);
    }
}
