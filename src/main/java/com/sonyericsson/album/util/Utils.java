package com.sonyericsson.album.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.SimpleFileProvider;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.online.share.AlbumOnlineContract;
import com.sonyericsson.album.online.share.Provider;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.util.permission.PermissionRequestSd;
import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.GeneralSecurityException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * All purpose utility class.
 */
public final class Utils {

    /**
     * The default value of an AlbumItem identity.
     *
     * @see AlbumItem#getIdentity()
     */
    public static final int INVALID_IDENTITY = 0;

    /**
     * The action string used for broadcasting changes in
     * the Album DRM playback state.
     */
    public static final String ACTION_DRM_PHOTO_PLAYBACK_STATE_UPDATED =
            "com.velnenor.album.action.ALBUM_PLAYBACK_STATE_UPDATED";

    /**
     * The extra key used for conveying whether a DRM photo is
     * being displayed to other applications.
     */
    public static final String EXTRA_DRM_PHOTO_SHOWN =
            "com.velnenor.album.extra.DRM_PHOTO_SHOWN";

    public static final String DLNA_CDS_AUTHORITY = "com.velnenor.dlna.provider.cds";

    private static final String DATE_FORMAT = "yyyyMMdd_HHmmss";

    private static final int FALSE = 0;

    private static final int TRUE = 1;

    private static final String MMS_URI_HOST = "mms";

    private static final String GMAIL_URI_HOST = "gmail-ls";

    private static final String CALLING_CLASS = "callingClass";

    private static final String CALLING_PACKAGE = "callingPackage";
    /**
     * Private constructor. No instances of Utils should be needed.
     */
    private Utils() {
    }

    /**
     * Checks if the media storage is mounted and/or accessible.
     * @return True if mounted (and not read only)
     */
    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reports true only when the scanner query returns exactly one row and that row names the
     * "external" volume. A null cursor or any other row count gives false. The finally block
     * closes the cursor even if reading it throws.
     */
    public static boolean isMediaScannerRunning(ContentResolver contentResolver) {
        boolean mediaScannerRunning = false;

        Cursor cursor = QueryWrapper.query(contentResolver, MediaStore.getMediaScannerUri(),
                new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    mediaScannerRunning = "external".equals(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }

        return mediaScannerRunning;
    }

    /**
     * Calculates what identity to return from {@link AlbumItem#getIdentity()}. This generates
     * minimal collisions given sane inputs.
     *
     * @param mediaStoreId The MediaStore._ID
     * @param lastModifiedDate The MediaStore.DATE_MODIFIED
     * @param sourceUri The base URI, probably AlbumItem.getSourceUri()
     * @return A quite unique number to use when determining equality
     */
    public static long calculateIdentity(long mediaStoreId,
            int lastModifiedDate,
            String sourceUri) {
        Preconditions.checkNotNull(sourceUri);

        // Multiplication binds tighter than XOR, so this is (id * 31) ^ hash ^ (date * 31). A zero
        // date is replaced by 1, so with mediaStoreId 2 and date 0 the result is 62 ^ hash ^ 31.
        // Large ids wrap silently in long arithmetic.
        return mediaStoreId * 31L ^ sourceUri.hashCode() ^ (lastModifiedDate == 0 ? 1L : lastModifiedDate) * 31L;
    }

    /**
     * Tries base.ext first, then base_2.ext, base_3.ext and so on while the candidate exists. Once
     * the counter reaches 1000 the result is null, so callers must handle a null file.
     */
    public static File getUniqueDestinationFile(Context context, String outputPath,
                                                Uri uri, String mimeType) {
        FileInfo destinationFileName = getDestinationFileName(context, outputPath, uri, mimeType);
        File file = new File(destinationFileName.base + "." + destinationFileName.extension);

        int index = 2;
        while (file.exists() && index < 1000) {
            file = new File(destinationFileName.base + "_" + index + "." + destinationFileName.extension);
            index++;
        }

        if (index >= 1000) {
            file = null;
        }

        return file;
    }

    /**
     * Splits the target into a base path without the dot and an extension without it. The uri must
     * have both a host and a scheme, because neither is null-checked before equals() is called on
     * it. A null mimeType is looked up through the content resolver, and an unmapped type falls
     * back to "bin".
     */
    public static FileInfo getDestinationFileName(Context context, String outputPath,
            Uri uri, String mimeType) {
        if (mimeType == null) {
            mimeType = context.getContentResolver().getType(uri);
        }
        String extension = getFileExtensionFromMimeType(mimeType);
        if (TextUtils.isEmpty(extension)) {
            extension = "bin";
        }

        String hostname = uri.getHost();
        String scheme = uri.getScheme();
        String filename = null;

        // MMS and Gmail hosts get a fixed prefix, and the timestamp below is appended to it.
        if (hostname.equals(MMS_URI_HOST)) {
            filename = outputPath + "/mms_";
        } else if (hostname.equals(GMAIL_URI_HOST)) {
            filename = outputPath + "/gmail_";
        } else if (scheme.equals("http") || scheme.equals("https")) {
            String lastPathSegment = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(lastPathSegment)) {
                int index = lastPathSegment.lastIndexOf('.');
                // A trailing dot or no dot keeps the whole segment as the name, together with the
                // mime-derived extension.
                if (index >= 0 && lastPathSegment.length() > index + 1) {
                    extension = lastPathSegment.substring(index + 1);
                    // Only this branch drops the separator for an empty outputPath; the other
                    // branches still add a leading "/".
                    if ("".equals(outputPath)) {
                        filename = lastPathSegment.substring(0, index);
                    } else {
                        filename = outputPath + "/" + lastPathSegment.substring(0, index);
                    }
                } else {
                    filename = outputPath + "/" + lastPathSegment;
                }
            } else {
                filename = outputPath + "/";
            }
        } else {
            filename = outputPath + "/";
        }

        // Web names already come from the URL. Every other source gets a yyyyMMdd_HHmmss stamp,
        // formatted with Locale.US so the digits stay ASCII under any device locale.
        if (scheme.equals("http") || scheme.equals("https")) {
            //Skip timestamp, we already have a name
        } else {
            // Append time stamp
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT,
                    Locale.US);
            Date date = new Date(System.currentTimeMillis());
            filename += simpleDateFormat.format(date);
        }

        return new FileInfo(filename, extension);
    }

    /**
     * Matching ignores case. Null or unlisted types give "". Keep this list in step with
     * getMimeTypeFromFileExtension.
     */
    public static String getFileExtensionFromMimeType(String contentType) {
        String type = "";
        if(contentType != null) {
            if (contentType.equalsIgnoreCase("image/jpeg")) {
                type = "jpg";
            } else if (contentType.equalsIgnoreCase("image/png")) {
                type = "png";
            } else if (contentType.equalsIgnoreCase("image/bmp")) {
                type = "bmp";
            } else if (contentType.equalsIgnoreCase("image/gif")) {
                type = "gif";
            } else if (contentType.equalsIgnoreCase("image/tiff")) {
                type = "tif";
            } else if (contentType.equalsIgnoreCase("image/webp")) {
                type = "webp";
            } else if (contentType.equalsIgnoreCase("image/mpo")) {
                type = "mpo";
            } else if (contentType.equalsIgnoreCase("video/mp4")) {
                type = "mp4";
            }
        }
        return type;
    }

    /**
     * Only the short forms map, so "jpeg" and "tiff" give "" rather than a type.
     */
    public static String getMimeTypeFromFileExtension(String extension) {
        String type = "";
        if (!TextUtils.isEmpty(extension)) {
            if (extension.equalsIgnoreCase("jpg")) {
                type = "image/jpeg";
            } else if (extension.equalsIgnoreCase("png")) {
                type = "image/png";
            } else if (extension.equalsIgnoreCase("bmp")) {
                type = "image/bmp";
            } else if (extension.equalsIgnoreCase("gif")) {
                type = "image/gif";
            } else if (extension.equalsIgnoreCase("tif")) {
                type = "image/tiff";
            } else if (extension.equalsIgnoreCase("webp")) {
                type = "image/webp";
            } else if (extension.equalsIgnoreCase("mpo")) {
                type = "image/mpo";
            } else if (extension.equalsIgnoreCase("mp4")) {
                type = "video/mp4";
            }
        }
        return type;
    }

    /**
     * base is the full path up to the dot; extension has no dot. The path is base + "." +
     * extension.
     */
    public static class FileInfo {
        public final String base;
        public final String extension;

        public FileInfo(String base, String extension) {
            this.base = base;
            this.extension = extension;
        }
    }

    public static void sendMirroringBroadcast(Context context, boolean shown) {
        // Nothing is sent unless the MIRROR_LINK dependency is available.
        if (DependencyManager.isAvailable(context, AlbumDependency.MIRROR_LINK)) {
            Intent intent = new Intent();
            intent.setAction(Utils.ACTION_DRM_PHOTO_PLAYBACK_STATE_UPDATED);
            intent.putExtra(Utils.EXTRA_DRM_PHOTO_SHOWN, shown);
            context.sendBroadcast(intent);
        }
    }

    public static boolean hasNetworkConnectivity(final Context context) {
        boolean connected = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked; with no active network the result is false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            connected = info.isConnected();
        }
        return connected;
    }

    /**
     * Joins with ", "; for example {1, 2, 3} gives "1, 2, 3". A null or empty array gives "".
     */
    public static String arrayToCommaSeparatedString(final int[] array) {
        final StringBuilder res = new StringBuilder();
        if (array != null) {
            final int last = array.length - 1;
            for (int i = 0, n = array.length; i < n; i++) {
                res.append(array[i]);
                if (i != last) {
                    res.append(", ");
                }
            }
        }
        return res.toString();
    }

    /**
     * Produces the WHEN/THEN arms of a SQL CASE that ranks each value by its list position,
     * starting at 1. For example [7, 3] gives " WHEN 7 THEN 1 WHEN 3 THEN 2". The caller adds CASE
     * and END. For a duplicated value, SQL uses the first matching arm.
     */
    public static String arraySpecifiedOrder(final List<Integer> list) {
        final StringBuilder res = new StringBuilder();
        if (list != null) {
            for (int i = 0, n = list.size(); i < n; i++) {
                res.append(" WHEN ");
                res.append(list.get(i));
                res.append(" THEN ");
                res.append(i + 1);
            }
        }
        return res.toString();
    }

    public static String getAppLabelFromPackageName(final Context context,
            final String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // GET_DISABLED_COMPONENTS lets disabled apps still resolve. An unknown package returns
            // null.
            ApplicationInfo ai = pm.getApplicationInfo(packageName,
                    PackageManager.GET_DISABLED_COMPONENTS);
            return pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w("Could not app label", e);
            return null;
        }
    }

    /**
     * Creates a selection string to be used in ContentResolver queries from a list of Uris.
     * All uri's are added as a IN statement on the _ID column.
     * @param uris list of uris to query for.
     * @return selection string.
     */
    public static String getSelectionFromUriList(List<Uri> uris) {
        return getSelectionFromUriList(MediaStore.MediaColumns._ID, uris);
    }

    /**
     * Each id is the numeric last path segment read by ContentUris.parseId, which throws
     * NumberFormatException when that segment is not a number. For example, uris ending in 5 and 9
     * give "_id IN (5, 9)". An empty list gives "", not a clause that matches nothing.
     */
    public static String getSelectionFromUriList(String column, List<Uri> uris) {
        String selection = "";
        int size = uris.size();
        if (size > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(column).append(" IN (");
            for (int i = 0; i < size; i++) {
                builder.append(i > 0 ? ", " : "");
                builder.append(ContentUris.parseId(uris.get(i)));
            }
            builder.append(")");
            selection = builder.toString();
        }
        return selection;
    }

    /**
     * The column is always lower-case "_id" and ids are joined without spaces; for example [4, 8]
     * gives "_id IN (4,8)". The list must not be null.
     */
    public static String getSelectionFromIdList(List<Long> ids) {
        String selection = "";
        int size = ids.size();
        if (size > 0) {
            selection = "_id IN (" + TextUtils.join(",", ids) + ")";
        }
        return selection;
    }

    /**
     * For example, "it's" becomes 'it''s'. A null element becomes the literal 'null' through
     * String.valueOf.
     */
    public static String getSelectionFromStringList(String column, List<String> ids) {
        String selection = "";
        int size = ids.size();
        if (size > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(column).append(" IN (");
            for (int i = 0; i < size; i++) {
                builder.append(i > 0 ? ", " : "");
                // Single quotes are doubled so the value stays a SQL string literal
                builder.append("'").append(String.valueOf(ids.get(i)).replace("'", "''")).append("'");
            }
            builder.append(")");
            selection = builder.toString();
        }
        return selection;
    }

    /**
     * Checks if the uri scheme is http or https
     * @param uriScheme The Uri scheme.
     * @return true if the scheme is http or https, otherwise false.
     */
    public static boolean isHttpScheme(String uriScheme) {
        // Locale.US keeps lower-casing independent of the device locale. A null scheme throws.
        return uriScheme.toLowerCase(Locale.US).startsWith("http");
    }

    /**
     * Checks if a url points at online content, that is, has an http or https scheme.
     *
     * @param url The url to check, may be null.
     * @return true if the url is online content, otherwise false.
     */
    public static boolean isOnlineContent(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && isHttpScheme(scheme);
    }

    /**
     * @param context The context.
     * @return The screen size.
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        return screenSize;
    }

    /**
     * Checks if the Uri is either null or empty.
     * @param uri The uri.
     * @return True if the Uri is null or empty, otherwise false.
     */
    public static boolean isUriEmpty(Uri uri) {
        return uri == null || uri.equals(Uri.EMPTY);
    }

    /**
     * Creates a sharable {@link Uri} from an instance of {@link AlbumItem}.
     * @param item The AlbumItem to create an Uri from.
     * @return Returns the created Uri.
     */
    public static Uri createSharableUri(AlbumItem item) {
        return createSharableUri(null, item);
    }

    /**
     * Creates a sharable {@link Uri} from an instance of {@link AlbumItem}.
     * @param context The context.
     * @param item The AlbumItem to create an Uri from.
     * @return Returns the created Uri.
     */
    public static Uri createSharableUri(Context context, AlbumItem item) {
        // The item needs SHARE, SHARE_SOUND_PHOTO or SHARE_BURST_PHOTO support; otherwise the
        // result is null.
        if (item != null && (item.hasActionSupport(AlbumItemActions.SHARE)
                || item.hasActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO)
                || item.hasActionSupport(AlbumItemActions.SHARE_BURST_PHOTO))) {
            return createUriFromItem(context, item);
        }
        return null;
    }

    /**
     * Creates an attachable {@link Uri} from an instance of {@link AlbumItem}.
     * @param item The AlbumItem to create an attachment Uri from
     * @return Returns the created Uri.
     */
    public static Uri createAttachableUri(AlbumItem item) {
        if(item != null && item.hasActionSupport(AlbumItemActions.ATTACH)) {
            return createUriFromItem(null, item);
        }
        return null;
    }


    /**
     * Creates a throwable {@link Uri} from an instance of {@link AlbumItem}.
     * @param item The AlbumItem to create an Uri from.
     * @return Returns the created Uri.
     */
    public static Uri createThrowableUri(AlbumItem item) {
        Uri uri;
        if (item != null && item.hasActionSupport(AlbumItemActions.THROW)) {
            switch (item.getMediaType()) {
                case IMAGE: {
                    uri = item.isLocal() ? new Uri.Builder().scheme(ContentResolver.SCHEME_FILE)
                            .path(item.getFileUri()).build()
                            : createUriFromItem(null, item);
                    break;
                }
                case VIDEO:
                    // Videos are thrown as a thumbnail uri, which is null for non-local items.
                    uri = createSharableVideoThumbUri(item);
                    break;
                case UNKNOWN:
                    uri = createUriFromItem(null, item);
                    break;
                default:
                    uri = null;
                    break;
            }
        } else {
            uri = null;
        }
        return uri;
    }

    /**
     * Gives a file name from a file path.
     * @param path The file path.
     * @param itemLabelDisplayed Whether the label is displayed, default is false
     * @return The file name, including the extension only if itemLabelDisplayed is true.
     */
    public static String getFileNameFromPath(String path, boolean itemLabelDisplayed) {
        // String.split drops trailing empty parts, so "a/b/" yields "b". For example,
        // "/x/photo.jpg" gives "photo", or "photo.jpg" when the label is displayed.
        String name = path.split("/")[path.split("/").length - 1];
        if (itemLabelDisplayed) {
            return name;
        }
        // Only the last dot is cut, so "a.tar.gz" becomes "a.tar" and ".nomedia" becomes "".
        int fileExtensionIndex = name.lastIndexOf(".");
        if (fileExtensionIndex != -1) {
            name = name.substring(0, fileExtensionIndex);
        }

        return name;
    }

    public static Intent getCredentialMgrIntent() {
        // Action and package are both taken from the interface class, so they follow it if that
        // class is moved or renamed.
        Intent intent = new Intent(ICredentialManagerIpcService.class.getName());
        intent.setPackage(ICredentialManagerIpcService.class.getPackage().getName());
        intent.putExtra(CALLING_CLASS, "com.sonyericsson.album.MainActivity");
        intent.putExtra(CALLING_PACKAGE, "com.sonyericsson.album");

        return intent;
    }

    /**
     * Checks whether the given string contains only positive numbers or not.
     *
     * @param source string to be checked.
     * @return true if the string has only positive numbers, false otherwise.
     */
    public static boolean isPositiveNumber(String source) {
        // Only ASCII digits match. "0" and "007" return true, while "", "-1" and "+1" return
        // false.
        return source != null && source.matches("\\d+");
    }

    /**
     * Creates a sharable video thumbnail uri.
     *
     * @param item The item to make a sharable uri for.
     * @return The sharable uri.
     */
    private static Uri createSharableVideoThumbUri(AlbumItem item) {
        Uri uri = null;
        if (item.isLocal() && item.getMediaType() == MediaType.VIDEO) {
            StringBuilder builder = new StringBuilder();
            String encryptedMediaUrl = null;
            try {
                encryptedMediaUrl = AlbumCryptor.getInstance().encrypt(
                        item.getContentUri().toString());
            } catch (GeneralSecurityException e) {
                Logger.w("Unable to encrypt uri.", e);
            }
            if (encryptedMediaUrl != null) {
                // The path is "<VIDEO_THUMB ordinal>/<encrypted content uri>/<identity>".
                // Reordering the Provider constants changes the ordinal and thus every path built
                // here. If encryption fails, the result is null.
                builder.append(Provider.VIDEO_THUMB.ordinal()).append("/")
                        .append(encryptedMediaUrl).append("/").append(item.getIdentity());
                String string = builder.toString();
                if (!string.isEmpty()) {
                    uri = Uri.withAppendedPath(AlbumOnlineContract.CONTENT_URI, string);
                }
            }
        }
        return uri;
    }

    /**
     * Parse an {@link AlbumItem} to create an uri.
     *
     * @param context The context.
     * @param item The AlbumItem containing the information
     * @return Returns the created Uri.
     */
    private static Uri createUriFromItem(Context context, AlbumItem item) {
        StringBuilder builder = new StringBuilder();
        Uri uri = null;
        if (item.isLocal()) {
            Uri contentUri = item.getContentUri();
            switch (item.getMediaType()) {
                case IMAGE:
                case VIDEO: {
                    // File uris are exposed through the file provider
                    uri = contentUri != null && "file".equals(contentUri.getScheme())
                            ? SimpleFileProvider.getUriForFile(new File(contentUri.getPath()))
                            : contentUri;
                    break;
                }
                case UNKNOWN: {
                    if (contentUri != null && "file".equals(contentUri.getScheme())) {
                        uri = SimpleFileProvider.getUriForFile(new File(contentUri.getPath()));
                    } else {
                        Logger.d("Uknown local item media type : " + item.getMediaType());
                    }
                    break;
                }
                default: {
                    Logger.d("Uknown local item media type : " + item.getMediaType());
                }
            }
            // Local items always return here, so the provider path assembled below is built only
            // for remote images.
            return uri;
        } else {
            switch (item.getMediaType()) {
                case IMAGE: {
                    String encryptedMediaUrl = null;
                    try {
                        encryptedMediaUrl = AlbumCryptor.getInstance().encrypt(
                                item.getContentUri().toString());
                    } catch (GeneralSecurityException e) {
                        Logger.w("Unable to encrypt uri.", e);
                    }
                    if (encryptedMediaUrl != null) {
                        builder.append(Provider.SOCIAL_CLOUD.ordinal());
                        builder.append("/");
                        builder.append(encryptedMediaUrl);
                        builder.append("/");
                        // Remote images use getHighResIdentity(), whereas video thumbnails use
                        // getIdentity().
                        builder.append(item.getHighResIdentity());
                    }
                    break;
                }
                case VIDEO: {
                    Logger.d("Online video item is not supported");
                    break;
                }
                default: {
                    Logger.d("Uknown local item media type : " + item.getMediaType());
                }
            }
        }
        String appendUri = builder.toString();
        if (!appendUri.isEmpty()) {
            uri = Uri.withAppendedPath(AlbumOnlineContract.CONTENT_URI, appendUri);
        }
        return uri;
    }

    /**
     * Gets the name of folder where the file is uri is located. If this file is located
     * in the root of either the internal memory or the SD card, the root folder name will be
     * returned.
     *
     * @param context Application context.
     * @param bucket The current bucket name, may be null.
     * @param uri The uri of the file.
     * @return The name of the folder as a string.
     */
    public static String getFilteredBucket(Context context, String bucket, String uri) {
        if (bucket == null) {
            // With no bucket, the parent folder name is used; for example "/x/DCIM/a.jpg" gives
            // "DCIM". A uri with fewer than two segments gives "".
            String[] paths = uri.split(File.separator);
            if (paths.length < 2) {
                bucket = "";
            } else {
                bucket = paths[paths.length - 2];
            }
        }

        StoragePaths storagePaths = StoragePaths.getInstance(context);

        if (bucket.equals(storagePaths.getSdCardBucketName())) {
            if (uri.startsWith(storagePaths.getSdCardPath())) {
                // A file directly under a root of length n has its last separator at index n. A
                // file in any subfolder has it further right, so it keeps its folder name.
                if (uri.lastIndexOf(File.separatorChar) <= storagePaths.getSdCardPath().length()) {
                    bucket = context.getString(R.string.album_root_folder_txt);
                }
            }
        } else if (bucket.equals(storagePaths.getExtCardBucketName())) {
            String externalSDCardPath = storagePaths.getExtCardPath();
            if (uri.startsWith(externalSDCardPath)) {
                if (uri.lastIndexOf(File.separatorChar) <= externalSDCardPath.length()) {
                    bucket = context.getString(R.string.album_root_folder_txt);
                }
            }
        }

        return bucket;
    }

    /**
     * Checks whether an array is empty or not
     *
     * @param array The array to be checked.
     * @param <T> The type of the array elements.
     * @return True if the array is null or empty, otherwise false.
     */
    public static<T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Gets an application context that uses the same theme as the activity.
     *
     * @param activity The activity to get the theme from.
     * @return The ContextThemeWrapper.
     */
    public static Context getApplicationContextWithActivityTheme(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        try{
            // Reads the theme declared in the manifest, so a theme set at runtime with setTheme is
            // not picked up. An unresolvable component returns null.
            ActivityInfo activityInfo = packageManager.getActivityInfo(activity.getComponentName(), 0);
            int theme = activityInfo.theme;
            return new ContextThemeWrapper(activity.getApplicationContext(), theme);
        } catch (PackageManager.NameNotFoundException e){
            Logger.w("Name not found", e);
            return null;
        }
    }

    public static int getAttrColor(@NonNull Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to its final value.
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Gets a local date with value 0, 1970-01-01 00:00:00
     *
     * @return Default date.
     */
    public static Date getDefaultDate() {
        // This is epoch millisecond 0. java.sql.Date prints it in the default time zone, so west
        // of UTC toString shows the previous day.
        return new Date(0);
    }

    public static boolean isRawImage(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        // Matching is exact and case-sensitive, unlike the extension helpers above.
        switch (mimeType) {
            case "image/x-adobe-dng":
            case "image/x-canon-cr2":
            case "image/x-nikon-nef":
            case "image/x-nikon-nrw":
            case "image/x-sony-arw":
            case "image/x-panasonic-rw2":
            case "image/x-olympus-orf":
            case "image/x-fuji-raf":
            case "image/x-pentax-pef":
            case "image/x-samsung-srw":
                return true;
            default:
                return false;
        }
    }

    public static boolean isUndecodableRawImage(String mimeType) {
        // currently rawImage decode is supported only for DNG images
        return (isRawImage(mimeType) && !("image/x-adobe-dng").equals(mimeType));
    }

    /**
     * Checks if the drawable is an AdaptiveIconDrawable
     *
     * @param drawable The drawable
     * @return True if the drawable is AdaptiveIconDrawable, otherwise false.
     */
    public static boolean isAdaptiveIconDrawable(Drawable drawable) {
        // The version check comes first so that AdaptiveIconDrawable, which arrived with API level
        // O, is only referenced where it exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        if (!(drawable instanceof AdaptiveIconDrawable)) {
            return false;
        }
        return true;
    }

    /**
     * Prints the bitmap.
     *
     * @param context A context.
     * @param printJobName Print job name that is visible to user.
     * @param bitmapUri A local uri to bitmap
     * @throws FileNotFoundException if bitmap source does not exist.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void print(Context context, String printJobName,
                             Uri bitmapUri, int widthPx, int heightPx) throws FileNotFoundException {
        // Width and height only pick the orientation; a square image prints in portrait.
        boolean isLandscape = widthPx > heightPx;
        int orientation = (isLandscape) ? PrintHelper.ORIENTATION_LANDSCAPE
                : PrintHelper.ORIENTATION_PORTRAIT;

        PrintHelper printHelper = new PrintHelper(context);
        printHelper.setOrientation(orientation);
        printHelper.printBitmap(printJobName, bitmapUri);
    }

    /**
     * Returns the path of the first item that needs document processing, or "" when none does. The
     * "" makes the permission request below return false.
     */
    private static String getDocumentProcessingSdCardPath(List<AlbumItem> items) {
        String response = "";

        for (int i = 0; i < items.size(); i++) {
            String filePath = items.get(i).getFileUri();
            if (DocumentProviderUtils.needDocumentProcessing(new File(filePath))) {
                response = filePath;
                break;
            }
        }

        return response;
    }

    public static String getBucketId(String value) {
        // Hashes the lower-cased parent path and returns it as a decimal string that may be
        // negative; for example "/a/b.jpg" hashes "/a" to "1554". A value with no parent makes
        // getParentFile() null.
        return String.valueOf(new File(value).getParentFile().toString().toLowerCase().hashCode());
    }

    public static boolean requestSdAccessPermissionIfNecessary(@NonNull Activity activity, @NonNull List<AlbumItem> items, int requestCode) {
        return requestSdAccessPermissionIfNecessary(activity, getDocumentProcessingSdCardPath(items), requestCode);
    }

    public static boolean requestSdAccessPermissionIfNecessary(@NonNull Activity activity, @NonNull String filePath, int requestCode) {
        // Returns true only after starting the SD permission activity. The caller should then wait
        // for the result under requestCode instead of proceeding.
        if (!filePath.isEmpty() && DocumentProviderUtils.needDocumentProcessing(new File(filePath))
                && needSdAccessPermissionSetting(activity.getApplicationContext())) {
            PermissionRequestSd.startPermissionRequestSdCardActivity(activity, filePath, requestCode);
            return true;
        }

        return false;
    }

    public static boolean needSdAccessPermissionSetting(@NonNull Context context) {
        // No stored tree uri means SD access has not been granted yet.
        return (DocumentProviderUtils.getTreeUri(context) == null);
    }

    public static boolean isMapAvailable(Context context) {
        // Maps need both a release below P and the enable_map resource set to true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P &&
               context.getResources().getBoolean(R.bool.enable_map);
    }

    public static int booleanToInt(boolean value) {
        return value ? TRUE : FALSE;
    }

    /**
     * Any non-zero value, including -1 or 2, maps to true.
     */
    public static boolean intToBoolean(int value) {
        return !(value == FALSE);
    }

    public static boolean isPositiveNumber(int value) {
        return value > 0;
    }

    public static boolean isValidLocation(double latitude, double longitude) {
        final double maxLatitude = 90;
        final double minLatitude = -90;
        final double maxLongitude = 180;
        final double minLongitude = -180;
        boolean isLocationAvailable = false;
        // (0, 0) is treated as no location. Bounds are inclusive, and NaN fails every comparison,
        // so it gives false.
        if (latitude != 0 || longitude != 0) {
            if (latitude >= minLatitude && latitude <= maxLatitude && longitude >= minLongitude &&
                    longitude <= maxLongitude) {
                isLocationAvailable = true;
            }
        }
        return isLocationAvailable;
    }
}
