/*
 * Builds the MediaStore query settings for images and videos: content URI, projection, sort order,
 * observer URIs, a column map and per-column value converters, all fed into a
 * QueryProperties.Builder. The private Medias class holds the columns, map entries and converters
 * that both media types share. Videos and Images extend those with location, privacy and favorite
 * columns; videos also get the colour columns that the HDR converter reads. Each converter reads
 * its columns by name from a TinyCursor row, so every column it reads must be in the projection
 * used for the query.
 */
package com.sonyericsson.album.aggregator.properties;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sonyericsson.album.aggregator.IndicesMap;
import com.sonyericsson.album.aggregator.ValueTranslator;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.QueryProperties;
import com.sonyericsson.album.aggregator.TinyCursor;
import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.common.mediaprovider.SomcFileTypeHelper;
import com.sonyericsson.album.util.UriData;

import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Configuration for Properties that target media content store _URI_ images and video.
 */
public class MediaStoreConfig {

    /**
     * Aggregate expressions for grouped queries. Callers append them to the projection, and the
     * same string serves as the column name when it is mapped in an IndicesMap.
     */
    public static final String COUNT_ID = "COUNT(_id)";
    public static final String SUM_SIZE = "SUM(_size)";
    /**
     * When datetaken is NULL, falls back to date_modified times 1000. This gives one millisecond
     * value that matches what the DATE_TAKEN converter computes in Java.
     */
    public static final String DATE_TAKEN =
            " IFNULL (datetaken,date_modified*1000)";

    /**
     * Yields " IFNULL (datetaken,date_modified*1000) DESC ,_id DESC ", newest first. The _id term
     * breaks ties between rows with equal times, so their order is fixed.
     */
    public static final String DEFAULT_SORT_ORDER = new StringJoiner(",")
            .add(DATE_TAKEN + " DESC ")
            .add("_id DESC ").toString();

    /**
     * With no extras it returns the same projection array, not a copy. Otherwise base columns come
     * first, then the extras, e.g. 14 base plus 4 extras gives an array of 18. The projection
     * itself must not be null.
     */
    private static String[] appendProjection(String[] projection, String[] extraProjection) {
        if (extraProjection == null || extraProjection.length == 0) {
            return projection;
        }
        String[] appendProjection = new String[projection.length + extraProjection.length];
        System.arraycopy(projection, 0, appendProjection, 0, projection.length);
        System.arraycopy(extraProjection, 0, appendProjection, projection.length, extraProjection.length);
        return appendProjection;
    }

    /**
     * The default {@link QueryProperties} for MediaStore queries targeting videos.
     */
    public abstract static class Videos {

        /**
         * Wires the video projection, default sort, video column map and converters, and observer
         * URIs into a fresh builder. Orders by DATE_TAKEN, whose converter and sort expression
         * both use the millisecond fallback. Callers may override any field before build().
         */
        public static QueryProperties.Builder newQueryPropertiesBuilder(Context context) {
            return new QueryProperties.Builder()
                    .uri(getContentUri(context))
                    .projection(getProjection(context))
                    .sortOrder(DEFAULT_SORT_ORDER)
                    .indiceMap(new IndicesMap())
                    .valueTranslator(new ValueTranslator())
                    .orderingIndice(Indices.DATE_TAKEN)
                    .baseUri(getObserverUriData(context));
        }

        /**
         * The Android Content Provider Uri.
         *
         * @param context the context.
         * @return the Android Content Provider Uri.
         */
        public static Uri getContentUri(Context context) {
            // Always queries the combined external volume; the context argument is not used here.
            return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }

        /**
         * Builds the UriData and sets notifyForDescendents.
         * For further Uri info see {@link Context#getContentResolver()}
         *
         * @param context the context.
         * @return the UriData.
         */
        public static UriData[] getObserverUriData(Context context) {
            // Uses a set so that VOLUME_EXTERNAL is listed once even if the recent-volume list
            // already holds it. Array order follows the HashSet and is unspecified.
            Set<String> names = new HashSet<>(MediaStore.getRecentExternalVolumeNames(context));
            names.add(MediaStore.VOLUME_EXTERNAL);
            // Sized only after VOLUME_EXTERNAL has been added, so every name gets a slot and i
            // ends at exactly names.size().
            UriData[] result = new UriData[names.size()];
            int i = 0;
            for (String name : names) {
                result[i++] = new UriData(MediaStore.Video.Media.getContentUri(name), true);
            }
            return result;
        }

        /**
         * Projection for MediaStore queries targeting videos.
         * Additional projection can be passed to append to query.
         */
        public static String[] getProjection(Context context, String... appendProjectionColumns) {
            // 14 base columns plus 6 video columns gives 20, before any caller extras.
            // color_standard and color_transfer are here only because the IS_HDR converter reads
            // them.
            String[] image = MediaStoreConfig.appendProjection(Medias.getProjection(context),
                    new String[] {
                            "latitude",
                            "longitude",
                            "isprivate",
                            "is_favorite",
                            "color_standard",
                            "color_transfer"
                    });
            return MediaStoreConfig.appendProjection(image, appendProjectionColumns);
        }

        /**
         * Converter for the video indices.
         */
        public static class ValueTranslator extends Medias.ValueTranslator {

            public ValueTranslator() {
                super();
                // Builds the URI from the row's own volume_name and _id, so items on secondary
                // volumes resolve on their own volume rather than on the combined external one.
                // volume_name comes from the base projection.
                put(Indices.CONTENT_URL, new Value() {

                    @Override
                    protected String getString(@NonNull TinyCursor cursor) {
                        long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        return MediaStore.Video.Media.getContentUri(
                                cursor.getString(cursor.getColumnIndex(
                                        MediaStore.MediaColumns.VOLUME_NAME)), videoId).toString();
                    }

                });
                // A constant, the same for every row, with no column read.
                put(Indices.MEDIA_TYPE, 3);
                // Any non-zero is_favorite maps to the MID_FAVORITE score, and zero maps to
                // NON_FAVORITE; no other rating level can come from this column.
                put(Indices.USER_RATING, new Value() {

                    @Override
                    protected int getInt(@NonNull TinyCursor cursor) {
                        final int isFavorite = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.IS_FAVORITE));
                        if (isFavorite != 0) {
                            return Ratings.MID_FAVORITE.getScore();
                        }
                        return Ratings.NON_FAVORITE.getScore();
                    }
                });
                put(Indices.IS_HDR, new Value() {

                    @Override
                    protected int getInt(@NonNull TinyCursor cursor) {
                        // The transfer column is read only when the standard matches. For example,
                        // standard 6 with transfer 7 returns 1, standard 6 with transfer 3 returns
                        // 0, and any other standard returns 0 without reading the transfer column.
                        long colorStandard = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.COLOR_STANDARD));
                        int hdrType = 0;
                        // BT.2020 color standard with ST 2084 (6) or HLG (7) transfer counts as HDR
                        if (colorStandard == 6L) {
                            long transferFunc = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.COLOR_TRANSFER));
                            if (transferFunc == 6L
                                    || transferFunc == 7L) {
                                hdrType = 1;
                            }
                        }
                        return hdrType;
                    }
                });
            }
        }

        /**
         * IndicesMap for database query.
         */
        public static class IndicesMap extends Medias.IndicesMap {
            public IndicesMap() {
                super();
                // Adds the video-only columns on top of the shared map; the keys set by super()
                // stay in place.
                put(Indices.LATITUDE, "latitude");
                put(Indices.LONGITUDE, "longitude");
                put(Indices.IS_PRIVATE, "isprivate");
            }
        }
    }

    /**
     * The default {@link QueryProperties} for MediaStore queries targeting images.
     */
    public abstract static class Images {

        /**
         * Same wiring as the video builder, but with image URIs, the image projection and the
         * image converters.
         */
        public static QueryProperties.Builder newQueryPropertiesBuilder(Context context) {
            return new QueryProperties.Builder()
                    .uri(getContentUri(context))
                    .projection(getProjection(context))
                    .sortOrder(DEFAULT_SORT_ORDER)
                    .indiceMap(new IndicesMap())
                    .valueTranslator(new ValueTranslator())
                    .orderingIndice(Indices.DATE_TAKEN)
                    .baseUri(getObserverUriData(context));
        }

        /**
         * The Android Content Provider Uri.
         *
         * @param context the context.
         * @return the Android Content Provider Uri.
         */
        public static Uri getContentUri(Context context) {
            return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }

        /**
         * Builds the UriData and sets notifyForDescendents.
         * For further Uri info see {@link Context#getContentResolver()}
         *
         * @param context the context.
         * @return the UriData.
         */
        public static UriData[] getObserverUriData(Context context) {
            // Deduplicates volume names exactly as the video variant does, with one notifying
            // UriData per distinct volume.
            Set<String> names = new HashSet<>(MediaStore.getRecentExternalVolumeNames(context));
            names.add(MediaStore.VOLUME_EXTERNAL);
            UriData[] result = new UriData[names.size()];
            int i = 0;
            for (String name : names) {
                result[i++] = new UriData(MediaStore.Images.Media.getContentUri(name), true);
            }
            return result;
        }

        /**
         * projection for image MediaStore queries targeting images.
         * Additional projection can be passed to append to query.
         */
        public static String[] getProjection(Context context, String... appendProjectionColumns) {
            // 14 base columns plus 4 gives 18. There are no colour columns, and the image
            // converters define no IS_HDR value.
            String[] image = MediaStoreConfig.appendProjection(Medias.getProjection(context),
                    new String[] {
                            "latitude",
                            "longitude",
                            "isprivate",
                            "is_favorite"
                    });
            return MediaStoreConfig.appendProjection(image, appendProjectionColumns);
        }

        /**
         * Converter for the image indices.
         */
        public static class ValueTranslator extends Medias.ValueTranslator {

            public ValueTranslator() {
                super();
                // Resolves the URI on the row's own volume, as the video converter does, but with
                // the Images content URI.
                put(Indices.CONTENT_URL, new Value() {

                    @Override
                    protected String getString(@NonNull TinyCursor cursor) {
                        long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        return MediaStore.Images.Media.getContentUri(
                                cursor.getString(cursor.getColumnIndex(
                                MediaStore.MediaColumns.VOLUME_NAME)), imageId).toString();
                    }
                });
                // A constant value for every image row, distinct from the value 3 used for videos.
                put(Indices.MEDIA_TYPE, 1);
                put(Indices.USER_RATING, new Value() {

                    @Override
                    protected int getInt(@NonNull TinyCursor cursor) {
                       // Binary mapping, as for videos: a non-zero favorite flag gives
                       // MID_FAVORITE, anything else NON_FAVORITE.
                       int isFavorite = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.IS_FAVORITE));
                       if (isFavorite != 0) {
                           return Ratings.MID_FAVORITE.getScore();
                       }
                        return Ratings.NON_FAVORITE.getScore();
                    }
                });
            }
        }

        /**
         * IndicesMap for database query.
         */
        public static class IndicesMap extends Medias.IndicesMap {
            public IndicesMap() {
                super();
                put(Indices.LATITUDE, "latitude");
                put(Indices.LONGITUDE, "longitude");
                put(Indices.IS_PRIVATE, "isprivate");
            }
        }
    }

    /** Static classes common for videos and images are kept here */
    private static abstract class Medias {

        /**
         * The private constructor is reachable only from code nested in MediaStoreConfig, so this
         * shared map is used only through the Videos and Images subclasses. Every column it names
         * is in the base projection.
         */
        private static class IndicesMap extends com.sonyericsson.album.aggregator.IndicesMap {
            private IndicesMap() {
                put(Indices.ID, MediaStore.MediaColumns._ID);
                put(Indices.DATE_MODIFIED, "date_modified");
                put(Indices.DATE_TAKEN, "datetaken");
                put(Indices.IS_DRM, MediaStore.MediaColumns.IS_DRM);
                put(Indices.MIME_TYPE, MediaStore.MediaColumns.MIME_TYPE);
                put(Indices.ORIENTATION, MediaStore.MediaColumns.ORIENTATION);
                put(Indices.DATA, MediaStore.MediaColumns.DATA);
                put(Indices.WIDTH, MediaStore.MediaColumns.WIDTH);
                put(Indices.HEIGHT, MediaStore.MediaColumns.HEIGHT);
                put(Indices.BUCKET_ID, MediaStore.MediaColumns.BUCKET_ID);
                put(Indices.BUCKET_NAME, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                // Identity column is DATE_MODIFIED.
                put(Indices.IDENTITY, "date_modified");
                // SIZE maps to _size, the same column that SUM_SIZE aggregates in grouped queries.
                put(Indices.SIZE, MediaStore.MediaColumns.SIZE);
                put(Indices.DURATION, "duration");
            }
        }

        /**
         * Converters common for the image and video indices.
         */
        private static class ValueTranslator extends com.sonyericsson.album.aggregator.ValueTranslator {

            private ValueTranslator() {
                // Matches the SQL DATE_TAKEN sort expression: datetaken is used as is, and
                // date_modified is scaled from seconds to milliseconds. For example, a NULL
                // datetaken with date_modified 1234 yields 1234000. Both columns must be
                // projected, because getColumnIndex is not checked for -1.
                put(Indices.DATE_TAKEN, new Value() {

                    @Override
                    protected long getLong(@NonNull TinyCursor cursor) {
                        int dateTakenIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
                        int dateModifiedIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                        if (!cursor.isNull(dateTakenIndex)) {
                            return cursor.getLong(dateTakenIndex);
                        }
                        return cursor.getLong(dateModifiedIndex) * 1000;
                    }
                });
                // The file type is derived from the file path together with the MIME type through
                // SomcFileTypeHelper, not from a column.
                put(Indices.FILE_TYPE, new Value() {
                    @Override
                    protected int getInt(@NonNull TinyCursor cursor) {
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                        return SomcFileTypeHelper.getSomcFileType(data, mimeType);
                    }
                });
            }
        }

        /**
         * The shared 14-column projection. volume_name is needed by the CONTENT_URL converters,
         * and datetaken and date_modified by the DATE_TAKEN converter and the sort order.
         */
        public static String[] getProjection(Context context, String... appendProjectionColumns) {
            String[] image = new String[] {
                    "_id",
                    "_data",
                    "volume_name",
                    "mime_type",
                    "date_modified",
                    "orientation",
                    "is_drm",
                    "duration",
                    "width",
                    "height",
                    "bucket_id",
                    "bucket_display_name",
                    "_size",
                    "datetaken"
            };
            return MediaStoreConfig.appendProjection(image, appendProjectionColumns);
        }

    }
}
