package com.sonyericsson.album.online;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handles downloading files.
 */
public abstract class Downloader {
    /**
     * SimpleDateFormat pattern for the fallback name, 15 characters: 8 date digits, "_", then 6
     * time digits.
     */
    private static final String DATE_STRING = "yyyyMMdd_HHmmss";

    /**
     * Context.
     */
    public final Context mContext;

    /**
     * URL to download item from.
     */
    public final String mUrl;

    /**
     * @param context Context.
     * @param url The address to download the file from.
     */
    public Downloader(final Context context, final String url) {
        mContext = context;
        mUrl = url;
    }

    /**
     * Starts a single file download.
     *
     * @param showConfirmationDialog <code>true</code> if a confirmation dialog should be shown before downloading file,
     *                               otherwise <code>false</code>.
     */
    public abstract void singleDownload(boolean showConfirmationDialog);

    /**
     * Gets a file name for the download, derived from the download address and the mime-type.
     * If no name can be derived, the current date and time is used as the file name.
     *
     * @param url The address to download the file from.
     * @param mimeType The file mime-type.
     * @return The full file name of the item.
     */
    public String getFileName(String url, String mimeType) {
        String fileName = null;
        Uri uri = Uri.parse(url);

        Utils.FileInfo fileInfo = Utils.getDestinationFileName(mContext, "", uri, mimeType);
        // A null base means no name could be derived. The extension is added only when present, so
        // base "IMG_1" with extension "jpg" gives "IMG_1.jpg".
        if (fileInfo != null && fileInfo.base != null) {
            fileName = fileInfo.base;
            if (fileInfo.extension != null) {
                fileName += "." + fileInfo.extension;
            }
        }

        // This also catches an empty base.
        if (TextUtils.isEmpty(fileName)) {
            // No name could be derived, format the current date.
            SimpleDateFormat fmt = new SimpleDateFormat(DATE_STRING, Locale.US);
            fileName = fmt.format(new Date(System.currentTimeMillis()));
        }

        return fileName;
    }
}
