package com.prirevik.tile.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class FileUtil {
	public static final String VIDEO_PREFIX = "video";
	public static final String VIDEO_MP4 = "video/mp4";
	public static final String VIDEO_M4V = "video/m4v";
	public static final String VIDEO_3GPP = "video/3gpp";
	public static final String VIDEO_WEBM = "video/webm";
	public static final String VIDEO_X_FLV = "video/x-flv";
	public static final String IMAGE_GIF = "image/gif";
	public static final String IMAGE_TIFF = "image/tiff";
	public static final String IMAGE_VND_WAP_WBMP = "vnd.wap.wbmp";
	public static final String IMAGE_JPEG = "image/jpeg";
	public static final String IMAGE_PNG = "image/png";
	public static final String IMAGE_BMP = "image/bmp";
	public static final String IMAGE_X_BMP = "image/x-bmp";
	public static final String IMAGE_X_MS_BMP = "image/x-ms-bmp";
	public static final String IMAGE_X_JPS = "image/x-jps";
	public static final String IMAGE_WEBP = "image/webp";

    /**
     * Attempts to get the mime type of the file associated with the Uri
     * @param mediaUri The uri to attempt to resolve
     * @return a string with the mime type or null
     */
    public static String resolveMimeType(String mediaUri) {
        String retVal = null;

        // can throw a null pointer exception but a media uri really should not be null
        String extension = MimeTypeMap.getFileExtensionFromUrl(mediaUri);

        // When no extension comes back for the whole string, retry with only the text from the
        // last '.' onward. A string with no dot keeps the empty result.
        if (TextUtils.isEmpty(extension)) {
          int idx = mediaUri.lastIndexOf('.');
          if (idx >= 0) {
            String ext = mediaUri.substring(idx);
            extension = MimeTypeMap.getFileExtensionFromUrl(ext);
          }
        }

        // Lower-cased so the map lookup and the fallback comparisons below, which all use
        // lower-case extensions, match "JPG" as well as "jpg".
        extension = extension.toLowerCase(Locale.ROOT);
        retVal = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // Fallbacks for extensions the platform map may not list. "mpo" is reported as JPEG. Any
        // other unknown extension leaves the result null.
        if (retVal == null) {
            if (extension.equals("jps")) {
                retVal = IMAGE_X_JPS;
            } else if (extension.equals("webp")) {
                retVal = IMAGE_WEBP;
            } else if (extension.equals("webm")) {
                retVal = VIDEO_WEBM;
            } else if (extension.equals("flv")) {
                retVal = VIDEO_X_FLV;
            } else if (extension.equals("mpo")) {
                retVal = IMAGE_JPEG;
            }
        }
        return retVal;
    }
}
