/*
 * Works out the MIME type and rotation of media before it is cast, and turns a content Uri into a
 * file Uri. MIME lookups try the cheapest source first. That is the ContentResolver's declared
 * type, then an HTTP HEAD request with a file-extension fallback for web Uris, a MediaStore query
 * on the Uri path for other video, or a header-only bitmap decode of the file for images. Rotation
 * comes from EXIF for JPEG files and from the MediaStore orientation column for other files. Every
 * method is static and the class keeps no state; the MediaStore queries need read access to
 * external storage.
 */
package com.sonyericsson.album.playon.googlecast;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.ContentTypeUtils;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utils for GoogleCast.
 */
public class CastUtils {

    /**
     * Get Mime Type.
     *
     * @param context Context.
     * @param uri Uri.
     * @return Video Mime Type.
     */
    @Nullable
    public static String getVideoMimeType(@NonNull Context context, @NonNull Uri uri) {
        // A non-empty type from the provider wins outright; a null or empty string falls through
        // to the scheme-specific lookups below.
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType != null && !mimeType.isEmpty()) {
            Logger.d(LogCat.PLAY_ON, "getVideoMimeType(1)=" + mimeType);
            return mimeType;
        }

        // For http Uris the server is asked first; if it gives no image or video type, the type is
        // taken from the path extension, e.g. an http Uri whose path ends in .mp4 and whose HEAD
        // reply is text/html gets whatever Utils maps "mp4" to.
        if (Utils.isHttpScheme(uri.toString())) {
            String headMimeType = CastUtils.getMimeTypeFromHttpHeadResponse(uri);
            if (TextUtils.isEmpty(headMimeType)) {
                mimeType = Utils.getMimeTypeFromFileExtension(
                        FileUtils.getFileExtensionFromPath(uri.getPath()));
            } else {
                mimeType = headMimeType;
            }
        } else {
            // Any other scheme is looked up in MediaStore by path, so a type is only found when
            // the Uri path equals a stored file path, as with a file Uri.
            mimeType = getVideoMimeTypeFromMediaStore(context, uri);
        }
        return mimeType;
    }

    /**
     * Get the mime type of the video from MediaStore.
     *
     * @param context Context.
     * @param uri Video Uri.
     * @return Mime type of the video.
     */
    @RequiresPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    private static String getVideoMimeTypeFromMediaStore(Context context, Uri uri) {
        String medeaType = null;
        Cursor cursor = null;
        String[] proj = new String[]{MediaStore.Video.VideoColumns.MIME_TYPE};
        // The Uri path is the selection argument for an exact match on the DATA column of external
        // video.
        String[] args = new String[]{uri.getPath()};
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                    MediaStore.Video.VideoColumns.DATA + "=?", args, null);

            // Only the first matching row is read; with no row, or a null cursor, the result stays
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                medeaType = cursor.getString(cursor.getColumnIndex(
                        MediaStore.Video.VideoColumns.MIME_TYPE));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.d(LogCat.PLAY_ON, "getVideoMimeTypeFromMediaStore=" + medeaType);
        return medeaType;
    }

    /**
     * Get the mime type of the media.
     *
     * @param context Context.
     * @param uri Image Uri.
     * @return Mime type of the image.
     */
    @Nullable
    public static String getImageMimeType(@NonNull Context context, @NonNull Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType != null && !mimeType.isEmpty()) {
            Logger.d(LogCat.PLAY_ON, "getImageMimeType(1)=" + mimeType);
            return mimeType;
        }

        return getImageMimeTypeFromBitmap(context, uri);
    }

    /**
     * Treats the Uri path as a local file and decodes only the image header from it. A missing or
     * unreadable file returns null, and the stream is closed in finally only after the descriptor
     * has been used, since the decode needs it open.
     */
    @Nullable
    private static String getImageMimeTypeFromBitmap(@NonNull Context context,
            @NonNull Uri uri) {
        FileInputStream inputStream = null;
        try {
            File file = new File(uri.getPath());
            inputStream = new FileInputStream(file);
            return getImageMimeTypeFromBitmap(inputStream.getFD());
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    public static String getImageMimeType(@NonNull ParcelFileDescriptor parcelFileDescriptor) {
        // Same header-only decode on a descriptor the caller already holds; it is not closed here,
        // so the caller keeps ownership.
        return getImageMimeTypeFromBitmap(parcelFileDescriptor.getFileDescriptor());
    }

    private static String getImageMimeTypeFromBitmap(FileDescriptor fileDescriptor) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding makes BitmapFactory read just the header and fill outMimeType
        // without allocating pixels; the returned bitmap is null and is ignored.
        options.inJustDecodeBounds = true;
        options.outWidth = -1;
        options.outHeight = -1;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, new Rect(), options);
        Logger.d(LogCat.PLAY_ON, "getImageMimeTypeFromBitmap=" + options.outMimeType);
        // Null when the data is not an image format BitmapFactory recognises.
        return options.outMimeType;
    }

    /**
     * Gets the rotate angle.
     *
     * @param context Context.
     * @param uri Target Uri.
     * @param mimeType Mime type.
     * @return Rotate angle (degree).
     */
    public static int getRotate(Context context, Uri uri, String mimeType) {
        // Only file Uris are inspected, because both lookups need a filesystem path; the MIME
        // match ignores case, so "IMAGE/JPEG" also reads EXIF.
        if ("file".equals(uri.getScheme())) {
            if ("image/jpeg".equalsIgnoreCase(mimeType)) {
                return getRotateFromExifInterface(uri.getPath());
            } else {
                return getRotateFromMediaStore(context, uri.getPath());
            }
        }
        // Content, http and any other scheme report no rotation.
        return 0;
    }

    /**
     * Gets the rotate angle.
     *
     * @param context Context.
     * @param path File path name.
     * @return Rotate angle (degree).
     */
    @RequiresPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    private static int getRotateFromMediaStore(Context context, String path) {
        int rottion = 0;
        Cursor cursor = null;
        String[] proj = new String[]{ImageColumns.ORIENTATION};
        String[] args = new String[]{path};
        try {
            cursor = context.getContentResolver().query(
                    SomcMediaStoreHelper.getContentUri(), proj, ImageColumns.DATA + "=?", args,
                    null);
            // The first row whose DATA equals the path supplies ORIENTATION; no row, or a null
            // cursor, leaves 0.
            if (cursor != null && cursor.moveToFirst()) {
                rottion = cursor.getInt(cursor.getColumnIndex(ImageColumns.ORIENTATION));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rottion;
    }

    /**
     * Gets the rotate angle.
     *
     * @param path File path name.
     * @return Rotate angle (degree).
     */
    private static int getRotateFromExifInterface(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing orientation tag defaults to normal, which maps to 0 degrees.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to degrees; mirrored or transposed orientations
            // fall to the default and give 0, as does an IOException while reading the file.
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                break;
            }
        } catch (IOException ignored) {
        }
        return degree;
    }

    /**
     * Create file scheme Uri.
     *
     * @param context Context.
     * @param uri Content Uri.
     * @return File scheme Uri.
     */
    @RequiresPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public static Uri createFileUri(Context context, Uri uri) {
        Uri.Builder builder = new Uri.Builder();
        Cursor cursor = null;
        String[] proj = new String[]{MediaStore.MediaColumns.DATA};
        // The scheme is set before the query, so even when no row is found the result is a
        // file-scheme Uri, just without a path.
        builder.scheme(ContentResolver.SCHEME_FILE);
        try {
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            // The DATA column of the first row is used as the file path.
            if (cursor != null && cursor.moveToFirst()) {
                String filePath = cursor.getString(
                        cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                builder.path(filePath);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return builder.build();
    }

    private static String getMimeTypeFromHttpHeadResponse(Uri uri) {
        HttpURLConnection connection = null;
        String contentType = null;
        try {
            // getContentType sends the HEAD request and blocks until the headers arrive; caches
            // are off so the answer comes from the server.
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setUseCaches(false);
            connection.setRequestMethod("HEAD");
            contentType = connection.getContentType();
        } catch (Exception e) {
            // Any failure here, including a URL that does not open an HTTP connection, is only
            // logged and leaves contentType null.
            Logger.d(LogCat.PLAY_ON, "getMimeTypeFromHttpHeadResponse " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Only types that ContentTypeUtils classes as image or video are passed on; anything else,
        // null included, returns null so getVideoMimeType falls back to the file extension.
        if (ContentTypeUtils.isImage(contentType) || ContentTypeUtils.isVideo(contentType)) {
            return contentType;
        }
        return null;
    }
}
