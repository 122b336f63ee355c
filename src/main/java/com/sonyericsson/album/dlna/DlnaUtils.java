package com.sonyericsson.album.dlna;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.album.aggregator.QueryData;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.UriData;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.dependency.Dependency;
import com.velnenor.mediacontent.ContentPlugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class for DLNA.
 */
public class DlnaUtils {

    /**
     * DatePattern concatenates these fragments, and they are applied with String.matches. The
     * whole string must therefore match, so no trailing anchor is needed.
     */
    static final String DATE_PATTERN_DATE = "^\\d{4}?[-]\\d{2}?[-]\\d{2}?";
    static final String DATE_PATTERN_DATE_AND_TIME = "^\\d{4}?[-]\\d{2}?[-]\\d{2}?T\\d{2}?[\\:]\\d{2}?[\\:]\\d{2}?";
    static final String DATE_PATTERN_CET = "CET";
    static final String DATE_PATTERN_TIME = "\\d{2}?[\\:]\\d{2}?[\\:]\\d{2}?";
    /**
     * Offsets are checked after convertTimeZone runs, so they are four digits with no colon, such
     * as +0100.
     */
    static final String DATE_PATTERN_TIMEZONE = "[+|-]\\d{4}?";
    static final String DATE_PATTERN_MILLISECONDS = "[\\.]\\d{3}?";
    static final String DATE_PATTERN_DIVIDER = "T";

    private static final String APPLICATION_DTCP_MIME_TYPE = "application/x-dtcp1";
    private static final String APPLICATION_DTCP_NONSECURE_MIME_TYPE = "application/x-dtcp1-nonsecure";
    private static final long DEFAULT_TIME = 0L;
    /**
     * Each placeholder pairs with one entry of SELECTION_ARGS in order. The three LIKE prefixes
     * keep only container, image and video classes.
     */
    private static final String SELECTION = "class like ? OR class like ? OR class like ?";
    private static final String[] DLNA_ITEM_COLUMNS = new String[]{
            "_id",
            "datetaken",
            "mimetype",
            "title",
            "thumbnail",
            "_data",
            "class",
            "is_downloadable",
            "download_mimetype"
    };
    /**
     * Indicates if a content is downloadable.
     * This value can be found in the is_downloadable column.
     */
    public static final int IS_DOWNLOADABLE = 1;
    private static final String[] SELECTION_ARGS = {
            "'container%'",
            "'item_image%'",
            "'item_video%'"
    };
    public static final String DLNA_CDS_AUTHORITY = "com.velnenor.dlna.provider.cds";

    /** Mime type the DLNA renderer picker answers to. */
    private static final String RENDERER_PICK_TYPE = "vnd.android.cursor.dir/renderer";
    /** UDN of a renderer, read and written by the picker and by {@link Output}. */
    private static final String EXTRA_DEVICE_UDN = "com.sonyericsson.dlna.intent.extra.DEVICE_UDN";
    private static final String EXTRA_SHOW_LOCAL_DEVICE =
            "com.sonyericsson.dlna.intent.extra.SHOW_LOCAL_DEVICE";
    /** Action of the DLNA application's screen that plays a set of items on a renderer. */
    private static final String ACTION_PLAY_MEDIA = "com.sonyericsson.dlna.intent.action.PLAY_MEDIA";
    private static final String EXTRA_START_INDEX = "com.sonyericsson.dlna.intent.extra.START_INDEX";
    private static final String EXTRA_START_POSITION =
            "com.sonyericsson.dlna.intent.extra.START_POSITION";

    /**
     * Tells whether DLNA push (render) is available, that is, whether renderer managers can be
     * created.
     *
     * @param context Context.
     * @return true if DLNA rendering is available.
     */
    public static boolean isDlnaAvailable(Context context) {
        return DependencyManager.isAvailable(context, Dependency.DLNA_RENDER);
    }

    /**
     * Opens the DLNA renderer picker. The picked renderer comes back in the result under the
     * DEVICE_UDN extra, the key {@link Output} reads.
     *
     * @param activity Activity that starts the picker.
     * @param fragment Fragment that gets the result, or null for the activity.
     * @param output Data of the current output (its DEVICE_UDN marks the current renderer), or null.
     * @param requestCode Request code of the result.
     */
    public static void pickRenderer(Activity activity, Fragment fragment, Bundle output,
            int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(RENDERER_PICK_TYPE);
        intent.putExtra(EXTRA_SHOW_LOCAL_DEVICE, true);
        if (output != null) {
            intent.putExtra(EXTRA_DEVICE_UDN, output.getString(EXTRA_DEVICE_UDN));
        }
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Tells whether some activity plays the given items on a DLNA renderer.
     *
     * @param context Context.
     * @param uris Items to play.
     * @param mimeType Mime type of the items.
     * @return true if an activity handles the play intent.
     */
    public static boolean isDlnaIntentAvailable(Context context, ArrayList<Uri> uris,
            String mimeType) {
        Intent intent = createPlayMediaIntent(uris, mimeType, 0, 0);
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Starts playing the given items on a DLNA renderer.
     *
     * @param context Context.
     * @param uris Items to play.
     * @param mimeType Mime type of the items.
     * @param startIndex Index of the item to start with.
     * @param startPosition Position in milliseconds to start the first item at.
     */
    public static void startDlnaMedia(Context context, ArrayList<Uri> uris, String mimeType,
            int startIndex, int startPosition) {
        Intent intent = createPlayMediaIntent(uris, mimeType, startIndex, startPosition);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Intent createPlayMediaIntent(ArrayList<Uri> uris, String mimeType,
            int startIndex, int startPosition) {
        Intent intent = new Intent(ACTION_PLAY_MEDIA);
        intent.setDataAndType(uris.get(startIndex), mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(EXTRA_START_INDEX, startIndex);
        intent.putExtra(EXTRA_START_POSITION, startPosition);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * A clone is returned so callers cannot modify the shared column array.
     */
    public static String[] getDlnaItemProjection() {
        return DLNA_ITEM_COLUMNS.clone();
    }

    public static String getDlnaImageThumbnailColumn() {
        return "thumbnail";
    }

    public static String getDlnaDeviceNameColumnName() {
        return "name";
    }

    /**
     * Constructs the DLNA download intent.
     *
     * @param item AlbumItem to download.
     * @return the DLNA download intent.
     */
    public static Intent createDownloadIntent(AlbumItem item) {
        Intent intent = new Intent("com.velnenor.mediacontent.intent.action.DOWNLOAD");
        Uri uri = item.getContentUri();
        String deviceId = item.getOnlineMetadata().getAlbumOnlineId();
        intent.setData(uri);
        intent.putExtra("authority", DLNA_CDS_AUTHORITY);
        intent.putExtra("device_id", deviceId);
        Logger.d("Dlna download intent");
        Logger.d("Data set to : " + uri);
        Logger.d("ContentActions.EXTRA_AUTHORITY set to : " + DLNA_CDS_AUTHORITY);
        Logger.d("ContentActions.EXTRA_DEVICE_ID: " + deviceId);
        return intent;
    }

    /**
     * Each DLNA server with different lib UPnP will return different
     * formats of the date time strings.
     *
     * @param dateTime Date time string.
     * @return Date time in milliseconds.
     */
    public static long getDateInMilliseconds(String dateTime) {
        // Returns 0 for null or empty input, for input that fits no pattern, and when parsing
        // fails.
        long utcTime = DEFAULT_TIME;
        if (!TextUtils.isEmpty(dateTime)) {
            // A trailing +hh:mm offset is first rewritten as +hhmm so the Z-based patterns, LONG1
            // and LONG4, can match it.
            String convertedDateTime = convertTimeZone(dateTime);
            for (DatePattern datePattern : DatePattern.values()) {

                // Length is checked before the regex as a cheap filter. The first pattern that
                // passes both checks is used.
                if (convertedDateTime.length() == datePattern.mLength
                        && convertedDateTime.matches(datePattern.mPattern)) {
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                datePattern.mFormat, Locale.getDefault());
                        Date date = simpleDateFormat.parse(convertedDateTime);
                        if (date != null) {
                            utcTime = date.getTime();
                        }
                    } catch (ParseException e) {
                        Logger.d("ParseException" + e.getMessage() + "with string "
                                + dateTime, e);
                    }
                    // The loop exits even after a ParseException, so no later pattern is tried
                    // once one has matched by shape.
                    break;
                }
            }
        }
        return utcTime;
    }

    /**
     * Changes time zone from ex. 01:00 to 0100.
     * The string has to end in [+|-]00:00.
     *
     * @param string String in format [String][+|-]00:00.
     * @return String with the colon before the last 2 digits removed, ex. 0100.
     */
    private static String convertTimeZone(String string) {
        // Example: "2012-05-01T10:20:30+01:00" is 25 characters and becomes
        // "2012-05-01T10:20:30+0100", which is 24 characters and fits LONG1. Any other input is
        // returned unchanged.
        int length = string.length();
        // At least six characters are needed to keep charAt(length - 6) in range.
        if (length >= 6) {
            if (string.charAt(length - 3) == ':'
                    && (string.charAt(length - 6) == '+' || string.charAt(length - 6) == '-')) {
                // Removes the colon at length - 3 and keeps the last two digits.
                String firstPartOfString = string.substring(0, length - 3);
                String lastPartOfString = string.substring(length - 2);
                string = firstPartOfString.concat(lastPartOfString);
            }
        }
        return string;
    }

    /**
     * Creates {@link UriData} array with DLNA content provider's content URI for images and videos.
     *
     * @param deviceName Id of the DLNA device.
     * @return the array with the {@link UriData} Instances.
     */
    public static UriData[] createUriData(String deviceName) {
        // The array is indexed by DLNA_ITEM_TYPE ids, so those ids must be unique and lie in
        // 0..values().length - 1.
        UriData[] uriDatas = new UriData[DLNA_ITEM_TYPE.values().length];
        UriData uriDataImage;
        UriData uriDataVideo;
        if (!TextUtils.isEmpty(deviceName)) {
            uriDataImage = new UriData(ContentPlugin.Items.getUri(DLNA_CDS_AUTHORITY,
                    "image", deviceName));
            uriDataVideo = new UriData(ContentPlugin.Items.getUri(DLNA_CDS_AUTHORITY,
                    "video", deviceName));
        } else {
            // With no device name, both slots hold UriData.EMPTY rather than null.
            uriDataImage = UriData.EMPTY;
            uriDataVideo = UriData.EMPTY;
        }
        uriDatas[DLNA_ITEM_TYPE.IMAGE.getId()] = uriDataImage;
        uriDatas[DLNA_ITEM_TYPE.VIDEO.getId()] = uriDataVideo;
        return uriDatas;
    }

    /**
     * A null mimeType returns false, because equals is called on the constants.
     */
    public static boolean isDtcpIpContent(String mimeType) {
        return APPLICATION_DTCP_MIME_TYPE.equals(mimeType) || APPLICATION_DTCP_NONSECURE_MIME_TYPE.equals(mimeType);

    }

    public static QueryData getQueryData(Context context, String deviceId) {
        return getQueryData(context, deviceId, null);
    }

    /**
     * Constructs a the QueryData for querying DLNA device and its content.
     *
     * @param context  the context to get the selection.
     * @param deviceId device online id
     * @param containerId containerId
     * @return the QueryData needed for performing a query on a DLNA source.
     */
    public static QueryData getQueryData(Context context, String deviceId, String containerId) {
        // Without video support, selection and selectionArgs stay null, and getQueryUri asks for
        // image content only.
        String selection = null;
        String[] selectionArgs = null;
        Uri queryUri = getQueryUri(context, deviceId, containerId);
        if (isVideoSupported(context)) {
            selection = SELECTION;
            // A clone is passed so that changes made through QueryData cannot reach the shared
            // constant.
            selectionArgs = SELECTION_ARGS.clone();
            queryUri = queryUri.buildUpon().appendQueryParameter("remove_music_root", "true").build();
        }
        return new QueryData(queryUri, getDlnaItemProjection(), selection, selectionArgs, "class");
    }

    public static Uri getQueryUri(Context context, String deviceId) {
        return getQueryUri(context, deviceId, null);
    }

    public static Uri getQueryUri(Context context, String deviceId, String containerId) {
        // This must agree with getQueryData, which adds the class filter only when video is
        // supported.
        String contentType = isVideoSupported(context) ? null : "image";
        Uri uri;
        // A null or empty containerId selects the overload that takes no container.
        if (TextUtils.isEmpty(containerId)) {
            uri = ContentPlugin.Items.getUri(DLNA_CDS_AUTHORITY, contentType, deviceId);
        } else {
            uri = ContentPlugin.Items.getUri(DLNA_CDS_AUTHORITY, contentType, deviceId, containerId);
        }
        return uri;
    }

    private static boolean isVideoSupported(Context context) {
        return DependencyManager.isAvailable(context, AlbumDependency.DLNA_VIDEO_SUPPORT);
    }

    /**
     * Types of items that can exist in DLNA.
     * Ids are used in arrays.
     */
    public enum DLNA_ITEM_TYPE {
        /**
         * Ids index arrays such as the one in createUriData, so keep them starting at 0 and
         * contiguous.
         */
        IMAGE(0), VIDEO(1);

        private final int mId;

        private DLNA_ITEM_TYPE(int id) {
            mId = id;
        }

        /**
         * Returns the Id used in arrays using this type.
         *
         * @return the Id used in arrays using this type.
         */
        public int getId() {
            return mId;
        }
    }

}
