package com.sonyericsson.album.online.downloader;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.text.format.Time;

import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreWrapper;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.common.util.exif.ExifManager;
import com.sonyericsson.album.online.common.UserAgentUtil;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServerApi;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A helper class that contains static methods for downloading online content.
 */
final class DownloadUtil {
    private static final String DATE_STRING = "yyyyMMdd_HHmmss";
    private static final String DOWNLOADED_CONTENT_SELECTION = "_data = ?";

    /**
     * The characters that Album cannot handle yet.
     */
    private static final String RESERVED_CHARS_REGEXP = "[|\\?*<\":>+\\[\\]/']";

    /**
     * A single occurrence of any listed character makes a name invalid, because find() is used
     * rather than a full match.
     */
    private static final Pattern RESERVED_CHARS_PATTERN = Pattern.compile(RESERVED_CHARS_REGEXP,
            Pattern.CASE_INSENSITIVE);

    /**
     * File extensions that Album supports.
     */
    private static final String FILE_EXTENSION_REGEXP = new StringBuilder("\\.jpg$")
            .append("|\\.jpeg$")
            .append("|\\.png$")
            .append("|\\.bmp$")
            .append("|\\.gif$")
            .append("|\\.tif$")
            .append("|\\.webp$")
            .append("|\\.mpo$")
            .append("|\\.wbmp$")
            .append("|\\.mp4$")
            .toString();

    /**
     * Each alternative is anchored with $, so only the final extension counts: "a.jpg.txt" fails,
     * "a.txt.jpg" passes.
     */
    private static final Pattern FILE_EXTENSION_PATTERN = Pattern.compile(FILE_EXTENSION_REGEXP);

    private DownloadUtil() {
    }

    /**
     * Gets the name of file from the given url.
     * @param context Context.
     * @param contentUrl The content url.
     * @param mimeType Mime type hint.
     * @return The name of the desired file.
     */
    static String getFileName(Context context, String contentUrl, String mimeType) {
        // Get file name
        String fileName = null;
        Utils.FileInfo fileInfo = Utils
                .getDestinationFileName(context, "", Uri.parse(contentUrl), mimeType);
        // A null base leaves the name null even when an extension exists, which sends it to the
        // date fallback.
        if (fileInfo != null && fileInfo.base != null) {
            fileName = fileInfo.base;
            if (fileInfo.extension != null) {
                fileName += "." + fileInfo.extension;
            }
        }

        // The fallback name has no extension. Locale.US keeps the digits ASCII whatever the device
        // locale.
        if (TextUtils.isEmpty(fileName)) {
            // Current date is used as file name if the file name cannot be fetched.
            SimpleDateFormat format = new SimpleDateFormat(DATE_STRING, Locale.US);
            fileName = format.format(new Date(System.currentTimeMillis()));
        }

        return fileName;
    }

    /**
     * Checks that the given filename is valid. Invalid filenames have reserved symbols like <code>:
     * / ? * </code> or unsupported file extensions.
     * @param filename The filename.
     * @return Whether the filename is valid.
     */
    static boolean isValidFilename(String filename) {
        // Null or empty is rejected first. The extension check lower-cases with Locale.US, so
        // "IMG.JPG" passes and locale-specific case rules cannot change it.
        return !TextUtils.isEmpty(filename)
                && !RESERVED_CHARS_PATTERN.matcher(filename).find()
                && FILE_EXTENSION_PATTERN.matcher(filename.toLowerCase(Locale.US)).find();
    }

    /**
     * Updates the metadata of the downloaded content.
     * @param context The Context
     * @param filePath The downloaded file path.
     * @param orgDateTaken The original date when the original file was taken.
     * @param orientation The orientation of the original file.
     * @param rating The rating of the original file.
     * @param mimeTypeHint Mime type hint.
     * @return Returns whether the update was successfully done.
     */
    @WorkerThread
    static boolean updateMetadata(Context context, String filePath, long orgDateTaken,
            int orientation, int rating, String mimeTypeHint) {
        // Make sure the file is in MediaStore
        Uri uri = MediaScannerUtil
                .scanFileSync(context.getApplicationContext(), filePath, mimeTypeHint);
        // The synchronous scan must have put the file into the media provider; without a URI there
        // is no row to update.
        if (uri == null) {
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        File file = new File(filePath);
        String fileName = file.getName();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // An EXIF date in the file wins. Otherwise the original date is written into the file's
        // EXIF and used as date taken, so both agree.
        Long dateTime = ExifManager.getDateTime(filePath);
        long dateTaken;
        if (dateTime != null) {
            dateTaken = dateTime.longValue();
        } else {
            ExifManager.setDateTime(context, filePath, orgDateTaken);
            Time time = new Time(Time.getCurrentTimezone());
            time.set(orgDateTaken);
            time.switchTimezone("UTC");
            dateTaken = time.toMillis(false);
        }

        values.put("title", fileName);
        values.put("datetaken", dateTaken);
        values.put("_size", Long.valueOf(file.length()));
        values.put("orientation", orientation);
        // The userrating column is only written where the provider reports support for it.
        if (SomcMediaStoreWrapper.isUserRatingAvailable()) {
            values.put("userrating", rating);
        }

        // Rows are matched by their _data path. Success requires exactly one changed row, so zero
        // or several matches both return false.
        int count = resolver.update(SomcMediaStoreHelper.getContentUri(),
                values, DOWNLOADED_CONTENT_SELECTION, new String[] {filePath });
        return count == 1;
    }

    /**
     * Asks the PlayMemories server to answer a content request with a redirect to the content
     * itself, so that the download manager can follow it.
     *
     * @param uri The PlayMemories content uri
     * @return The uri with the redirect parameter added
     */
    public static Uri appendPmoRedirectParameter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(PlayMemoriesServerApi.QueryParameters.REDIRECT_URL, "true")
                .build();
    }

    /**
     * Adds the album user-agent header to the {@link DownloadManager.Request}.
     *
     * @param context The Context
     * @param dlRequest The download request
     */
    public static void addAlbumUserAgent(Context context, DownloadManager.Request dlRequest) {
        dlRequest.addRequestHeader("User-Agent", UserAgentUtil.getUserAgent(context));
    }
}
