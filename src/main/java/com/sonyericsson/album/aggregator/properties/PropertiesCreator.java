package com.sonyericsson.album.aggregator.properties;

import android.content.ContentResolver;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.QueryExecutor;
import com.sonyericsson.album.aggregator.QueryProperties;
import com.sonyericsson.album.common.mediaprovider.SomcFileTypeHelper;
import com.sonyericsson.album.common.util.SqlOps;
import com.sonyericsson.album.util.MediaStoreUtil;
import com.sonyericsson.album.util.Resolution4kUtil;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;

/**
 * Class for creating properties.
 */
public final class PropertiesCreator {

    static final String XPERIA = "XPERIA";

    // Selection that excludes SOL videos (mnv mime type).
    static final String VIDEO_SELECTION_EXCLUDE_SOLS = "mime_type<>" + SqlOps.quote("video/vnd.sony.mnv");

    /**
     * The class holds only static factories and is never instantiated.
     */
    private PropertiesCreator() {
    }

    /**
     * Gets the properties for the current bucket for image and for video.
     *
     * @param context  the application context
     * @param bucketId the current bucketID
     * @param limit    the maximum number of items
     * @return the properties for the album view
     */
    public static Properties[] getBucketPublicProperties(Context context, String bucketId, int limit) {
        // A single argument is bound to the one "?" in both the image and the video selection.
        String[] args = {
                bucketId,
        };

        // The limit is set on each query separately. Unlike the local bucket view, burst frames
        // and predictive-capture shots are not excluded here, and no group entries are added.
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and("bucket_id=?",
                                SqlOps.isFalse("isprivate")))
                        .selectionArgs(args).limit(limit).build(),
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and("bucket_id=?",
                                SqlOps.isFalse("isprivate"),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .selectionArgs(args).limit(limit).build()
        };
    }

    /**
     * Gets the properties all public images and videos.
     *
     * @param context the application context
     * @return the properties for public images and videos
     */
    public static Properties[] getAllPublicProperties(Context context) {
        // Burst frames and predictive-capture shots are left out of the plain image query, and
        // separate burst and PDC group entries are appended at the end. Keep the exclusions and
        // the group entries in step when changing either.
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                SqlOps.isFalse("isprivate"),
                                SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()),
                                PdcQueryHelper.getExcludePredictiveCaptureSelection(),
                                CinemaQueryHelper.getExcludeCinemaFolderSelection(context)))
                        .build(),
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                SqlOps.isFalse("isprivate"),
                                CinemaQueryHelper.getExcludeCinemaFolderSelection(context),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build(),
                BurstPropertiesFactory.newPublicGroupProperties(context),
                PdcPropertiesFactory.newPublicGroupProperties(context)
        };
    }

    /**
     * Gets the properties for content without DRM protection.
     *
     * @param context the application context
     * @param includeVideos whether videos are included
     * @param limit maximum number of items in the result
     * @param additionalSelection optional additional SQL selection appended to selection using
     *                            the given strategy.
     * @param appendSelectionStrategy optional strategy to append the additional selection.
     *                                The default strategy is used if not specified.
     * @return the properties for content without DRM.
     */
    public static Properties[] getNoDrmProperties(Context context, boolean includeVideos,
            int limit, String additionalSelection, AppendSelectionStrategy appendSelectionStrategy) {
        // These base selections are built first, so any additional selection is combined with the
        // full set of exclusions.
        String imagesSelection = SqlOps.and(
                        SqlOps.isFalse("is_drm"),
                        SqlOps.isFalse("isprivate"),
                        SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()),
                        PdcQueryHelper.getExcludePredictiveCaptureSelection(),
                        CinemaQueryHelper.getExcludeCinemaFolderSelection(context));
        String videosSelection = SqlOps.and(
                        SqlOps.isFalse("is_drm"),
                        SqlOps.isFalse("isprivate"),
                        CinemaQueryHelper.getExcludeCinemaFolderSelection(context),
                        VIDEO_SELECTION_EXCLUDE_SOLS);
        // A null or empty additionalSelection leaves both selections as built above. The strategy
        // argument is then not used here.
        if (!TextUtils.isEmpty(additionalSelection)) {
            if (appendSelectionStrategy != null) {
                imagesSelection = appendSelectionStrategy.append(imagesSelection, additionalSelection);
                videosSelection = appendSelectionStrategy.append(videosSelection, additionalSelection);
            } else {
                // With no strategy given, a new default AppendSelectionStrategy is created for
                // each of the two selections.
                imagesSelection = new AppendSelectionStrategy().append(imagesSelection, additionalSelection);
                videosSelection = new AppendSelectionStrategy().append(videosSelection, additionalSelection);
            }
        }

        // The order is always images, videos, bursts, PDC. When includeVideos is false, the second
        // slot holds null rather than being removed, so the array length stays four and callers
        // must handle a null entry. The group entries get the raw additionalSelection and
        // strategy, even when these are null or empty, and get no limit.
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(imagesSelection)
                        .limit(limit).build(),
                includeVideos
                        ? MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                                .selection(videosSelection)
                                .limit(limit).build()
                        : null,
                BurstPropertiesFactory.newPublicGroupProperties(context, additionalSelection, appendSelectionStrategy),
                PdcPropertiesFactory.newPublicGroupProperties(context, additionalSelection, appendSelectionStrategy)
        };
    }

    /**
     * Gets the properties for an id.
     * The id could belong to a public file or hidden.
     *
     * @param context the application context
     * @param id      the id of the item
     * @return the properties for one id
     */
    public static Properties[] getAllPublicProperties(Context context, long id) {
        // A single argument is bound to the one "?" in both the image and the video selection.
        String[] idFilter = {String.valueOf(id), };
        // The OR lets the item with this id through even when it is private or in the cinema
        // folder. For example, with id 42, private image 42 is returned, but another private image
        // is not. The burst, predictive-capture and SOL exclusions sit outside the OR, so they
        // still apply to the item itself.
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(SqlOps.or(
                                        "_id=?",
                                        SqlOps.and(
                                                SqlOps.isFalse("isprivate"),
                                                CinemaQueryHelper.getExcludeCinemaFolderSelection(context))),
                                SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()),
                                PdcQueryHelper.getExcludePredictiveCaptureSelection()))
                        .selectionArgs(idFilter).build(),
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(SqlOps.or(
                                        "_id=?",
                                        SqlOps.and(
                                                SqlOps.isFalse("isprivate"),
                                                CinemaQueryHelper.getExcludeCinemaFolderSelection(context))),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .selectionArgs(idFilter).build(),
                BurstPropertiesFactory.newPublicNotIdGroupProperties(context, id),
                BurstPropertiesFactory.newIdGroupProperties(context, id),
                PdcPropertiesFactory.newPublicOrIdGroupProperties(context, id)
        };
    }

    /**
     * Gets the properties for camera roll.
     *
     * @param context the application context
     * @return the properties for camera roll
     */
    public static Properties[] getCameraRollProperties(Context context) {
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                SqlOps.or(
                                        SomcFileTypeHelper.XXXANDRO.getFilterSql(),
                                        SomcFileTypeHelper.BURST_SAVED.getFilterSql(),
                                        SomcFileTypeHelper.PDC_SAVED.getFilterSql(),
                                        SomcFileTypeHelper.PORTRAIT_SELFIE.getFilterSql(),
                                        SomcFileTypeHelper.MONO.getFilterSql(),
                                        SomcFileTypeHelper.BOKEH.getFilterSql()),
                                "relative_path GLOB "
                                        + SqlOps.quote(Environment.DIRECTORY_DCIM + "/*"),
                                SqlOps.isFalse("isprivate"),
                                SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()),
                                PdcQueryHelper.getExcludePredictiveCaptureSelection()
                        ))
                        .build(),
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(SomcFileTypeHelper.XXXANDRO.getFilterSql(),
                                "relative_path GLOB "
                                        + SqlOps.quote(Environment.DIRECTORY_DCIM + "/*"),
                                SqlOps.isFalse("isprivate"),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build(),
                BurstPropertiesFactory.newPublicGroupProperties(context),
                PdcPropertiesFactory.newPublicGroupProperties(context)
        };
    }

    /**
     * Gets the properties for screenshots: the public images in the screenshots folder.
     *
     * @param context the application context
     * @return the properties for screenshots
     */
    public static Properties[] getScreenshotShortcutProperties(Context context) {
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                "relative_path GLOB " + SqlOps.quote(
                                        Environment.DIRECTORY_PICTURES + "/Screenshots/*"),
                                SqlOps.isFalse("isprivate")))
                        .build()
        };
    }

    /**
     * Gets properties for slow motion videos.
     *
     * @param context the application context
     * @return the properties for slow motion
     */
    public static Properties[] getSlowMotionProperties(Context context) {
        // Matching any one of the four slow motion types is enough.
        return new Properties[] {
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                SqlOps.or(
                                        SomcFileTypeHelper.VIDEO_SUPER_SLOW_ONESHOT.getFilterSql(),
                                        SomcFileTypeHelper.VIDEO_SUPER_SLOW_MOTION.getFilterSql(),
                                        SomcFileTypeHelper.VIDEO_SLOW_MOTION.getFilterSql(),
                                        SomcFileTypeHelper.VIDEO_HIGH_FRAME_RATE_120F.getFilterSql()),
                                CinemaQueryHelper.getExcludeCinemaFolderSelection(context),
                                SqlOps.isFalse("isprivate"),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build()
        };
    }

    /**
     * Gets properties for images with a 3D model.
     *
     * @param context the application context
     * @return the properties for images that have a 3D model
     */
    public static Properties[] get3dStickerProperties(Context context) {
        // Only the file type and isprivate are tested. No burst, predictive-capture or cinema
        // exclusions are added here.
        return new Properties[]{
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(SomcFileTypeHelper._3D_STICKER.getFilterSql(),
                                SqlOps.isFalse("isprivate")))
                        .build()
        };
    }

    /**
     * Gets properties for images with an Info-Eye.
     *
     * @param context the application context
     * @return the info eye properties
     */
    public static Properties[] getInfoEyeProperties(Context context) {
        return new Properties[]{
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(SomcFileTypeHelper.INFO_EYE.getFilterSql(),
                                SqlOps.isFalse("isprivate")))
                        .build()
        };
    }

    /**
     * Gets properties for videos with a social cast.
     *
     * @param context the application context
     * @return the social cast properties
     */
    public static Properties[] getSocialCastProperties(Context context) {
        return new Properties[] {
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                SomcFileTypeHelper.SOCIAL_CAST.getFilterSql(),
                                SqlOps.isFalse("isprivate"),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build()
        };
    }

    /**
     * Gets properties for Augmented Effect images and videos.
     *
     * @param context the application context
     * @return the ar effect properties
     */
    public static Properties[] getArEffectProperties(Context context) {
        // The same file type filter is used for images and videos. Only the video query gets the
        // SOL exclusion, since that mime type is a video type.
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(SomcFileTypeHelper.AR_EFFECT.getFilterSql(),
                                SqlOps.isFalse("isprivate")))
                        .build(),
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                SomcFileTypeHelper.AR_EFFECT.getFilterSql(),
                                SqlOps.isFalse("isprivate"),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build()
        };
    }

    /**
     * Gets properties for cinemagraph images.
     *
     * @param context the application context
     * @return the cinemagraph properties
     */
    public static Properties[] getCinemagraphProperties(Context context) {
        return new Properties[]{
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(SomcFileTypeHelper.CINEMAGRAPH.getFilterSql(),
                                SqlOps.isFalse("isprivate")))
                        .build()
        };
    }

    /**
     * Gets properties for background defocus images.
     *
     * @param context the application context
     * @return the background defocus properties
     */
    public static Properties[] getBackgroundDefocusProperties(Context context) {
        return new Properties[]{
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(SomcFileTypeHelper.BACKGROUND_DEFOCUS.getFilterSql(),
                                SqlOps.isFalse("isprivate")))
                        .build()
        };
    }

    /**
     * Gets properties for Wikitude images.
     *
     * @param context the application context
     * @return the wikitude properties
     */
    public static Properties[] getWikitudeProperties(Context context) {
        return new Properties[]{
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(SomcFileTypeHelper.WIKITUDE.getFilterSql(),
                                SqlOps.isFalse("isprivate")))
                        .build()
        };
    }

    /**
     * Gets properties for timeshift videos.
     *
     * @param context the application context
     * @return the timeshift video properties
     */
    public static Properties[] getTimeshiftVideoProperties(Context context) {
        // Matching either timeshift type is enough.
        return new Properties[] {
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(SqlOps.or(
                                SomcFileTypeHelper.TIMESHIFT_VIDEO_HIGH_FRAME_RATE.getFilterSql(),
                                SomcFileTypeHelper.TIMESHIFT_VIDEO_SLOW_MOTION.getFilterSql()),
                                SqlOps.isFalse("isprivate"),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build()
        };
    }

    /**
     * Gets the properties for highlight movies.
     *
     * @param context the application context
     * @return the properties for highlight movies
     */
    public static Properties[] getHighLightMovieProperties(Context context) {
        return new Properties[] {
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                .selection(SqlOps.and(
                        SomcFileTypeHelper.HIGHLIGHT_MOVIE.getFilterSql(),
                        SqlOps.isFalse("isprivate"),
                        VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build()
        };
    }

    /**
     * Gets the properties for 4k videos.
     *
     * @param context the application context
     * @return the properties for 4k videos
     */
    public static Properties[] get4kVideoProperties(Context context) {
        // Only the width column is tested, and height is not checked. BETWEEN includes both
        // tolerance bounds. Only videos under DCIM are matched.
        return new Properties[] {
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                "width BETWEEN " + Resolution4kUtil.getToleranceLow()
                                        + " AND " + Resolution4kUtil.getToleranceHigh(),
                                "relative_path GLOB "
                                        + SqlOps.quote(Environment.DIRECTORY_DCIM + "/*"),
                                CinemaQueryHelper.getExcludeCinemaFolderSelection(context),
                                SqlOps.isFalse("isprivate"),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build()
        };
    }

    /**
     * Gets the properties for HDR videos.
     *
     * @param context the application context
     * @return the properties for HDR videos
     */
    public static Properties[] getHdrVideoProperties(Context context) {
        // Both the color standard and the color transfer conditions must hold. A video meeting
        // only one of them is not listed.
        return new Properties[] {
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                "color_standard=6",
                                "color_transfer IN (6,7)",
                                "relative_path GLOB "
                                        + SqlOps.quote(Environment.DIRECTORY_DCIM + "/*"),
                                CinemaQueryHelper.getExcludeCinemaFolderSelection(context),
                                SqlOps.isFalse("isprivate"),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build()
        };
    }

    /**
     * Gets the properties for hidden media.
     *
     * @param context the application context
     * @return the hidden properties
     */
    public static Properties[] getHiddenProperties(Context context) {
        // This mirrors the public queries with isprivate inverted. Keep the exclusion lists in
        // step with getAllPublicProperties.
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                SqlOps.isTrue("isprivate"),
                                SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()),
                                PdcQueryHelper.getExcludePredictiveCaptureSelection(),
                                CinemaQueryHelper.getExcludeCinemaFolderSelection(context)))
                        .build(),
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                SqlOps.isTrue("isprivate"),
                                CinemaQueryHelper.getExcludeCinemaFolderSelection(context),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build(),
                BurstPropertiesFactory.newPrivateGroupProperties(context),
                PdcPropertiesFactory.newPrivateGroupProperties(context)
        };
    }

    /**
     * Gets the properties for favorites images and videos.
     *
     * @param context the application context
     * @param includeDrm whether DRM protected items are included
     * @param limit the maximum number of items
     * @return the properties for favorites images and videos
     */
    public static Properties[] getFavoritesProperties(Context context, boolean includeDrm, int limit) {
        // When includeDrm is true, null is passed where the DRM condition would be. The group
        // entries receive neither includeDrm nor limit.
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(
                                SqlOps.and(SqlOps.isTrue("is_favorite"),
                                        SqlOps.isFalse("isprivate"),
                                        includeDrm ? null : SqlOps.isFalse("is_drm"),
                                        SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()),
                                        PdcQueryHelper.getExcludePredictiveCaptureSelection(),
                                        CinemaQueryHelper.getExcludeCinemaFolderSelection(context)))
                        .limit(limit)
                        .build(),
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(
                                SqlOps.and(SqlOps.isTrue("is_favorite"),
                                        SqlOps.isFalse("isprivate"),
                                        includeDrm ? null : SqlOps.isFalse("is_drm"),
                                        CinemaQueryHelper.getExcludeCinemaFolderSelection(context),
                                        VIDEO_SELECTION_EXCLUDE_SOLS))
                        .limit(limit)
                        .build(),
                BurstPropertiesFactory.newPublicAndFavoriteGroupProperties(context),
                PdcPropertiesFactory.newPublicFavoriteGroupProperties(context)
        };
    }

    /**
     * Gets the properties for images.
     *
     * @param context the application context
     * @return the properties for images
     */
    public static Properties[] getImagesProperties(Context context) {
        // Unlike the other image queries, this one does not exclude burst frames or
        // predictive-capture shots.
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(
                                SqlOps.isFalse("isprivate"),
                                CinemaQueryHelper.getExcludeCinemaFolderSelection(context)))
                        .build()
        };
    }

    /**
     * Gets the properties for videos.
     *
     * @param context the application context
     * @param includeDrm whether DRM protected items are included
     * @param limit the maximum number of items
     * @return the properties for videos
     */
    public static Properties[] getVideosProperties(Context context, boolean includeDrm, int limit) {
        // When includeDrm is true, null is passed where the DRM condition would be.
        return new Properties[] {
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(
                                SqlOps.and(includeDrm ? null : SqlOps.isFalse("is_drm"),
                                        CinemaQueryHelper.getExcludeCinemaFolderSelection(context),
                                        SqlOps.isFalse("isprivate"),
                                        VIDEO_SELECTION_EXCLUDE_SOLS))
                        .limit(limit)
                        .build()
        };
    }

    /**
     * Gets the properties for the passed Uris.
     *
     * @param context the application context
     * @param uris    a list of uris
     * @return the properties for uris
     */
    public static Properties[] getSelectedUrisProperties(Context context, List<Uri> uris) {
        // Only MediaStore uris are kept. Any other uri in the list is dropped without notice.
        List<Uri> mediaStoreUris = new ArrayList<>();
        for (Uri uri : uris) {
            if (MediaStoreUtil.isMediaStoreUri(uri)) {
                mediaStoreUris.add(uri);
            }
        }
        // Returns an empty array, not null, when no MediaStore uri remains. No selection is built
        // from an empty list.
        if (mediaStoreUris.isEmpty()) {
            return new Properties[0];
        }
        String uriSelection = Utils.getSelectionFromUriList(mediaStoreUris);
        // ANDs the uri selection into each group selection, so groups are limited to the selected
        // uris.
        AppendSelectionStrategy appendSelectionStrategy = new AppendSelectionStrategy() {
            @Override
            public String append(String originalSelection, String additionalSelection) {
                return SqlOps.and(originalSelection, additionalSelection);
            }
        };
        // Neither query filters on isprivate, so explicitly selected private items are still
        // returned.
        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(uriSelection,
                                SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()),
                                PdcQueryHelper.getExcludePredictiveCaptureSelection()))
                        .build(),
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(uriSelection, VIDEO_SELECTION_EXCLUDE_SOLS))
                        .build(),
                BurstPropertiesFactory.newGroupProperties(context, uriSelection, appendSelectionStrategy),
                PdcPropertiesFactory.newGroupProperties(context, uriSelection, appendSelectionStrategy)
        };
    }

    public static Properties[] getPlacesProperties(Context context) {
        return new Properties[] {
                PropertiesFactory.newProperties(context, ContentTypes.PLACES)
        };
    }

    public static Properties[] getFaceProperties(Context context, QueryExecutor queryExecutor) {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the properties for media in the album backup folder.
     *
     * @param context the application context
     * @param limit   the maximum number of items
     * @return the properties for the backup folder
     */
    public static Properties[] getAlbumBackupProperties(Context context, int limit) {
        // GLOB "*" also matches "/", so files in any subfolder below the backup path match as
        // well. GLOB is case-sensitive.
        String selection = "_data GLOB "
                + SqlOps.quote(StoragePaths.getInstance(context).getAmazonBackupPath() + "/*");
        // ANDs the backup path condition into each group selection.
        AppendSelectionStrategy appendSelectionStrategy = new AppendSelectionStrategy() {
            @Override
            public String append(String originalSelection, String additionalSelection) {
                return SqlOps.and(originalSelection, additionalSelection);
            }
        };
        // The limit is set on the image and video queries only. The burst and PDC group entries
        // are built without one.
        return new Properties[]{
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(selection,
                                SqlOps.isFalse("isprivate"),
                                SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()),
                                PdcQueryHelper.getExcludePredictiveCaptureSelection()))
                        .limit(limit)
                        .build(),
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and(selection,
                                SqlOps.isFalse("isprivate"),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .limit(limit)
                        .build(),
                BurstPropertiesFactory.newPublicGroupProperties(context, selection, appendSelectionStrategy),
                PdcPropertiesFactory.newPublicGroupProperties(context, selection, appendSelectionStrategy)
        };
    }

    /**
     * Gets the properties for the current local bucket for image and for videos.
     *
     * @param context    the application context
     * @param bucketId   the current bucketID
     * @param folderPath the current bucket file path
     * @return the properties for the album view
     */
    public static Properties[] getLocalBucketProperties(Context context, String bucketId, String folderPath) {
        String[] args = {
                bucketId,
        };

        return new Properties[] {
                MediaStoreConfig.Images.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and("bucket_id=?",
                                SqlOps.isFalse("isprivate"),
                                SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()),
                                PdcQueryHelper.getExcludePredictiveCaptureSelection()))
                        .selectionArgs(args).build(),
                MediaStoreConfig.Videos.newQueryPropertiesBuilder(context)
                        .selection(SqlOps.and("bucket_id=?",
                                SqlOps.isFalse("isprivate"),
                                VIDEO_SELECTION_EXCLUDE_SOLS))
                        .selectionArgs(args).build(),
                // Bursts directly in this bucket, not in its subfolders
                BurstPropertiesFactory.newPublicGroupProperties(context,
                        SqlOps.and("_data GLOB " + DatabaseUtils.sqlEscapeString(new File(folderPath) + "/?*"),
                                "_data NOT GLOB " + DatabaseUtils.sqlEscapeString(new File(folderPath) + "/*/*")),
                        new AppendSelectionStrategy() {
                            // ANDs the folder condition into the burst group selection.
                            @Override
                            public String append(String originalSelection, String additionalSelection) {
                                return SqlOps.and(originalSelection, additionalSelection);
                            }
                        }),
                // PDC groups in this bucket
                PdcPropertiesFactory.newPublicGroupProperties(context, folderPath)
        };
    }

    /**
     * Gets the properties for a single item given by uri and mime type.
     *
     * @param uri      the item uri
     * @param mimeType the mime type of the file
     * @return the properties that lets the QueryExecutors run, or null for directories or an empty path
     */
    public static Properties[] getDummyProperties(Uri uri, String mimeType) {
        // Stays null for directory mime types and for an empty path. mimeType must be non-null,
        // because startsWith is called on it directly.
        Properties[] properties = null;
        if (!mimeType.startsWith("vnd.android.cursor.dir")) {
            String pathString;
            // Only file: uris are reduced to their path. Every other scheme, or no scheme at all,
            // keeps the full uri string. Objects.equals tolerates a null scheme.
            if (Objects.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
                pathString = uri.getPath();
            } else {
                pathString = uri.toString();
            }
            if (!TextUtils.isEmpty(pathString)) {
                EnumMap<PropertyKeys, String> properyMap = new EnumMap<>(PropertyKeys.class);
                properyMap.put(PropertyKeys.MIME_TYPE, mimeType);
                QueryProperties.Builder queryPropertiesBuilder = new QueryProperties.Builder();
                // The http check runs on the string, so an http uri is stored as HIGH_RES_URI and
                // every other value is stored as FILE_PATH.
                if (Utils.isHttpScheme(pathString)) {
                    properyMap.put(PropertyKeys.HIGH_RES_URI, pathString);
                    queryPropertiesBuilder.queryExecutor(new HttpDataQueryExecutor(properyMap));
                } else {
                    properyMap.put(PropertyKeys.FILE_PATH, pathString);
                    queryPropertiesBuilder.queryExecutor(new UnknownDataQueryExecutor(properyMap));
                }
                queryPropertiesBuilder.indiceMap(new DummyAggregatorIndicesMap());
                properties = new Properties[] {queryPropertiesBuilder.build()};
            }
        }
        return properties;
    }

    /**
     * Gets the properties of the PlayMemories Online items that are not on the device, for
     * downloading them all. The query is the one of all PlayMemories content, read through the
     * PlayMemories column map.
     *
     * @return the properties of the items to download
     */
    public static Properties[] getPlayMemoriesDownloadProperties() {
        QueryData pmoQuery = new com.sonyericsson.album.online.playmemories.PlayMemoriesQueryPropertiesBuilder()
                .contentType(ContentTypes.ALL_CONTENT)
                .contentFlags(java.util.EnumSet.of(
                        com.sonyericsson.album.aggregator.ContentFlags.EXIST_ONLINE_ONLY))
                .build().getQueryData();
        final IndicesMap pmoColumns = new com.sonyericsson.album.adapter.PlayMemoriesIndicesMap();
        com.sonyericsson.album.aggregator.IndicesMap mapping =
                new com.sonyericsson.album.aggregator.IndicesMap() {
                    {
                        for (java.util.Map.Entry<Indices, String> column : pmoColumns.getMapping()) {
                            put(com.sonyericsson.album.aggregator.Indices.valueOf(
                                    column.getKey().name()), column.getValue());
                        }
                    }
                };
        return new Properties[] {new QueryProperties.Builder()
                .uri(pmoQuery.getUri())
                .projection(pmoQuery.getProjection())
                .selection(pmoQuery.getSelection())
                .selectionArgs(pmoQuery.getSelectionArgs())
                .sortOrder(pmoQuery.getSortOrder())
                .indiceMap(mapping)
                .orderingIndice(com.sonyericsson.album.aggregator.Indices.DATE_TAKEN)
                .build()};
    }

    public static Properties[] getSocialCloudProperties(Context context, Uri uri) {
        throw new UnsupportedOperationException();
    }

    public static Properties[] getTimeshiftBurstProperties(Context context, String selection) {
        throw new UnsupportedOperationException();
    }
}
