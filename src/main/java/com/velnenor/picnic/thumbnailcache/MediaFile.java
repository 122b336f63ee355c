package com.velnenor.picnic.thumbnailcache;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The image cache's own table of MIME types by file extension, used when the framework cannot
 * tell the MIME type of a file.
 */
final class MediaFile {

    private static final Map<String, String> sMimeTypes = new HashMap<String, String>();

    static {
        add("image/jpeg", "jpg", "jpeg", "jpe");
        add("image/png", "png");
        add("image/gif", "gif");
        add("image/bmp", "bmp");
        add("image/x-ms-bmp", "x-ms-bmp");
        add("image/vnd.wap.wbmp", "wbmp");
        add("image/webp", "webp");
        add("image/heif", "heic", "heif");
        add("image/x-adobe-dng", "dng");
        add("video/mp4", "mp4", "m4v");
        add("video/3gpp", "3gp", "3gpp");
        add("video/3gpp2", "3g2", "3gpp2");
        add("video/webm", "webm");
        add("video/x-matroska", "mkv");
        add("video/mp2ts", "ts");
        add("video/avi", "avi");
        add("video/quicktime", "mov");
    }

    private MediaFile() {
    }

    /**
     * Returns the MIME type of a file from its extension, ignoring case.
     *
     * @param path the path or URI of the file.
     * @return the MIME type, or null if the extension is unknown or missing.
     */
    static String getMimeTypeForFile(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        if (dot < 0 || dot < slash || dot == path.length() - 1) {
            return null;
        }
        return sMimeTypes.get(path.substring(dot + 1).toLowerCase(Locale.US));
    }

    private static void add(String mimeType, String... extensions) {
        for (String extension : extensions) {
            sMimeTypes.put(extension, mimeType);
        }
    }
}
