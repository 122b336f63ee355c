/*
 * Turns rows read through an Aggregator into AlbumItem objects and simpler per-row values, and
 * derives identities, cache mime types, media types and aspect ratios from the same rows.
 * createItem inspects the current row's ID, authority, content URL, data path and high-res URI
 * columns to pick one of six builders; each builder creates a base item and then adds or removes
 * AlbumItemActions. Local rows also pass through setItemParams, and DRM, burst and private
 * restrictions are applied after it. createItems opens an Aggregator for a set of Properties,
 * moves it to each position in turn and hands it to a Factory; the list getters are thin wrappers
 * around it.
 */
package com.sonyericsson.album.aggregator.properties;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;

import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.aggregator.Aggregator;
import com.sonyericsson.album.aggregator.AggregatorException;
import com.sonyericsson.album.aggregator.AggregatorFactory;
import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.burst.video.AnimatedPhotoEncodeUtils;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.media.AlbumMediaStore;
import com.sonyericsson.album.mediaencoder.VideoEncoder;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;
import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.sonyericsson.album.online.OnlineMetadata;
import com.sonyericsson.album.online.common.MediaStoreItem;
import com.sonyericsson.album.online.socialcloud.provider.Photos;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProvider;
import com.sonyericsson.album.rating.RatingHelper;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Various utility methods for the aggregator.
 */
public final class AggregatorUtil {
    /**
     * Sentinel for "no value": the default ID when the ID column is absent, which steers
     * createItem away from the local branch, and the default orientation in the non-local
     * builders.
     */
    private static final int NO_IX = -1;

    /**
     * Empty flag set used by the two-argument createItem, so no ContentFlags apply: menu support
     * is added and image-sequence covers keep their cover media types.
     */
    private static Set<ContentFlags> sFlags = EnumSet.noneOf(ContentFlags.class);

    /**
     * Holds only static members, so it is never instantiated.
     */
    private AggregatorUtil() {
    }

    /**
     * Create a new instance of AlbumItem object.
     *
     * @param context The context to use
     * @param aggregator The object as source for content parsing. The caller must make sure to
     *            move the aggregator to the correct position.
     * @return new instance of the AlbumItem object
     */
    public static AlbumItem createItem(Context context, Aggregator aggregator) {
        // With the empty flag set, HIDE_MENU_OPTIONS is absent, so items built here always get
        // MENU_SUPPORT.
        return createItem(context, aggregator, sFlags);
    }

    /**
     * Create a new instance of AlbumItem object.
     *
     * @param context The context to use
     * @param aggregator The object as source for content parsing. The caller must make sure to
     *                   move the aggregator to the correct position.
     * @param flags The flags that might be used to affect the content.
     * @return new instance of the AlbumItem object
     */
    public static AlbumItem createItem(Context context, Aggregator aggregator, Set<ContentFlags> flags) {
        // An absent ID yields NO_IX; that is what separates MediaStore-backed local rows from
        // intent, file and online rows in the branch below.
        long id = aggregator.getLong(Indices.ID, NO_IX);
        // Only checks that the high-res URI column exists, not what it holds.
        boolean onlineUriExists = aggregator.exists(Indices.HIGH_RES_URI);
        String dataPath = aggregator.getString(Indices.DATA);
        // Defaulting to an empty string makes the authority comparison below false when the column
        // is missing instead of comparing against null.
        String authority = aggregator.getString(Indices.AUTHORITY, "");
        final boolean isSocialCloud = SocialCloudProvider.AUTHORITY.equals(authority);
        // Same empty-string default, so the cloud media check gets a string even for rows without
        // a content URL.
        String contentUrl = aggregator.getString(Indices.CONTENT_URL, "");
        final boolean isCloudMedia = AlbumMediaStore.CloudMedias.isContentUri(context, contentUrl);
        final AlbumItem content;
        // Branch order decides the item kind. A row with ID 42 and the social cloud authority is
        // not treated as local, because the first test excludes social cloud and the second
        // catches it. A row with no ID, data "/sdcard/a.jpg" and a content URL that is not cloud
        // media lands in the file URI branch even if it also has a high-res URI, since that test
        // comes earlier.
        if (id != NO_IX && !isSocialCloud) {
            // Local
            content = createLocalAlbumItem(aggregator, flags);
        } else if (isSocialCloud) {
            // SocialCloud Provider item
            content = createSocialCloudAlbumItem(context, aggregator);
        } else if (isCloudMedia) {
            // Cloud media
            content = createCloudMediaIntentAlbumItem(aggregator, flags);
        } else if (dataPath.startsWith("/")) {
            // File URI.
            content = createFileUriAlbumItem(aggregator);
        } else if (onlineUriExists) {
            // Other Online
            content = createOtherOnlineIntentAlbumItem(aggregator);
        } else {
            // Other Local
            content = createOtherLocalIntentAlbumItem(context, aggregator);
        }
        // Added after the builder has run, so no builder can remove it; only the HIDE_MENU_OPTIONS
        // flag suppresses it.
        if (!flags.contains(ContentFlags.HIDE_MENU_OPTIONS)) {
            content.addActionSupport(AlbumItemActions.MENU_SUPPORT);
        }
        return content;
    }

    /**
     * Builds an item for a row with a MediaStore ID. setItemParams first installs the default and
     * type-specific actions; the DRM, burst and private removals below must run after it,
     * otherwise setItemParams would add back the actions they strip.
     */
    private static AlbumItem createLocalAlbumItem(Aggregator aggregator, Set<ContentFlags> flags) {
        // Basic Parameters
        String data = aggregator.getString(Indices.DATA);
        // The content URL becomes the item's content URI as-is.
        String uri = aggregator.getString(Indices.CONTENT_URL);
        String mimeType = aggregator.getString(Indices.MIME_TYPE);
        long dateModified = aggregator.getLong(Indices.DATE_MODIFIED);
        // An absent orientation becomes -1 rather than 0.
        int orientation = aggregator.getInt(Indices.ORIENTATION, -1);
        MediaType mediaType = createMediaType(aggregator);

        // Width and height fall back to 0 when their columns are absent.
        final AlbumItem content = AlbumItem.newLocalInstance(data, mimeType, dateModified, aggregator.getInt(
                Indices.WIDTH, 0), aggregator.getInt(Indices.HEIGHT, 0), orientation, mediaType);
        content.setContentUri(Uri.parse(uri));

        setItemParams(aggregator, flags, content);

        // Sets the bucket ID for every local item; some file-type cases in setItemParams set the
        // same column's value again.
        content.setBucketId(aggregator.getString(Indices.BUCKET_ID));

        // A DRM file keeps its share actions only when its extension is "dcf" (any case); any other
        // DRM file loses plain, sound photo and burst sharing. Geotag editing and rotation are
        // dropped for every DRM file.
        if (content.isDrm()) {
            if (!"dcf".equalsIgnoreCase(FileUtils.getFileExtensionFromPath(data))) {
                content.removeActionSupport(AlbumItemActions.SHARE);
                content.removeActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO);
                content.removeActionSupport(AlbumItemActions.SHARE_BURST_PHOTO);
            }
            content.removeActionSupport(AlbumItemActions.EDIT_GEOTAG);
            content.removeActionSupport(AlbumItemActions.ROTATE);
        }
        // Runs after setItemParams has assigned the Somc media type. With
        // HIDE_IMAGE_SEQUENCE_COVER a burst cover becomes BURST_IMAGE and still loses EDIT_PHOTO,
        // while a hidden timeshift cover gets no Somc type there and so keeps it.
        if (content.getSomcMediaType() == SomcMediaType.BURST_COVER
                || content.getSomcMediaType() == SomcMediaType.BURST_IMAGE
                || content.getSomcMediaType() == SomcMediaType.TIMESHIFT_COVER) {
            content.removeActionSupport(AlbumItemActions.EDIT_PHOTO);
        }
        // Operations not available on private items.
        if (content.isPrivate()) {
            // Also removes the share variants and CREATE_BURST_ANIMATION that setItemParams may
            // have swapped in for sound photos and burst covers, so a private item ends with no
            // share action of any kind.
            content.removeActionSupport(AlbumItemActions.ATTACH);
            content.removeActionSupport(AlbumItemActions.DOWNLOAD);
            content.removeActionSupport(AlbumItemActions.EDIT_PHOTO);
            content.removeActionSupport(AlbumItemActions.EDIT_VIDEO);
            content.removeActionSupport(AlbumItemActions.NAMETAG);
            content.removeActionSupport(AlbumItemActions.PRINT);
            content.removeActionSupport(AlbumItemActions.RATE);
            content.removeActionSupport(AlbumItemActions.ROTATE);
            content.removeActionSupport(AlbumItemActions.SAVE_BURST_SEPERATELY);
            content.removeActionSupport(AlbumItemActions.SENSME_SLIDESHOW);
            content.removeActionSupport(AlbumItemActions.SHARE);
            content.removeActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO);
            content.removeActionSupport(AlbumItemActions.SHARE_BURST_PHOTO);
            content.removeActionSupport(AlbumItemActions.SLIDESHOW);
            content.removeActionSupport(AlbumItemActions.THROW);
            content.removeActionSupport(AlbumItemActions.CREATE_BURST_ANIMATION);
        }
        return content;
    }

    /**
     * Copies the row's metadata into the item with defaults for missing columns, then adds actions
     * in layers: defaults, image or video actions, rating, file-type specific changes and finally
     * album-type changes. The album-type switch runs last, so in case 0 it removes a
     * SHARE_SOUND_PHOTO that the file-type switch added.
     */
    private static void setItemParams(Aggregator aggregator, Set<ContentFlags> flags, final AlbumItem content) {
        content.setDateTaken(aggregator.getLong(Indices.DATE_TAKEN, 0));
        content.setFileSize(aggregator.getLong(Indices.SIZE, 0));
        content.setDuration(aggregator.getLong(Indices.DURATION, 0));
        // Missing integer-boolean columns read as false, so such rows are neither private nor DRM.
        content.setIsPrivate(aggregator.getIntBoolean(Indices.IS_PRIVATE, false));
        content.setFileHash(aggregator.getString(Indices.FILE_HASH, ""));
        content.setFileName(aggregator.getString(Indices.FILE_NAME, ""));
        content.setLatitude(aggregator.getDouble(Indices.LATITUDE, 0));
        content.setLongitude(aggregator.getDouble(Indices.LONGITUDE, 0));
        // A row without a user rating gets the non-favorite score.
        content.setRating(aggregator.getInt(Indices.USER_RATING, Ratings.NON_FAVORITE.getScore()));
        content.setIsDrm(aggregator.getIntBoolean(Indices.IS_DRM, false));
        // HDR is set only for a positive value; 0, a missing column and negative values all give
        // false.
        content.setIsHdr(Utils.isPositiveNumber(aggregator.getInt(Indices.IS_HDR, 0)));
        // Default Actions
        content.addActionSupport(AlbumItemActions.DELETE);
        content.addActionSupport(AlbumItemActions.DISPLAY_GEOTAG);
        content.addActionSupport(AlbumItemActions.EDIT_GEOTAG);
        content.addActionSupport(AlbumItemActions.HIDE);
        content.addActionSupport(AlbumItemActions.SHOW_DETAILS);
        content.addActionSupport(AlbumItemActions.THROW);
        content.addActionSupport(AlbumItemActions.UPLOAD);
        content.addActionSupport(AlbumItemActions.SHARE);
        // Photo- and Video specific Actions
        if (createMediaType(aggregator) == MediaType.IMAGE) {
            content.addActionSupport(AlbumItemActions.ATTACH);
            content.addActionSupport(AlbumItemActions.EDIT_PHOTO);
            content.addActionSupport(AlbumItemActions.NAMETAG);
            content.addActionSupport(AlbumItemActions.PRINT);
            content.addActionSupport(AlbumItemActions.SENSME_SLIDESHOW);
            content.addActionSupport(AlbumItemActions.SLIDESHOW);
            // Compares the item's own mime type; GIF images get every other image action but not
            // ROTATE.
            if (!"image/gif".equals(content.getMimeType())) {
                content.addActionSupport(AlbumItemActions.ROTATE);
            }
        } else {
            content.addActionSupport(AlbumItemActions.EDIT_VIDEO);
        }
        // Rating support.
        if (RatingHelper.isRatingSupported()) {
            content.addActionSupport(AlbumItemActions.RATE);
        }
        // File-type handling only runs when the column is present; otherwise the item keeps the
        // actions above and no Somc media type is set here.
        if (aggregator.exists(Indices.FILE_TYPE)) {
            int fileType = aggregator.getInt(Indices.FILE_TYPE);
            switch (fileType) {
                case SomcFileTypes.MPO:
                    if (aggregator.exists(Indices.FILE_LINK)) {
                        content.setFileLinkPath(aggregator.getString(Indices.FILE_LINK));
                    }
                    content.setSomcMediaType(SomcMediaType.MPO_IMAGE);
                    break;
                case SomcFileTypes.SOUND_PHOTO:
                    content.setSomcMediaType(SomcMediaType.SOUND_PHOTO);
                    // Without an encoder the sound photo keeps its plain SHARE action.
                    if (VideoEncoder.canEncode()) {
                        //remove normaly Share action and add share_sound_photo
                        content.removeActionSupport(AlbumItemActions.SHARE);
                        content.addActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO);
                    }
                    break;
                case SomcFileTypes.BURST_COVER:
                    // HIDE_IMAGE_SEQUENCE_COVER makes a burst cover present as an ordinary burst
                    // image; it still does not get SAVE_BURST_SEPERATELY, which only the
                    // BURST_IMAGE case adds.
                    if (!flags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                        content.setSomcMediaType(SomcMediaType.BURST_COVER);
                    } else {
                        // No cover hack
                        content.setSomcMediaType(SomcMediaType.BURST_IMAGE);
                    }
                    content.setBucketId(aggregator.getString(Indices.BUCKET_ID));
                    // When the animated photo encoder is available, plain SHARE is replaced by
                    // burst sharing and animation creation; without it the cover keeps SHARE.
                    if (AnimatedPhotoEncodeUtils.isEncoderAvailable()) {
                        content.removeActionSupport(AlbumItemActions.SHARE);
                        content.addActionSupport(AlbumItemActions.SHARE_BURST_PHOTO);
                        content.addActionSupport(AlbumItemActions.CREATE_BURST_ANIMATION);
                    }
                    break;
                case SomcFileTypes.BURST_IMAGE:
                    content.setSomcMediaType(SomcMediaType.BURST_IMAGE);
                    content.setBucketId(aggregator.getString(Indices.BUCKET_ID));
                    content.addActionSupport(AlbumItemActions.SAVE_BURST_SEPERATELY);
                    break;
                // When covers are hidden, a timeshift cover gets no Somc media type and no bucket
                // ID from this case.
                case SomcFileTypes.TIMESHIFT_COVER:
                    if (!flags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                        content.setSomcMediaType(SomcMediaType.TIMESHIFT_COVER);
                        content.setBucketId(aggregator.getString(Indices.BUCKET_ID));
                    }
                    break;
                case SomcFileTypes.TIMESHIFT_VIDEO_HIGH_FRAME_RATE:
                    content.setSomcMediaType(SomcMediaType.TIMESHIFT_VIDEO_HIGH_FRAME_RATE);
                    content.setBucketId(aggregator.getString(Indices.BUCKET_ID));
                    break;
                case SomcFileTypes.TIMESHIFT_VIDEO_SLOW_MOTION:
                    content.setSomcMediaType(SomcMediaType.TIMESHIFT_VIDEO_SLOW_MOTION);
                    content.setBucketId(aggregator.getString(Indices.BUCKET_ID));
                    break;
                case SomcFileTypes.PREDICTIVE_CAPTURE_COVER:
                    content.setSomcMediaType(SomcMediaType.PREDICTIVE_CAPTURE_COVER);
                    // TOTAL_SIZE_IN_GROUP is read only when ITEM_COUNT_IN_GROUP exists, and then
                    // without an existence check of its own.
                    if (aggregator.exists(Indices.ITEM_COUNT_IN_GROUP)) {
                        content.setItemCountInGroup(aggregator.getInt(Indices.ITEM_COUNT_IN_GROUP));
                        content.setTotalItemSizeInGroup(aggregator.getLong(Indices.TOTAL_SIZE_IN_GROUP));
                    }
                    break;
                case SomcFileTypes.HIGHLIGHT_MOVIE:
                    content.setSomcMediaType(SomcMediaType.HIGHLIGHT_MOVIE);
                    break;
                case SomcFileTypes.AR_EFFECT:
                    content.setSomcMediaType(SomcMediaType.AR_EFFECT);
                    break;
                case SomcFileTypes.VIDEO_SUPER_SLOW_ONESHOT:
                    content.setSomcMediaType(SomcMediaType.SUPER_SLOW_ONESHOT);
                    break;
                case SomcFileTypes.VIDEO_SUPER_SLOW_MOTION:
                    content.setSomcMediaType(SomcMediaType.SUPER_SLOW_MOTION);
                    break;
                case SomcFileTypes.VIDEO_SLOW_MOTION:
                    content.setSomcMediaType(SomcMediaType.SLOW_MOTION);
                    break;
                case SomcFileTypes.VIDEO_HIGH_FRAME_RATE_120F:
                    content.setSomcMediaType(SomcMediaType.HIGH_FRAME_RATE_120F);
                    break;
                default:
                    // Do nothing.
            }
        }
        // A missing album type reads as -1 and falls to the default branch, leaving the actions
        // unchanged.
        int albumType = aggregator.getInt(Indices.ALBUM_TYPE, -1);
        switch (albumType) {
            /*
             * Bucket: Local_Album (TABLE_MEDIA_OWN)
             */
            case 1:
                // Items of this album type trade DELETE for REMOVE_FROM_ALBUM.
                content.addActionSupport(AlbumItemActions.REMOVE_FROM_ALBUM);
                content.removeActionSupport(AlbumItemActions.DELETE);
                break;
            /*
             * Bucket: Local_Album (TABLE_MEDIA_SHARED)
             */
            case 0:
                // no operation support
                content.removeActionSupport(AlbumItemActions.DELETE);
                content.removeActionSupport(AlbumItemActions.DISPLAY_GEOTAG);
                content.removeActionSupport(AlbumItemActions.EDIT_GEOTAG);
                content.removeActionSupport(AlbumItemActions.HIDE);
                content.removeActionSupport(AlbumItemActions.RATE);
                content.removeActionSupport(AlbumItemActions.ROTATE);
                content.removeActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO);
                break;
            // Album type 6 gains BURST_PLAYBACK and loses geotag editing, though displaying
            // geotags stays.
            case 6:
                content.addActionSupport(AlbumItemActions.BURST_PLAYBACK);
                content.removeActionSupport(AlbumItemActions.EDIT_GEOTAG);
                break;
            default:
                //Do nothing.
        }
    }

    /**
     * Builds an online item for a row whose authority is the social cloud provider. The content
     * URI is the ID appended to Photos.CONTENT_URI; this branch is reached whether or not the ID
     * column exists, and an absent ID appends NO_IX.
     */
    private static AlbumItem createSocialCloudAlbumItem(Context context, Aggregator aggregator) {
        long id = aggregator.getLong(Indices.ID, NO_IX);
        String data = aggregator.getString(Indices.DATA);
        String mimeType = aggregator.getString(Indices.MIME_TYPE);
        long dateModified = aggregator.getLong(Indices.DATE_MODIFIED);
        int orientation = aggregator.getInt(Indices.ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        boolean isImage = mediaType == MediaType.IMAGE;
        OnlineMetadata metadata = getOnlineMetadata(aggregator);
        String onlineUri = aggregator.getString(Indices.HIGH_RES_URI);
        // When the content URL column is absent, the high-res URI stands in for it.
        String contentUrl = aggregator.getString(Indices.CONTENT_URL, onlineUri);
        long dateTaken = aggregator.getLong(Indices.DATE_TAKEN);
        final AlbumItem content = AlbumItem.newOnlineInstance(data, onlineUri, contentUrl,
                mimeType, dateModified, orientation, mediaType, metadata);
        content.setContentUri(ContentUris.withAppendedId(Photos.CONTENT_URI, id));
        content.setDateTaken(dateTaken);
        // DOWNLOAD depends on the item's content URL being HTTP or under the social cloud content
        // URI; see isDownloadableItem.
        if (isDownloadableItem(content)) {
            content.addActionSupport(AlbumItemActions.DOWNLOAD);
        }
        // Videos from this provider get at most DOWNLOAD; the share, attach, throw and slideshow
        // actions are image-only.
        if (isImage) {
            content.addActionSupport(AlbumItemActions.SHARE);
            content.addActionSupport(AlbumItemActions.ATTACH);
            content.addActionSupport(AlbumItemActions.THROW);
            content.addActionSupport(AlbumItemActions.SLIDESHOW);
            if (MusicSlideshowUtil.isOnlineMusicSlideshowAvailable(context)) {
                content.addActionSupport(AlbumItemActions.SENSME_SLIDESHOW);
            }
        }
        return content;
    }

    private static AlbumItem createFileUriAlbumItem(Aggregator aggregator) {
        String data = aggregator.getString(Indices.DATA);
        String mimeType = aggregator.getString(Indices.MIME_TYPE);
        long dateModified = aggregator.getLong(Indices.DATE_MODIFIED);
        int orientation = aggregator.getInt(Indices.ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        // The FILE_TYPE column is checked for existence before it is read, so rows without it are
        // neither sound photos nor burst photos.
        boolean isSoundPhoto = aggregator.exists(Indices.FILE_TYPE)
                && aggregator.getInt(Indices.FILE_TYPE) == SomcFileTypes.SOUND_PHOTO;
        boolean isBurstPhoto = aggregator.exists(Indices.FILE_TYPE)
                && aggregator.getInt(Indices.FILE_TYPE) == SomcFileTypes.BURST_COVER;

        AlbumItem content = AlbumItem.newLocalInstance(data, mimeType, dateModified,
                aggregator.getInt(Indices.WIDTH, 0),
                aggregator.getInt(Indices.HEIGHT, 0), orientation, mediaType);
        content.setContentUri(Uri.parse("file://" + data));
        content.addActionSupport(AlbumItemActions.ATTACH);
        content.addActionSupport(AlbumItemActions.PRINT);
        content.addActionSupport(AlbumItemActions.SHOW_DETAILS);
        content.addActionSupport(AlbumItemActions.THROW);

        boolean isDrm = aggregator.getIntBoolean(Indices.IS_DRM, false);
        content.setIsDrm(isDrm);
        // Non-DRM files are always shareable; DRM files only when their extension is "dcf" in any
        // letter case.
        boolean isShareable = !isDrm || "dcf".
                equalsIgnoreCase(FileUtils.getFileExtensionFromPath(data));
        if (isShareable) {
            // Adds exactly one share action. A sound photo on a device that cannot encode video
            // falls through to plain SHARE, and so does a burst cover without the animated photo
            // encoder.
            if (isSoundPhoto && VideoEncoder.canEncode()) {
                content.addActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO);
            } else if (isBurstPhoto && AnimatedPhotoEncodeUtils.isEncoderAvailable()) {
                content.addActionSupport(AlbumItemActions.SHARE_BURST_PHOTO);
            } else {
                content.addActionSupport(AlbumItemActions.SHARE);
            }
        }
        return content;
    }

    /**
     * Reached for rows with no ID, not social cloud or cloud media, a data value not starting with
     * "/", and a high-res URI column. The data value itself is parsed as the content URI; DOWNLOAD
     * is always offered and SLIDESHOW only for images.
     */
    private static AlbumItem createOtherOnlineIntentAlbumItem(Aggregator aggregator) {
        String data = aggregator.getString(Indices.DATA);
        String mimeType = aggregator.getString(Indices.MIME_TYPE);
        long dateModified = aggregator.getLong(Indices.DATE_MODIFIED);
        int orientation = aggregator.getInt(Indices.ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        boolean isImage = mediaType == MediaType.IMAGE;
        OnlineMetadata metadata = getOnlineMetadata(aggregator);
        String onlineUri = aggregator.getString(Indices.HIGH_RES_URI);
        String contentUrl = aggregator.getString(Indices.CONTENT_URL, onlineUri);
        final AlbumItem content = AlbumItem.newOnlineInstance(data, onlineUri, contentUrl,
                mimeType, dateModified, orientation, mediaType, metadata);
        content.setContentUri(Uri.parse(data));
        content.addActionSupport(AlbumItemActions.DOWNLOAD);
        if (isImage) {
            content.addActionSupport(AlbumItemActions.SLIDESHOW);
        }
        return content;
    }

    /**
     * Cloud media items start with DOWNLOAD and DELETE. Visible timeshift, predictive capture and
     * burst covers take bucket ID and name and lose both actions; when HIDE_IMAGE_SEQUENCE_COVER
     * is set those covers get no Somc media type and keep both actions.
     */
    private static AlbumItem createCloudMediaIntentAlbumItem(Aggregator aggregator, Set<ContentFlags> flags) {
        String data = aggregator.getString(Indices.DATA);
        String mimeType = aggregator.getString(Indices.MIME_TYPE);
        long dateModified = aggregator.getLong(Indices.DATE_MODIFIED);
        int orientation = aggregator.getInt(Indices.ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        OnlineMetadata metadata = getOnlineMetadata(aggregator);
        String onlineUri = aggregator.getString(Indices.HIGH_RES_URI);
        String contentUrl = aggregator.getString(Indices.CONTENT_URL, onlineUri);
        long dateTaken = aggregator.getLong(Indices.DATE_TAKEN);
        final AlbumItem content = AlbumItem.newOnlineInstance(data, onlineUri, contentUrl,
                mimeType, dateModified, orientation, mediaType, metadata);
        content.setContentUri(Uri.parse(data));
        content.setDateTaken(dateTaken);
        content.addActionSupport(AlbumItemActions.DOWNLOAD);
        content.addActionSupport(AlbumItemActions.DELETE);
        if (aggregator.exists(Indices.FILE_TYPE)) {
            int fileType = aggregator.getInt(Indices.FILE_TYPE);
            switch (fileType) {
                case SomcFileTypes.TIMESHIFT_VIDEO_HIGH_FRAME_RATE:
                    content.setSomcMediaType(SomcMediaType.TIMESHIFT_VIDEO_HIGH_FRAME_RATE);
                    break;
                case SomcFileTypes.TIMESHIFT_COVER:
                    if (!flags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                        content.setSomcMediaType(SomcMediaType.TIMESHIFT_COVER);
                        content.setBucketId(aggregator.getString(Indices.BUCKET_ID));
                        content.setBucketName(aggregator.getString(Indices.BUCKET_NAME));
                        // Don't support these actions
                        content.removeActionSupport(AlbumItemActions.DOWNLOAD);
                        content.removeActionSupport(AlbumItemActions.DELETE);
                    }
                    break;
                case SomcFileTypes.PREDICTIVE_CAPTURE_COVER:
                    if (!flags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                        content.setSomcMediaType(SomcMediaType.PREDICTIVE_CAPTURE_COVER);
                        content.setBucketId(aggregator.getString(Indices.BUCKET_ID));
                        content.setBucketName(aggregator.getString(Indices.BUCKET_NAME));
                        // Don't support these actions
                        content.removeActionSupport(AlbumItemActions.DOWNLOAD);
                        content.removeActionSupport(AlbumItemActions.DELETE);
                    }
                    break;
                case SomcFileTypes.TIMESHIFT_VIDEO_SLOW_MOTION:
                    content.setSomcMediaType(SomcMediaType.TIMESHIFT_VIDEO_SLOW_MOTION);
                    break;
                case SomcFileTypes.BURST_COVER:
                    if (!flags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                        content.setSomcMediaType(SomcMediaType.BURST_COVER);
                        content.setBucketId(aggregator.getString(Indices.BUCKET_ID));
                        content.setBucketName(aggregator.getString(Indices.BUCKET_NAME));
                        // Don't support these actions
                        content.removeActionSupport(AlbumItemActions.DOWNLOAD);
                        content.removeActionSupport(AlbumItemActions.DELETE);
                    }
                    break;
                default:
                    //Do nothing.
            }
        }
        return content;
    }

    /**
     * Fallback for rows with no ID, no online URI and a non-path data value, which is parsed as a
     * URI. A document URI backed by a file, such as one resolving to "/storage/x.jpg", makes the
     * item's data that path and enables THROW; the content URI remains the original parsed URI
     * either way.
     */
    private static AlbumItem createOtherLocalIntentAlbumItem(Context context, Aggregator aggregator) {
        AlbumItem content;
        String data = aggregator.getString(Indices.DATA);
        Uri contentUri = Uri.parse(data);
        String mimeType = aggregator.getString(Indices.MIME_TYPE);
        long dateModified = aggregator.getLong(Indices.DATE_MODIFIED);
        int orientation = aggregator.getInt(Indices.ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        boolean isImage = mediaType == MediaType.IMAGE;
        int width = aggregator.getInt(Indices.WIDTH, 0);
        int height = aggregator.getInt(Indices.HEIGHT, 0);
        boolean hasLocalFile = false;
        boolean isDocument = DocumentsContract.isDocumentUri(context, contentUri);
        if (isDocument) {
            Uri fileUri = DocumentProviderUtils.convertDocumentUriToFileUri(context, contentUri);
            if (ContentResolver.SCHEME_FILE.equals(fileUri.getScheme())) {
                // Use the local file path when the document is backed by a file.
                data = fileUri.getPath();
                hasLocalFile = true;
            }
        }
        // Here data is either the raw row value or the resolved file path from the document
        // conversion above.
        content = AlbumItem.newLocalInstance(data, mimeType, dateModified, width, height,
                orientation, mediaType);
        content.setContentUri(contentUri);
        // SAVE is offered for every item built here.
        content.addActionSupport(AlbumItemActions.SAVE);
        if (isImage) {
            content.addActionSupport(AlbumItemActions.SLIDESHOW);
        }
        if (hasLocalFile) {
            content.addActionSupport(AlbumItemActions.THROW);
        }
        return content;
    }

    /**
     * Create the identity for a row.
     *
     * @param aggregator The object providing the information that the item's identity is created of.
     * @return The identity.
     */
    public static long createIdentity(Aggregator aggregator) {
        // The modification date is multiplied by 1000 before mixing with orientation and the data
        // path, so 1500 becomes 1500000. Rows with equal date, orientation and data get the same
        // identity.
        return Utils.calculateIdentity(aggregator.getLong(Indices.DATE_MODIFIED) * 1000,
                aggregator.getInt(Indices.ORIENTATION), aggregator.getString(Indices.DATA));
    }

    /**
     * Create the high resolution identity for a row.
     *
     * @param aggregator The object providing the information that the item's identity is created of.
     * @return The high resolution identity.
     */
    public static long createHighResIdentity(Aggregator aggregator) {
        // Differs from createIdentity only in hashing the high-res URI instead of the data path,
        // so two rows with the same data but different high-res URIs get different high-res
        // identities.
        return Utils.calculateIdentity(aggregator.getLong(Indices.DATE_MODIFIED) * 1000,
                aggregator.getInt(Indices.ORIENTATION), aggregator.getString(Indices.HIGH_RES_URI));
    }

    /**
     * Creates the mime type to use for caching.
     *
     * @param aggregator The object providing the information that the mime type is created of.
     * @return The mime type to use with the thumbnailer or {@code null} if it should be
     * ignored.
     */
    public static String createCacheMimeType(Aggregator aggregator) {
        // The media type number comes from the MEDIA_TYPE column when present; otherwise it is 3
        // for a mime type starting with "video" and 1 for anything else, including a null mime
        // type. An online row without MEDIA_TYPE and "video/mp4" becomes 3, so null is returned;
        // "image/jpeg" keeps its mime type.
        String mimeType = aggregator.getString(Indices.MIME_TYPE);

        int mediaTypeNumber = 1; // MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        if (aggregator.exists(Indices.MEDIA_TYPE)) {
            mediaTypeNumber = aggregator.getInt(Indices.MEDIA_TYPE);
        } else if (mimeType != null && mimeType.startsWith("video")) {
            mediaTypeNumber = 3; // MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        }

        // Any online value other than 1 triggers this, so a MEDIA_TYPE of 2 or 0 also yields null.
        if (aggregator.exists(Indices.HIGH_RES_URI) && mediaTypeNumber != 1
                /* MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE */) {
            // Online non-image items are cached without a mime type.
            mimeType = null;
        }
        return mimeType;
    }

    /**
     * Creates MediaType from the aggregator data.
     *
     * @param aggregator Aggregator.
     * @return MediaType object.
     */
    public static MediaType createMediaType(Aggregator aggregator) {
        // Everything not explicitly video counts as an image. With MEDIA_TYPE present only the
        // value 3 gives VIDEO. Without it, a null mime type or "audio/mpeg" gives IMAGE, and
        // "video/mp4" gives VIDEO.
        boolean isImage;
        String mimeType = aggregator.getString(Indices.MIME_TYPE);

        if (aggregator.exists(Indices.MEDIA_TYPE)) {
            isImage = aggregator.getInt(Indices.MEDIA_TYPE)
                    != 3; // MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        } else {
            isImage = mimeType == null || !mimeType.startsWith("video");
        }
        return isImage ? MediaType.IMAGE : MediaType.VIDEO;
    }

    /**
     * Get the aspect ratio of the item described by the Aggregator
     *
     * @param aggregator The aggregator
     * @return The aspect ratio
     */
    public static float getAspectRatio(Aggregator aggregator) {
        // A zero width or height returns 1 so callers never divide by zero. For 4000 by 3000 at
        // orientation 0 or 180 the ratio is 1.333; at any other orientation, including 90, 270 or
        // -1, it is 3000 / 4000 = 0.75.
        float width = aggregator.getFloat(Indices.WIDTH);
        float height = aggregator.getFloat(Indices.HEIGHT);
        if (width == 0 || height == 0) {
            // Width or height isn't set.
            return 1;
        }
        int orientation = aggregator.getInt(Indices.ORIENTATION);
        if (orientation == 0 || orientation == 180) {
            return width / height;
        } else {
            return height / width;
        }
    }

    /**
     * Convenience method for determine if High Resolution URI should be used.
     *
     * @param uiItem The ui item
     * @param aggregator The aggregator
     * @param edited If the item is edited
     * @return If the High Resolution URI should be used.
     */
    public static boolean useHighRes(UiItem uiItem, Aggregator aggregator, boolean edited) {
        // Requires the high-res URI column to exist; then either an edited item or a requested
        // quality of 5 or more selects it.
        return aggregator.exists(Indices.HIGH_RES_URI)
                && (uiItem.getRequestedQuality() >= 5 || edited);
    }

    /**
     * Checks if the item is possible to download. Note that that this does not check network status or policies.
     *
     * @param content The item to check.
     * @return If it is possible to download.
     */
    public static boolean isDownloadableItem(AlbumItem content) {
        // A null content URL is never downloadable. Otherwise it must be an HTTP URL by
        // Utils.isHttpScheme or start with the social cloud content URI string.
        String contentUrl = content.getContentUrl();
        if (contentUrl != null) {
            boolean isAccessFile = contentUrl.startsWith(SocialCloudProvider.CONTENT_URI.toString());
            if (Utils.isHttpScheme(contentUrl) || isAccessFile) {
                return true;
            }
        }
        return false;
    }

    private static OnlineMetadata getOnlineMetadata(Aggregator aggregator) {
        // The album type doubles as the metadata label and defaults to -1. Missing string columns
        // default to an empty string, except the icon URL, which stays null when its column is
        // absent.
        int label = aggregator.getInt(Indices.ALBUM_TYPE, -1);
        long id = aggregator.getLong(Indices.ID, -1);
        long albumId = aggregator.getLong(Indices.ALBUM_ID, -1);
        boolean original = aggregator.getIntBoolean(Indices.IS_ORIGINAL, false);
        String albumOnlineId = aggregator.getString(Indices.ALBUM_ONLINE_ID, "");
        String mediaOnlineId = aggregator.getString(Indices.MEDIA_ONLINE_ID, "");
        String albumName = aggregator.getString(Indices.TITLE, "");
        String userName = aggregator.getString(Indices.USER_NAME, "");
        String iconUrl = null;
        if (aggregator.exists(Indices.ICON_URI)) {
            iconUrl = aggregator.getString(Indices.ICON_URI);
        }
        long iconDateChanged = aggregator.getLong(Indices.ICON_DATE_CHANGED, 0);
        String authority = aggregator.getString(Indices.AUTHORITY, "");
        boolean existLocally = aggregator.getIntBoolean(Indices.EXIST_LOCALLY, false);
        return new OnlineMetadata(albumName, authority, albumOnlineId, label, mediaOnlineId,
                original, userName, iconUrl, iconDateChanged, id, albumId, existLocally);
    }

    /**
     * Maps the aggregator's current row to one value; createItems calls it once per position,
     * after moving the aggregator there.
     */
    private interface Factory<T> {
        T create(Aggregator aggregator);
    }

    /**
     * Convenience method for creating a list of all {@link AlbumItem} matching the supplied properties.
     *
     * @param context    The context
     * @param properties The properties to match.
     * @return A list of all matching items.
     */
    public static List<AlbumItem> getAlbumItems(@NonNull final Context context, @NonNull Properties... properties) {
        // Uses no cancellation signal, and the two-argument createItem, so the empty flag set
        // applies to every item.
        return createItems(new Factory<AlbumItem>() {
            @Override
            public AlbumItem create(Aggregator aggregator) {
                return createItem(context, aggregator);
            }
        }, context.getContentResolver(), null, properties);
    }

    /**
     * Convenience method for creating a list of the data of all items matching the supplied properties.
     *
     * @param context           The context
     * @param cancellationSignal The cancellation signal to use.
     * @param properties        The properties to match.
     * @return A list of the data of all matching items.
     */
    public static List<String> getData(@NonNull final Context context, CancellationSignal cancellationSignal, Properties... properties) {
        return createItems(new Factory<String>() {
            @Override
            public String create(Aggregator aggregator) {
                // Collects each row's DATA value in row order.
                return aggregator.getString(Indices.DATA);
            }
        }, context.getContentResolver(), cancellationSignal, properties);
    }

    /**
     * Convenience method for creating a list of the content uris of all items matching the supplied properties.
     *
     * @param context           The context
     * @param cancellationSignal The cancellation signal to use.
     * @param properties        The properties to match.
     * @return A list of the content uris of all matching items.
     */
    public static List<Uri> getUris(@NonNull final Context context, CancellationSignal cancellationSignal, Properties... properties) {
        return createItems(new Factory<Uri>() {
            @Override
            public Uri create(Aggregator aggregator) {
                // Each row's content URL is parsed into a Uri without a fallback value.
                return Uri.parse(aggregator.getString(Indices.CONTENT_URL));
            }
        }, context.getContentResolver(), cancellationSignal, properties);
    }

    /**
     * Convenience method for creating a list of all {@link MediaStoreItem} matching the supplied properties.
     *
     * @param context           The context
     * @param cancellationSignal The cancellation signal to use.
     * @param properties        The properties to match.
     * @return A list of all matching items.
     */
    public static List<MediaStoreItem> getMediaStoreItems(@NonNull final Context context, CancellationSignal cancellationSignal, Properties... properties) {
        return createItems(new Factory<MediaStoreItem>() {
            @Override
            public MediaStoreItem create(Aggregator aggregator) {
                // Builds one MediaStoreItem per row from its data, parsed content URL and mime
                // type.
                return new MediaStoreItem()
                        .setData(aggregator.getString(Indices.DATA))
                        .setUri(Uri.parse(aggregator.getString(Indices.CONTENT_URL)))
                        .setMimeType(aggregator.getString(Indices.MIME_TYPE));
            }
        }, context.getContentResolver(), cancellationSignal, properties);
    }

    /**
     * Iterates the aggregator from position 0 to size minus 1, moving before each factory call as
     * createItem requires. The try-with-resources closes the aggregator on every exit. An
     * AggregatorException is logged and the items collected so far are returned, an empty list if
     * opening failed.
     */
    private static <T> List<T> createItems(Factory<T> itemFactory, @NonNull ContentResolver contentResolver, CancellationSignal cancellationSignal, Properties... properties) {
        List<T> items = new ArrayList<>();
        try (Aggregator aggregator = AggregatorFactory.newAggregator(contentResolver, cancellationSignal, properties)) {
            final int count = aggregator.getSize();
            for (int position = 0; position < count; position++) {
                aggregator.moveToPosition(position);
                T item = itemFactory.create(aggregator);
                items.add(item);
            }
        } catch (AggregatorException e) {
            Logger.e("Failed to read aggregator", e);
        }
        return items;
    }
}
