package com.velnenor.picnic.thumbnailcache;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MimeTypeRecognition {

    private static final String MIME_TYPE_DEFAULT = "application/octet-stream";
    private Method mGetMimeTypeForFileMethod;

    public MimeTypeRecognition() {
        initReflections();
    }

    /**
     * Looks up the framework method once. If the class or method is absent, the field stays null
     * and every lookup uses the fallback in getMimeType.
     */
    private void initReflections() {
        try {
            Class<?> mediaFileClass = Class.forName("android.media.MediaFile");
            mGetMimeTypeForFileMethod = mediaFileClass.getMethod("getMimeTypeForFile", String.class);
        } catch (ClassNotFoundException e) {
            // ignore
        } catch (NoSuchMethodException e) {
            // ignore
        }
    }

    /**
     * Return the MIME type for a given file path.
     *
     * This method first tries to resolve the mime type using
     * the Android framework's MediaFile functionality.
     */
    public String getMimeType(String filePath) {
        String mimeType = getMimeTypeOrNullUsingMediaFile(filePath);
        // From Android Q, a generic octet-stream result from the framework is not trusted;
        // fall back to our own knowledge about the MIME types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && mimeType != null
                && mimeType.equals(MIME_TYPE_DEFAULT)) {
            mimeType = null;
        }

        if (mimeType == null) {
            // Reached when reflection is unavailable, when the call failed, or when it returned
            // null. On Q and later it is also reached for the generic octet-stream result.
            mimeType = MediaFile.getMimeTypeForFile(filePath);
        }

        return mimeType;
    }

    /**
     * Retrieves the MIME type of the file, using reflection to access
     * the method android.media.MediaFile.getMimeTypeForFile.
     *
     * @param filePath the path of the file
     * @return the MIME type of the given file (or null)
     */
    private String getMimeTypeOrNullUsingMediaFile(String filePath) {
        String mediaFileMimeType = null;
        if (mGetMimeTypeForFileMethod != null) {
            try {
                Object[] args = new Object[1];
                args[0] = filePath;
                // The method is static, so the receiver is null. Any exception, including a
                // non-String result, gives null.
                Object ret = mGetMimeTypeForFileMethod.invoke(null, args);
                String mime = (String) ret;
                mediaFileMimeType = mime;
            } catch (IllegalArgumentException e) {
                mediaFileMimeType = null;
            } catch (IllegalAccessException e) {
                mediaFileMimeType = null;
            } catch (InvocationTargetException e) {
                mediaFileMimeType = null;
            } catch (ClassCastException e) {
                mediaFileMimeType = null;
            }
        }

        return mediaFileMimeType;
    }
}
