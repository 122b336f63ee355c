package com.sonyericsson.album.video.common;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * {@code PathUtils} provides the static methods to get path from uri.
 */
public class PathUtils {

    /**
     * The prefix string of the file/folder name of the preload content.
     */
    public static final String PRELOAD_CONTENT_PREFIX = "preload_";
    /**
     * The primary shared storage path of the device.
     */
    private static final String INTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * The default preload content directory name, relative to the path
     * {@link #INTERNAL_STORAGE_PATH}.
     */
    private static final String PRELOAD_CONTENT_DIRECTORY = Environment.DIRECTORY_MOVIES;

    /**
     * The default constructor.
     */
    private PathUtils() {
    }

    /**
     * Returns a {@link Uri} with the extension of the given {@link Uri} replaced.
     *
     * @param contentUri The Content {@link Uri} to convert.
     * @param newExt The new extension.
     * @return The converted {@link Uri} or null if it's impossible to convert.
     */
    public static Uri changeUriExtension(Uri contentUri, String newExt) {
        if (contentUri == null || newExt == null) {
            return null;
        }
        final String scheme = contentUri.getScheme();
        if (scheme == null || !scheme.equals(ContentResolver.SCHEME_FILE)) {
            return null;
        }
        final String path = contentUri.getPath();
        if (path == null) {
            return null;
        } else {
            final int lastDot = path.lastIndexOf(".");
            if (lastDot == -1) {
                return null;
            } else {
                // Everything from the last dot on is replaced, so newExt must carry its own dot.
                // "/a/b.mp4" with ".srt" gives "/a/b.srt", but with "srt" it gives "/a/bsrt".
                final File newfile = new File(path.substring(0, lastDot) + newExt);
                return Uri.fromFile(newfile);
            }
        }
    }

    /**
     * Returns a {@link File} from the given {@link Uri}.
     *
     * @param contentUri The Content {@link Uri} to convert.
     * @return The {@link File} or null if it's impossible to convert.
     */
    public static File getFile(Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        final String scheme = contentUri.getScheme();
        if (scheme == null || !scheme.equals(ContentResolver.SCHEME_FILE)) {
            return null;
        }
        final String path = contentUri.getPath();
        // An empty path is treated the same as a missing one.
        if (TextUtils.isEmpty(path)) {
            return null;
        } else {
            return new File(path);
        }

    }

    /**
     * Checks if the given ext exist for the given {@link Uri}. For example,
     * checks if an SRT subtitle exist for a media with URI
     * file_uri_string.mp4.
     *
     * @param contentUri The Content {@link Uri} to use in the search.
     * @param ext The extension of the file to look for.
     * @return True if the file exist else false.
     */
    public static boolean hasExtraFile(Uri contentUri, String ext) {
        // A null or non-file URI, or a path without a dot, gives false rather than throwing.
        final Uri subtitleUri = changeUriExtension(contentUri, ext);
        return (subtitleUri != null) && (new File(subtitleUri.getPath()).exists());
    }

    /**
     * Checks whether the uri is under preload content directory or not.
     *
     * @param context the Context, should not be null.
     * @param uri the Uri string of video content.
     * @return true if the video is in preload content directory, otherwise
     *         false.
     */
    public static boolean isPreloadContent(Context context, String uri) {
        if (context == null) {
            throw new IllegalArgumentException("context is not allowed to be null");
        }
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        String lastPathSegment = Uri.parse(uri).getLastPathSegment();
        // The prefix check runs first, so names without "preload_" never reach the directory
        // comparison.
        if (TextUtils.isEmpty(lastPathSegment) || !lastPathSegment.startsWith(PRELOAD_CONTENT_PREFIX)) {
            return false;
        }
        // Drops the last segment and the separator before it: "/sdcard/Movies/preload_a.mp4" gives
        // "/sdcard/Movies". The string is compared as a plain path, so a value that still holds a
        // scheme prefix cannot match.
        String filepath = uri.substring(0, uri.length() - lastPathSegment.length() - 1);
        String directoryPath = getPreloadContentDirectoryPath();
        // This is exact string equality, so files in subfolders of the preload directory do not
        // count.
        return !TextUtils.isEmpty(directoryPath) && directoryPath.equals(filepath);
    }

    /**
     * Returns the preload content directory path.
     *
     * @return the preload content directory path.
     */
    private static String getPreloadContentDirectoryPath() {
        // Primary shared storage path joined with the Movies directory name.
        return INTERNAL_STORAGE_PATH + "/" + PRELOAD_CONTENT_DIRECTORY;
    }
}
