/*
 * Builds AlbumItem objects from the row an Aggregator is currently positioned on, and offers small
 * helpers for identities, media type, aspect ratio, MIME caching and the high-res choice.
 * createItem looks at the row's ID, authority, content URL, data path and high-res URI, then hands
 * the row to one of six private builders. Each builder reads the columns it needs, sets a content
 * URI and grants a base set of AlbumItemActions. Local rows also pass through setItemParams, which
 * fills metadata, maps the file type to a SomcMediaType and adds, then prunes, actions. Every
 * method reads the Aggregator's current position, so callers must move it first, as
 * createAlbumItems does.
 */
package com.sonyericsson.album.aggregator;

import static com.sonyericsson.album.aggregator.Indices.ALBUM_ID;
import static com.sonyericsson.album.aggregator.Indices.ALBUM_ONLINE_ID;
import static com.sonyericsson.album.aggregator.Indices.ALBUM_TYPE;
import static com.sonyericsson.album.aggregator.Indices.AUTHORITY;
import static com.sonyericsson.album.aggregator.Indices.BUCKET_ID;
import static com.sonyericsson.album.aggregator.Indices.BUCKET_NAME;
import static com.sonyericsson.album.aggregator.Indices.CONTENT_URL;
import static com.sonyericsson.album.aggregator.Indices.DATA;
import static com.sonyericsson.album.aggregator.Indices.DATE_MODIFIED;
import static com.sonyericsson.album.aggregator.Indices.DATE_TAKEN;
import static com.sonyericsson.album.aggregator.Indices.DURATION;
import static com.sonyericsson.album.aggregator.Indices.EXIST_LOCALLY;
import static com.sonyericsson.album.aggregator.Indices.FILE_HASH;
import static com.sonyericsson.album.aggregator.Indices.FILE_LINK;
import static com.sonyericsson.album.aggregator.Indices.FILE_NAME;
import static com.sonyericsson.album.aggregator.Indices.FILE_TYPE;
import static com.sonyericsson.album.aggregator.Indices.HEIGHT;
import static com.sonyericsson.album.aggregator.Indices.HIGH_RES_URI;
import static com.sonyericsson.album.aggregator.Indices.ICON_DATE_CHANGED;
import static com.sonyericsson.album.aggregator.Indices.ICON_URI;
import static com.sonyericsson.album.aggregator.Indices.ID;
import static com.sonyericsson.album.aggregator.Indices.IS_DRM;
import static com.sonyericsson.album.aggregator.Indices.IS_HDR;
import static com.sonyericsson.album.aggregator.Indices.IS_ORIGINAL;
import static com.sonyericsson.album.aggregator.Indices.IS_PRIVATE;
import static com.sonyericsson.album.aggregator.Indices.ITEM_COUNT_IN_GROUP;
import static com.sonyericsson.album.aggregator.Indices.LATITUDE;
import static com.sonyericsson.album.aggregator.Indices.LONGITUDE;
import static com.sonyericsson.album.aggregator.Indices.MEDIA_ONLINE_ID;
import static com.sonyericsson.album.aggregator.Indices.MEDIA_TYPE;
import static com.sonyericsson.album.aggregator.Indices.MIME_TYPE;
import static com.sonyericsson.album.aggregator.Indices.ORIENTATION;
import static com.sonyericsson.album.aggregator.Indices.SIZE;
import static com.sonyericsson.album.aggregator.Indices.TITLE;
import static com.sonyericsson.album.aggregator.Indices.TOTAL_SIZE_IN_GROUP;
import static com.sonyericsson.album.aggregator.Indices.USER_NAME;
import static com.sonyericsson.album.aggregator.Indices.USER_RATING;
import static com.sonyericsson.album.aggregator.Indices.WIDTH;
import static com.sonyericsson.album.list.AlbumItemActions.ATTACH;
import static com.sonyericsson.album.list.AlbumItemActions.BURST_PLAYBACK;
import static com.sonyericsson.album.list.AlbumItemActions.CREATE_BURST_ANIMATION;
import static com.sonyericsson.album.list.AlbumItemActions.DELETE;
import static com.sonyericsson.album.list.AlbumItemActions.DISPLAY_GEOTAG;
import static com.sonyericsson.album.list.AlbumItemActions.DOWNLOAD;
import static com.sonyericsson.album.list.AlbumItemActions.EDIT_GEOTAG;
import static com.sonyericsson.album.list.AlbumItemActions.EDIT_PHOTO;
import static com.sonyericsson.album.list.AlbumItemActions.EDIT_VIDEO;
import static com.sonyericsson.album.list.AlbumItemActions.HIDE;
import static com.sonyericsson.album.list.AlbumItemActions.MENU_SUPPORT;
import static com.sonyericsson.album.list.AlbumItemActions.NAMETAG;
import static com.sonyericsson.album.list.AlbumItemActions.PRINT;
import static com.sonyericsson.album.list.AlbumItemActions.RATE;
import static com.sonyericsson.album.list.AlbumItemActions.REMOVE_FROM_ALBUM;
import static com.sonyericsson.album.list.AlbumItemActions.ROTATE;
import static com.sonyericsson.album.list.AlbumItemActions.SAVE;
import static com.sonyericsson.album.list.AlbumItemActions.SAVE_BURST_SEPERATELY;
import static com.sonyericsson.album.list.AlbumItemActions.SENSME_SLIDESHOW;
import static com.sonyericsson.album.list.AlbumItemActions.SHARE;
import static com.sonyericsson.album.list.AlbumItemActions.SHARE_BURST_PHOTO;
import static com.sonyericsson.album.list.AlbumItemActions.SHARE_SOUND_PHOTO;
import static com.sonyericsson.album.list.AlbumItemActions.SHOW_DETAILS;
import static com.sonyericsson.album.list.AlbumItemActions.SLIDESHOW;
import static com.sonyericsson.album.list.AlbumItemActions.THROW;
import static com.sonyericsson.album.list.AlbumItemActions.UPLOAD;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.aggregator.Indices;
import com.sonyericsson.album.burst.video.AnimatedPhotoEncodeUtils;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.media.AlbumMediaStore;
import com.sonyericsson.album.mediaencoder.VideoEncoder;
import com.sonyericsson.album.mediaprovider.SomcFileTypes;
import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.sonyericsson.album.online.OnlineMetadata;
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
 * Convenience class that contains util methods for Aggregator and related classes.
 */
public final class AggregatorUtil {
    /**
     * Default passed for integer columns that may be absent, such as orientation and album type.
     * An album type of -1 falls into the default branch of the album-type switch in setItemParams,
     * so no album-specific actions change.
     */
    private static final int NO_IX = -1;

    /**
     * Empty flag set used by the two-argument createItem. Nothing in this class adds to it, so
     * items built that way keep menu support and show image-sequence covers as covers.
     */
    private static Set<ContentFlags> sFlags = EnumSet.noneOf(ContentFlags.class);

    private AggregatorUtil() {
        // Prevent creation of utility class instances.
    }

    /**
     * Create a list with standard instances of AlbumItem, one for each position of the Aggregator.
     *
     * @param context The context.
     * @param aggregator The Aggregator where each position should create one AlbumItem instance.
     * @return An ArrayList of AlbumItem instances based on the Aggregator.
     */
    public static List<AlbumItem> createAlbumItems(@NonNull Context context, @Nullable Aggregator aggregator) {
        // The list has one entry per aggregator position, in position order. A null aggregator or
        // a size of 0 gives an empty list.
        List<AlbumItem> result = new ArrayList<>();
        if (aggregator != null) {
            int count = aggregator.getSize();
            for (int i = 0; i < count; i++) {
                // createItem reads whatever row is current, so the move must come before each
                // call. When the loop ends, the aggregator is left on the last row.
                aggregator.moveToPosition(i);
                result.add(createItem(context, aggregator));
            }
        }
        return result;
    }

    /**
     * Check if we should cache the MIME type of this Aggregator.
     *
     * @param aggregator The Aggregator to check.
     * @return The MIME type to cache for the supplied Aggregator, or null if it should not be cached.
     */
    public static String createCacheMimeType(Aggregator aggregator) {
        // The MIME type comes back unchanged for everything except a video that has a high-res
        // URI; only that case gives null.
        String mimeType = aggregator.getString(MIME_TYPE);

        boolean highRes = aggregator.exists(HIGH_RES_URI);
        boolean isVideo;
        // When the media type column is present, any value other than 1 counts as video. Without
        // it, the MIME prefix decides, and a null MIME type counts as not video.
        if (aggregator.exists(MEDIA_TYPE)) {
            int mediaType = aggregator.getInt(MEDIA_TYPE);
            isVideo = mediaType != 1;
        } else {
            isVideo = mimeType != null && mimeType.startsWith("video");
        }
        // Example: a row with a HIGH_RES_URI and MIME "video/mp4" and no media type column gives
        // null. The same row with "image/jpeg" returns "image/jpeg".
        if (!highRes || !isVideo) {
            return mimeType;
        }
        return null;
    }

    /**
     * Builds an online item for rows whose content URL is a cloud-media content URI. It grants
     * download and delete, but takes both away again from visible image-sequence covers.
     */
    private static AlbumItem createCloudMediaIntentAlbumItem(Aggregator aggregator, Set<ContentFlags> contentFlags) {
        String data = aggregator.getString(DATA);
        String mimeType = aggregator.getString(MIME_TYPE);
        long dateModified = aggregator.getLong(DATE_MODIFIED);
        int orientation = aggregator.getInt(ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        OnlineMetadata onlineMetadata = getOnlineMetadata(aggregator);
        String highResUrl = aggregator.getString(HIGH_RES_URI);
        // The high-res URL is passed as the default, so rows without a CONTENT_URL column use it
        // as their content URL.
        String contentUrl = aggregator.getString(CONTENT_URL, highResUrl);
        long dateTaken = aggregator.getLong(DATE_TAKEN);

        AlbumItem item = AlbumItem.newOnlineInstance(data, highResUrl, contentUrl, mimeType, dateModified, orientation,
                mediaType, onlineMetadata);
        // DATA is parsed as a URI here, so this branch expects DATA to hold a URI string rather
        // than a bare path.
        item.setContentUri(Uri.parse(data));
        item.setDateTaken(dateTaken);

        item.addActionSupport(DOWNLOAD);
        item.addActionSupport(DELETE);

        // Rows without FILE_TYPE, and file types not listed below, keep the plain online item with
        // download and delete.
        if (aggregator.exists(FILE_TYPE)) {
            switch (aggregator.getInt(FILE_TYPE)) {
                case SomcFileTypes.BURST_COVER:
                    // When the caller asks to hide image-sequence covers, the cover row is left as
                    // an ordinary item, with no SomcMediaType, no bucket and with download and
                    // delete kept.
                    if (!contentFlags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                        item.setSomcMediaType(SomcMediaType.BURST_COVER);
                        item.setBucketId(aggregator.getString(BUCKET_ID));
                        item.setBucketName(aggregator.getString(BUCKET_NAME));
                        item.removeActionSupport(DOWNLOAD);
                        item.removeActionSupport(DELETE);
                    }
                    break;
                case SomcFileTypes.TIMESHIFT_COVER:
                    if (!contentFlags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                        item.setSomcMediaType(SomcMediaType.TIMESHIFT_COVER);
                        item.setBucketId(aggregator.getString(BUCKET_ID));
                        item.setBucketName(aggregator.getString(BUCKET_NAME));
                        item.removeActionSupport(DOWNLOAD);
                        item.removeActionSupport(DELETE);
                    }
                    break;
                case SomcFileTypes.TIMESHIFT_VIDEO_SLOW_MOTION:
                    item.setSomcMediaType(SomcMediaType.TIMESHIFT_VIDEO_SLOW_MOTION);
                    break;
                case SomcFileTypes.TIMESHIFT_VIDEO_HIGH_FRAME_RATE:
                    item.setSomcMediaType(SomcMediaType.TIMESHIFT_VIDEO_HIGH_FRAME_RATE);
                    break;
                case SomcFileTypes.PREDICTIVE_CAPTURE_COVER:
                    if (!contentFlags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                        item.setSomcMediaType(SomcMediaType.PREDICTIVE_CAPTURE_COVER);
                        item.setBucketId(aggregator.getString(BUCKET_ID));
                        item.setBucketName(aggregator.getString(BUCKET_NAME));
                        item.removeActionSupport(DOWNLOAD);
                        item.removeActionSupport(DELETE);
                    }
                    break;
                default:
                    // Don't do anything.
                    break;
            }
        }

        return item;
    }

    /**
     * Builds a local item for rows whose DATA is an absolute path but which have no MediaStore ID.
     * The content URI is built from that path.
     */
    private static AlbumItem createFileUriAlbumItem(Aggregator aggregator) {
        String data = aggregator.getString(DATA);
        String mimeType = aggregator.getString(MIME_TYPE);
        long dateModified = aggregator.getLong(DATE_MODIFIED);
        int orientation = aggregator.getInt(ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        // FILE_TYPE is checked with exists first, so a missing column leaves both flags false
        // instead of reading an absent value.
        boolean isSoundPhoto = aggregator.exists(FILE_TYPE)
                && aggregator.getInt(FILE_TYPE) == SomcFileTypes.SOUND_PHOTO;
        boolean isBurst = aggregator.exists(FILE_TYPE)
                && aggregator.getInt(FILE_TYPE) == SomcFileTypes.BURST_COVER;

        AlbumItem item = AlbumItem.newLocalInstance(data, mimeType, dateModified,
                aggregator.getInt(WIDTH, 0), aggregator.getInt(HEIGHT, 0), orientation, mediaType);
        item.setContentUri(Uri.parse("file://" + data));

        item.addActionSupport(AlbumItemActions.ATTACH);
        item.addActionSupport(AlbumItemActions.PRINT);
        item.addActionSupport(AlbumItemActions.SHOW_DETAILS);
        item.addActionSupport(AlbumItemActions.THROW);

        boolean isDrm = aggregator.getIntBoolean(IS_DRM, false);
        item.setIsDrm(isDrm);

        // Non-DRM files are always shareable. DRM files are shareable only when their extension is
        // "dcf", compared case-insensitively, so "photo.DCF" qualifies.
        boolean isShareable = !isDrm || "dcf".equalsIgnoreCase(FileUtils.getFileExtensionFromPath(data));
        if (isShareable) {
            // Only one share action is granted. A sound photo gets the sound-photo share if a
            // video encoder exists. Otherwise a burst cover gets the burst share if the animated
            // encoder exists. Every other case falls back to plain SHARE.
            if (isSoundPhoto && VideoEncoder.canEncode()) {
                // Sound photos will be shared as videos.
                item.addActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO);
            } else if (isBurst && AnimatedPhotoEncodeUtils.isEncoderAvailable()) {
                item.addActionSupport(AlbumItemActions.SHARE_BURST_PHOTO);
            } else {
                item.addActionSupport(AlbumItemActions.SHARE);
            }
        }
        return item;
    }

    /**
     * Create an identity for an item that is using a high resolution URL from the supplied Aggregator.
     *
     * @param aggregator The Aggregator to use.
     * @return An identity for the supplied Aggregator.
     */
    public static long createHighResIdentity(Aggregator aggregator) {
        // Same calculation as createIdentity, but keyed on the high-res URL instead of the local
        // path. The same modification time and orientation therefore give a different identity for
        // an online copy.
        long identity = Utils.calculateIdentity(aggregator.getLong(DATE_MODIFIED) * 1000,
                aggregator.getInt(ORIENTATION), aggregator.getString(HIGH_RES_URI));
        return identity;
    }

    /**
     * Create an identity for an item.
     *
     * @param aggregator The Aggregator to use.
     * @return An identity for the supplied Aggregator's current position.
     */
    public static long createIdentity(Aggregator aggregator) {
        // The modification time is multiplied by 1000 before hashing. Changing that factor, or
        // which column is used, changes every identity this produces.
        long identity = Utils.calculateIdentity(aggregator.getLong(DATE_MODIFIED) * 1000,
                aggregator.getInt(ORIENTATION), aggregator.getString(DATA));
        return identity;
    }

    /**
     * Create an instance of AlbumItem based on the current position of the supplied Aggregator,
     * using the default static set of ContentFlags.
     *
     * @param context The context.
     * @param aggregator The Aggregator to use.
     * @return An instance of AlbumItem based on the supplied Aggregator.
     */
    public static AlbumItem createItem(Context context, Aggregator aggregator) {
        // Delegates with the shared empty flag set.
        return createItem(context, aggregator, sFlags);
    }

    /**
     * Create an instance of AlbumItem based on the current position of the supplied Aggregator.
     *
     * @param context The context.
     * @param aggregator The Aggregator to use.
     * @param contentFlags  The flags that control item creation logic.
     * @return An instance of AlbumItem based on the supplied Aggregator.
     */
    public static AlbumItem createItem(Context context, Aggregator aggregator, Set<ContentFlags> contentFlags) {
        // A missing ID column reads as -1, which is what keeps a row off the local MediaStore
        // branch.
        long id = aggregator.getLong(ID, -1);
        boolean highResUrl = aggregator.exists(HIGH_RES_URI);
        String data = aggregator.getString(DATA);
        // An empty default is used so the comparison never sees null when the authority column is
        // absent.
        boolean socialCloud = SocialCloudProvider.AUTHORITY.equals(aggregator.getString(Indices.AUTHORITY, ""));
        boolean cloudMediaIntent = AlbumMediaStore.CloudMedias.isContentUri(context,
                aggregator.getString(CONTENT_URL, ""));

        AlbumItem item;
        // The branches are tested in order, and the first match wins. A row with an ID from the
        // social cloud authority goes to the social cloud builder, not the local one. A row with
        // no ID but a cloud-media content URL goes to the cloud builder, even if DATA is an
        // absolute path. Only after those checks does an absolute DATA path pick the file builder,
        // then a high-res URI picks the online builder. Anything left is treated as a local intent
        // URI.
        if (id != -1 && !socialCloud) {
            item = createLocalAlbumItem(aggregator, contentFlags);
        } else if (socialCloud) {
            item = createSocialCloudAlbumItem(context, aggregator);
        } else if (cloudMediaIntent) {
            item = createCloudMediaIntentAlbumItem(aggregator, contentFlags);
        } else if (data.startsWith("/")) {
            item = createFileUriAlbumItem(aggregator);
        } else if (highResUrl) {
            item = createOtherOnlineIntentAlbumItem(aggregator);
        } else {
            item = createOtherLocalIntentAlbumItem(context, aggregator);
        }

        // Applied after every builder, so menu support is added to all item kinds unless
        // HIDE_MENU_OPTIONS is set.
        if (!contentFlags.contains(ContentFlags.HIDE_MENU_OPTIONS)) {
            item.addActionSupport(MENU_SUPPORT);
        }
        return item;
    }

    /**
     * Builds an item for a MediaStore-backed row. setItemParams grants the broad action set, and
     * the checks after it only remove actions, so DRM, image-sequence and private restrictions
     * always win over the defaults.
     */
    private static AlbumItem createLocalAlbumItem(Aggregator aggregator, Set<ContentFlags> contentFlags) {
        long id = aggregator.getLong(ID, -1);
        String data = aggregator.getString(DATA);
        String mimeType = aggregator.getString(MIME_TYPE);
        long dateModified = aggregator.getLong(DATE_MODIFIED);
        int orientation = aggregator.getInt(ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        boolean isImage = mediaType == MediaType.IMAGE;

        AlbumItem item = AlbumItem.newLocalInstance(data, mimeType, dateModified,
                aggregator.getInt(WIDTH, 0), aggregator.getInt(HEIGHT, 0), orientation, mediaType);
        // Images and videos get their MediaStore content URI from different tables, chosen by
        // createMediaType. Every non-image goes to the video table. Example: ID 42 for a video
        // gives the video external content URI with 42 appended.
        item.setContentUri(ContentUris.withAppendedId(isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));

        setItemParams(aggregator, contentFlags, item);

        // Set here for every local row, including file types where setItemParams did not set a
        // bucket.
        item.setBucketId(aggregator.getString(BUCKET_ID));

        // setItemParams has already copied IS_DRM into the item, so this reads the column value.
        if (item.isDrm()) {
            boolean isDcf = "dcf".equalsIgnoreCase(FileUtils.getFileExtensionFromPath(data));
            if (!isDcf) {
                // Only DRM files with the .dcf extension may be shared.
                item.removeActionSupport(SHARE);
                item.removeActionSupport(SHARE_SOUND_PHOTO);
                item.removeActionSupport(SHARE_BURST_PHOTO);
            }
            // Geotag editing and rotation are removed for every DRM file, whether or not it is a
            // dcf file.
            item.removeActionSupport(EDIT_GEOTAG);
            item.removeActionSupport(ROTATE);
        }

        SomcMediaType somcMediaType = item.getSomcMediaType();
        if (somcMediaType == SomcMediaType.BURST_COVER
                || somcMediaType == SomcMediaType.BURST_IMAGE
                || somcMediaType == SomcMediaType.TIMESHIFT_COVER) {
            // Do not allow photo editing for burst and timeshift images.
            item.removeActionSupport(EDIT_PHOTO);
        }

        // Runs last, so a private item loses sharing, editing, slideshow and related actions even
        // when earlier steps granted them. Delete, hide, geotag display and details stay.
        if (item.isPrivate()) {
            // Remove some actions from private items.
            item.removeActionSupport(AlbumItemActions.ATTACH);
            item.removeActionSupport(AlbumItemActions.DOWNLOAD);
            item.removeActionSupport(AlbumItemActions.EDIT_PHOTO);
            item.removeActionSupport(AlbumItemActions.EDIT_VIDEO);
            item.removeActionSupport(AlbumItemActions.NAMETAG);
            item.removeActionSupport(AlbumItemActions.PRINT);
            item.removeActionSupport(AlbumItemActions.RATE);
            item.removeActionSupport(AlbumItemActions.ROTATE);
            item.removeActionSupport(AlbumItemActions.SAVE_BURST_SEPERATELY);
            item.removeActionSupport(AlbumItemActions.SENSME_SLIDESHOW);
            item.removeActionSupport(AlbumItemActions.SHARE);
            item.removeActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO);
            item.removeActionSupport(AlbumItemActions.SHARE_BURST_PHOTO);
            item.removeActionSupport(AlbumItemActions.SLIDESHOW);
            item.removeActionSupport(AlbumItemActions.THROW);
            item.removeActionSupport(AlbumItemActions.CREATE_BURST_ANIMATION);
        }
        return item;
    }

    /**
     * Create an instance of MediaType based on the current position of the supplied Aggregator.
     *
     * @param aggregator The Aggregator to use.
     * @return An instance of MediaType based on the supplied Aggregator.
     */
    public static MediaType createMediaType(Aggregator aggregator) {
        // Reads only MEDIA_TYPE and MIME_TYPE, and returns IMAGE unless the row is shown to be
        // video.
        String mimeType = aggregator.getString(MIME_TYPE);
        boolean isImage;
        if (aggregator.exists(MEDIA_TYPE)) {
            int mediaType = aggregator.getInt(MEDIA_TYPE);
            // Any media type value other than 3 counts as an image.
            isImage = mediaType != 3;
        } else {
            // Without a media type column, only a MIME type starting with "video" makes a video. A
            // null MIME type gives IMAGE.
            isImage = mimeType == null || !mimeType.startsWith("video");
        }
        return isImage ? MediaType.IMAGE : MediaType.VIDEO;
    }

    /**
     * Builds a local item for a URI handed in from outside, such as a content or document URI. The
     * item keeps that URI as its content URI.
     */
    private static AlbumItem createOtherLocalIntentAlbumItem(Context context, Aggregator aggregator) {
        String data = aggregator.getString(DATA);
        Uri uri = Uri.parse(data);

        String mimeType = aggregator.getString(MIME_TYPE);
        long dateModified = aggregator.getLong(DATE_MODIFIED);
        int orientation = aggregator.getInt(ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        boolean isImage = mediaType == MediaType.IMAGE;
        int width = aggregator.getInt(WIDTH, 0);
        int height = aggregator.getInt(HEIGHT, 0);
        boolean sendThrowAction = false;
        // For a document URI that resolves to a file, the item's data becomes the filesystem path
        // and throw is enabled. Other URIs keep the raw URI string as data and get no throw
        // action.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            Uri fileUri = DocumentProviderUtils.convertDocumentUriToFileUri(context, uri);
            if ("file".equals(fileUri.getScheme())) {
                data = fileUri.getPath();
                sendThrowAction = true;
            }
        }

        AlbumItem item = AlbumItem.newLocalInstance(data, mimeType, dateModified, width, height, orientation, mediaType);
        item.setContentUri(uri);
        // SAVE is granted to every item built here, and slideshow only to images.
        item.addActionSupport(SAVE);
        if (isImage) {
            item.addActionSupport(SLIDESHOW);
        }
        if (sendThrowAction) {
            item.addActionSupport(THROW);
        }
        return item;
    }

    /**
     * Builds an online item for rows that have a high-res URI but no ID, no social cloud
     * authority, no cloud-media content URL, and DATA that does not start with "/". Only download
     * and, for images, slideshow are granted.
     */
    private static AlbumItem createOtherOnlineIntentAlbumItem(Aggregator aggregator) {
        String data = aggregator.getString(DATA);
        String mimeType = aggregator.getString(MIME_TYPE);
        long dateModified = aggregator.getLong(DATE_MODIFIED);
        int orientation = aggregator.getInt(ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        boolean isImage = mediaType == MediaType.IMAGE;
        OnlineMetadata onlineMetadata = getOnlineMetadata(aggregator);
        String highResUrl = aggregator.getString(HIGH_RES_URI);
        String contentUrl = aggregator.getString(CONTENT_URL, highResUrl);

        AlbumItem item = AlbumItem.newOnlineInstance(data, highResUrl, contentUrl, mimeType, dateModified, orientation,
                mediaType, onlineMetadata);
        item.setContentUri(Uri.parse(data));

        item.addActionSupport(DOWNLOAD);

        if (isImage) {
            item.addActionSupport(SLIDESHOW);
        }
        return item;
    }

    /**
     * Builds an item for social cloud rows. The content URI is the social cloud photos URI with
     * the row ID appended.
     */
    private static AlbumItem createSocialCloudAlbumItem(Context context, Aggregator aggregator) {
        long id = aggregator.getLong(ID, -1);
        String data = aggregator.getString(DATA);
        String mimeType = aggregator.getString(MIME_TYPE);
        long dateModified = aggregator.getLong(DATE_MODIFIED);
        int orientation = aggregator.getInt(ORIENTATION, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        boolean isImage = mediaType == MediaType.IMAGE;
        OnlineMetadata onlineMetadata = getOnlineMetadata(aggregator);
        String highResUrl = aggregator.getString(HIGH_RES_URI);
        String contentUrl = aggregator.getString(CONTENT_URL, highResUrl);
        long dateTaken = aggregator.getLong(DATE_TAKEN);

        AlbumItem item = AlbumItem.newOnlineInstance(data, highResUrl, contentUrl, mimeType, dateModified, orientation,
                mediaType, onlineMetadata);
        item.setContentUri(ContentUris.withAppendedId(Photos.CONTENT_URI, id));
        item.setDateTaken(dateTaken);

        // Download depends on the content URL, which falls back to the high-res URL, being either
        // an http(s) URL or a social cloud URI.
        if (isDownloadableItem(item)) {
            item.addActionSupport(DOWNLOAD);
        }

        // Videos from the social cloud get only the download action here, plus menu support added
        // by createItem.
        if (isImage) {
            item.addActionSupport(SHARE);
            item.addActionSupport(ATTACH);
            item.addActionSupport(THROW);
            item.addActionSupport(SLIDESHOW);
            // The music slideshow is offered only when the online variant is available on this
            // device.
            if (MusicSlideshowUtil.isOnlineMusicSlideshowAvailable(context)) {
                item.addActionSupport(SENSME_SLIDESHOW);
            }
        }
        return item;
    }

    /**
     * Get the aspect ratio of the supplied Aggregator, I.e. images with height bigger than width has aspect ratio < 1,
     * images with width bigger than height has aspect ratio > 1, and 1 if width or height is 0.
     *
     * @param aggregator The Aggregator to use.
     * @return The aspect ratio (width/height) that's adjusted for image orientation.
     */
    public static float getAspectRatio(Aggregator aggregator) {
        // Width or height of 0 returns 1 before orientation is read, so an unknown size never
        // divides by zero.
        float width = aggregator.getFloat(WIDTH);
        float height = aggregator.getFloat(HEIGHT);
        if (width == 0 || height == 0) {
            return 1f;
        }
        int orientation = aggregator.getInt(ORIENTATION);
        // At 0 or 180 degrees the stored size is used as-is. Any other orientation swaps the
        // ratio. Example: width 4000, height 3000 gives 1.333 at 0 degrees and 0.75 at 90 degrees.
        if (orientation == 0 || orientation == 180) {
            return width / height;
        }

        return height / width;
    }

    /**
     * Collects the online columns into one OnlineMetadata. Absent columns become -1, false, an
     * empty string or 0, except the icon URL, which stays null when the ICON_URI column is
     * missing.
     */
    private static OnlineMetadata getOnlineMetadata(Aggregator aggregator) {
        int albumType = aggregator.getInt(ALBUM_TYPE, NO_IX);
        long rowId = aggregator.getLong(ID, -1);
        long albumId = aggregator.getLong(ALBUM_ID, -1);
        boolean isOriginal = aggregator.getIntBoolean(IS_ORIGINAL, false);
        String albumOniId = aggregator.getString(ALBUM_ONLINE_ID, "");
        String mediaOniId = aggregator.getString(MEDIA_ONLINE_ID, "");
        String title = aggregator.getString(TITLE, "");
        String userName = aggregator.getString(USER_NAME, "");
        String iconUrl = aggregator.exists(ICON_URI) ? aggregator.getString(ICON_URI) : null;
        long iconDateChanged = aggregator.getLong(ICON_DATE_CHANGED, 0l);
        // The user ID passed to OnlineMetadata is read from the AUTHORITY column.
        String userId = aggregator.getString(AUTHORITY, "");
        boolean existLocally = aggregator.getIntBoolean(EXIST_LOCALLY, false);
        return new OnlineMetadata(title, userId, albumOniId, albumType, mediaOniId, isOriginal, userName, iconUrl,
                iconDateChanged, rowId, albumId, existLocally);
    }

    /**
     * Checks whether or not this item can be downloaded.
     *
     * @param item AlbumItem to check downloadability on.
     * @return True if download is applicable, false otherwise.
     */
    public static boolean isDownloadableItem(AlbumItem item) {
        // A null content URL always means not downloadable.
        String contentUrl = item.getContentUrl();
        if (contentUrl != null) {
            // This is a prefix match against the social cloud content URI, so any URI under that
            // provider qualifies.
            boolean isSocialCloudUrl = contentUrl.startsWith(SocialCloudProvider.CONTENT_URI.toString());
            boolean isHttpSchemeUrl = Utils.isHttpScheme(contentUrl);
            return isHttpSchemeUrl || isSocialCloudUrl;
        }
        return false;
    }

    /**
     * Sets all necessary item params.
     *
     * @param aggregator The Aggregator to use.
     * @param contentFlags The flags that control item creation logic.
     * @param item The AlbumItem to be updated.
     */
    private static void setItemParams(Aggregator aggregator, Set<ContentFlags> contentFlags, AlbumItem item) {
        // Fills a local item's metadata, maps FILE_TYPE to a SomcMediaType, and then decides
        // actions. The album-type switch at the end runs last, so its removals and additions
        // override the defaults granted before it.
        int albumType = aggregator.getInt(ALBUM_TYPE, NO_IX);
        MediaType mediaType = createMediaType(aggregator);
        boolean isImage = mediaType == MediaType.IMAGE;
        boolean isBurstCandidate = false;
        boolean isSoundPhoto = false;
        // Absent columns get neutral defaults. Size, duration, date and coordinates become 0, text
        // becomes empty, and the rating becomes the non-favorite score.
        item.setDateTaken(aggregator.getLong(DATE_TAKEN, 0));
        item.setFileSize(aggregator.getLong(SIZE, 0));
        item.setDuration(aggregator.getLong(DURATION, 0));
        item.setIsPrivate(aggregator.getIntBoolean(IS_PRIVATE, false));
        item.setFileHash(aggregator.getString(FILE_HASH, ""));
        item.setFileName(aggregator.getString(FILE_NAME, ""));
        item.setLatitude(aggregator.getDouble(LATITUDE, 0));
        item.setLongitude(aggregator.getDouble(LONGITUDE, 0));
        item.setRating(aggregator.getInt(USER_RATING, Ratings.NON_FAVORITE.getScore()));
        item.setIsDrm(aggregator.getIntBoolean(IS_DRM, false));
        // HDR is stored as an integer, and only a positive value marks the item as HDR.
        item.setIsHdr(Utils.isPositiveNumber(aggregator.getInt(IS_HDR, 0)));

        // Without FILE_TYPE, or with a file type not listed below, the item keeps its default
        // SomcMediaType, and neither the sound-photo nor the burst flag is set.
        if (aggregator.exists(FILE_TYPE)) {
            int somcMediaType = aggregator.getInt(FILE_TYPE);
            switch (somcMediaType) {
                case SomcFileTypes.BURST_COVER:
                    // With HIDE_IMAGE_SEQUENCE_COVER, a burst cover is shown as a plain burst
                    // image. It still counts as a burst candidate for the burst share. It will
                    // also get the save-separately action below, because that action is keyed on
                    // BURST_IMAGE.
                    if (!contentFlags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                        item.setSomcMediaType(SomcMediaType.BURST_COVER);
                        item.setBucketId(aggregator.getString(BUCKET_ID));
                    } else {
                        item.setSomcMediaType(SomcMediaType.BURST_IMAGE);
                        item.setBucketId(aggregator.getString(BUCKET_ID));
                    }
                    isBurstCandidate = true;
                    break;
                case SomcFileTypes.TIMESHIFT_COVER:
                    // Unlike a burst cover, a hidden timeshift cover gets no SomcMediaType and no
                    // bucket at all.
                    if (!contentFlags.contains(ContentFlags.HIDE_IMAGE_SEQUENCE_COVER)) {
                        item.setSomcMediaType(SomcMediaType.TIMESHIFT_COVER);
                        item.setBucketId(aggregator.getString(BUCKET_ID));
                    }
                    break;
                case SomcFileTypes.MPO:
                    // The linked file path is copied only when the column exists. An MPO row
                    // without it keeps no link path.
                    if (aggregator.exists(FILE_LINK)) {
                        item.setFileLinkPath(aggregator.getString(FILE_LINK));
                    }
                    item.setSomcMediaType(SomcMediaType.MPO_IMAGE);
                    break;
                case SomcFileTypes.SOUND_PHOTO:
                    item.setSomcMediaType(SomcMediaType.SOUND_PHOTO);
                    isSoundPhoto = true;
                    break;
                case SomcFileTypes.TIMESHIFT_VIDEO_SLOW_MOTION:
                    item.setSomcMediaType(SomcMediaType.TIMESHIFT_VIDEO_SLOW_MOTION);
                    item.setBucketId(aggregator.getString(BUCKET_ID));
                    break;
                case SomcFileTypes.TIMESHIFT_VIDEO_HIGH_FRAME_RATE:
                    item.setSomcMediaType(SomcMediaType.TIMESHIFT_VIDEO_HIGH_FRAME_RATE);
                    item.setBucketId(aggregator.getString(BUCKET_ID));
                    break;
                case SomcFileTypes.PREDICTIVE_CAPTURE_COVER:
                    item.setSomcMediaType(SomcMediaType.PREDICTIVE_CAPTURE_COVER);
                    // Group count and total size are read together, but only the count column is
                    // checked for existence.
                    if(aggregator.exists(ITEM_COUNT_IN_GROUP)){
                        item.setItemCountInGroup(aggregator.getInt(ITEM_COUNT_IN_GROUP));
                        item.setTotalItemSizeInGroup(aggregator.getLong(TOTAL_SIZE_IN_GROUP));
                    }
                    break;
                case SomcFileTypes.BURST_IMAGE:
                    item.setSomcMediaType(SomcMediaType.BURST_IMAGE);
                    item.setBucketId(aggregator.getString(BUCKET_ID));
                    break;
                case SomcFileTypes.VIDEO_SLOW_MOTION:
                    item.setSomcMediaType(SomcMediaType.SLOW_MOTION);
                    break;
                case SomcFileTypes.VIDEO_HIGH_FRAME_RATE_120F:
                    item.setSomcMediaType(SomcMediaType.HIGH_FRAME_RATE_120F);
                    break;
                case SomcFileTypes.VIDEO_SUPER_SLOW_MOTION:
                    item.setSomcMediaType(SomcMediaType.SUPER_SLOW_MOTION);
                    break;
                case SomcFileTypes.VIDEO_SUPER_SLOW_ONESHOT:
                    item.setSomcMediaType(SomcMediaType.SUPER_SLOW_ONESHOT);
                    break;
                case SomcFileTypes.AR_EFFECT:
                    item.setSomcMediaType(SomcMediaType.AR_EFFECT);
                    break;
                case SomcFileTypes.HIGHLIGHT_MOVIE:
                    item.setSomcMediaType(SomcMediaType.HIGHLIGHT_MOVIE);
                    break;

            }
        }

        // These actions are granted to every local item before any pruning by album type or by the
        // caller.
        item.addActionSupport(DELETE);
        item.addActionSupport(DISPLAY_GEOTAG);
        item.addActionSupport(EDIT_GEOTAG);
        item.addActionSupport(HIDE);
        item.addActionSupport(SHOW_DETAILS);
        item.addActionSupport(THROW);
        item.addActionSupport(UPLOAD);

        if (isImage) {
            item.addActionSupport(ATTACH);
            item.addActionSupport(EDIT_PHOTO);
            item.addActionSupport(NAMETAG);
            item.addActionSupport(PRINT);
            item.addActionSupport(SENSME_SLIDESHOW);
            item.addActionSupport(SLIDESHOW);
            // Animated GIFs are not offered rotation. The check uses the item's stored MIME type
            // and is an exact, case-sensitive match.
            if (!"image/gif".equals(item.getMimeType())) {
                item.addActionSupport(ROTATE);
            }
        } else {
            item.addActionSupport(EDIT_VIDEO);
        }
        if (RatingHelper.isRatingSupported()) {
            item.addActionSupport(RATE);
        }
        // As in the file-URI builder, exactly one share action is chosen. Sound photos need a
        // video encoder, and burst candidates need the animated encoder. Everything else,
        // including sound photos and bursts without their encoder, gets plain SHARE.
        if (isSoundPhoto && VideoEncoder.canEncode()) {
            item.addActionSupport(SHARE_SOUND_PHOTO);
        } else if (isBurstCandidate && AnimatedPhotoEncodeUtils.isEncoderAvailable()) {
            item.addActionSupport(SHARE_BURST_PHOTO);
        } else {
            item.addActionSupport(SHARE);
        }
        if (item.getSomcMediaType() == SomcMediaType.BURST_IMAGE) {
            item.addActionSupport(SAVE_BURST_SEPERATELY);
        }
        // Creating a burst animation needs both a visible burst cover and the animated encoder.
        if (item.getSomcMediaType() == SomcMediaType.BURST_COVER
                && AnimatedPhotoEncodeUtils.isEncoderAvailable()) {
            item.addActionSupport(CREATE_BURST_ANIMATION);
        }

        // Album-type values come from the ALBUM_TYPE column, and -1 when it is absent. Type 0
        // strips editing and management actions. Type 1 swaps delete for remove-from-album. Type 6
        // adds burst playback and drops geotag editing. Every other value leaves the actions
        // unchanged.
        switch (albumType) {
            case 0:
                item.removeActionSupport(DELETE);
                item.removeActionSupport(DISPLAY_GEOTAG);
                item.removeActionSupport(EDIT_GEOTAG);
                item.removeActionSupport(HIDE);
                item.removeActionSupport(RATE);
                item.removeActionSupport(ROTATE);
                item.removeActionSupport(SHARE_SOUND_PHOTO);
                break;
            case 1:
                item.removeActionSupport(DELETE);
                item.addActionSupport(REMOVE_FROM_ALBUM);
                break;
            case 6:
                item.addActionSupport(BURST_PLAYBACK);
                item.removeActionSupport(EDIT_GEOTAG);
                break;
            default:
                // Do nothing.
        }
    }

    /**
     * Check if high resolution image of the item at this position should be used or not.
     *
     * @param item The UiItem to check.
     * @param aggregator The Aggregator with the current position of the item to use.
     * @param isEnlarged True if the item is enlarged.
     * @return True if the high resolution image should be used, false otherwise.
     */
    public static boolean useHighRes(UiItem item, Aggregator aggregator, boolean isEnlarged) {
        // High res is used only when the row has a high-res URI, and then either the item asks for
        // quality 5 or higher or it is enlarged. Example: a requested quality of 3 on an item that
        // is not enlarged gives false, even with a high-res URI.
        return aggregator.exists(HIGH_RES_URI) && (item.getRequestedQuality() >= 5 || isEnlarged);
    }
}
