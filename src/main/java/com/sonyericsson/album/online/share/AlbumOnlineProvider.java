/*
 * Serves shared media to other apps through a read-only content provider. Each incoming uri goes
 * to a UriParser, which decrypts it and looks up the underlying row. The resulting UriInformation
 * drives every answer: getType and getStreamTypes report its MIME type, query turns it into a
 * one-row cursor through CursorCreator, and openFile gets a file descriptor from the album image
 * cache. That descriptor is the source file or a rendered video thumbnail, depending on the
 * provider. The parser is created in onCreate, so that must run before any other call; insert,
 * update and delete always throw.
 */
package com.sonyericsson.album.online.share;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.debug.logging.LogUtils;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.util.Preconditions;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;

import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * This ContentProvider implements the needed interface to support Android SharePicker dialog.
 */
public class AlbumOnlineProvider extends ContentProvider {

    /**
     * Used as both the width and the height bound of the video thumbnail request, so the thumbnail
     * targets a 1920 by 1920 box, with upscaling enabled below.
     */
    private static final int TARGET_VIDEO_THUMB_RESOLUTION = 1920;

    /**
     * Shared by every read path; it is set once in onCreate and not replaced afterwards.
     */
    private UriParser mUriParser;

    @Override
    public boolean onCreate() {
        mUriParser = new UriParser(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not implemented");
    }

    @Override
    public String getType(Uri uri) {
        // Stays null when the parser yields no information, and getStreamTypes relies on that null
        // to reject the uri.
        String ret = null;
        UriInformation info = mUriParser.parse(uri);
        if (info != null) {
            ret = info.getMimeType();
            if (LogUtils.isEnabled(LogCat.SHARE)) {
                Logger.d(LogCat.SHARE, "getType: " + info.toString());
            }
        } else {
            Logger.d(LogCat.SHARE, "getType: No UriInformation available!");
        }
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert is not implemented");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder, CancellationSignal signal) {
        // Stays null rather than becoming an empty cursor when the uri cannot be parsed; a parsed
        // uri always yields exactly one row.
        Cursor cursor = null;
        UriInformation info = mUriParser.parse(uri, signal);
        if (info != null) {
            if (LogUtils.isEnabled(LogCat.SHARE)) {
                Logger.d(LogCat.SHARE, getLogMessage("query: ",
                        projection, selection, selectionArgs, sortOrder)
                        + info.toString());
            }
            cursor = CursorCreator.createCursor(info, projection);
            if (LogUtils.isEnabled(LogCat.SHARE)) {
                Logger.d(LogCat.SHARE, "query: created cursor with data, "
                        + DatabaseUtils.dumpCursorToString(cursor));
            }
        }
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Delegates with a null signal, so this form of the query cannot be cancelled.
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not implemented");
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        String type = getType(uri);
        if (type == null || !ClipDescription.compareMimeTypes(type, mimeTypeFilter)) {
            return null;
        }
        return new String[] {
            type
        };
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // Checked before parsing, so a request cancelled while waiting does no query work; the
        // OperationCanceledException this throws is not caught here.
        if (signal != null) {
            signal.throwIfCanceled();
        }
        if (uri == null) {
            throw new FileNotFoundException("Uri was null");
        }
        UriInformation info = mUriParser.parse(uri, signal);
        // The parser returns null when the encrypted path segment cannot be decrypted.
        if (info == null) {
            throw new FileNotFoundException("Uri was malformed or out of date.");
        }
        if (LogUtils.isEnabled(LogCat.SHARE)) {
            Logger.d(LogCat.SHARE, "openFile: " + info.toString());
        }

        // Any failure from the cache step, including cancellation and a missing descriptor, is
        // logged and then reported as one FileNotFoundException, so callers see a single failure
        // type.
        try {
            return getParcelFileDescriptor(info, signal);
        } catch (Throwable e) {
            Logger.d(LogCat.SHARE, "AlbumOnlineProivder : getParcelFileDescriptor failed.", e);
        }
        throw new FileNotFoundException("Unable to open file.");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFile(uri, mode, null);
    }

    /**
     * Picks the cache request by provider: SOCIAL_CLOUD asks for the source file at the stored
     * data location, and VIDEO_THUMB asks for a rendered thumbnail of it. Both requests carry the
     * cache key from the uri's third segment. A PicnicException is logged and leaves the
     * descriptor null, and the final check reports that null as a FileNotFoundException.
     */
    private ParcelFileDescriptor getParcelFileDescriptor(UriInformation info, CancellationSignal signal)
            throws FileNotFoundException {
        if (signal != null) {
            signal.throwIfCanceled();
        }
        ParcelFileDescriptor file = null;
        // The cache handle is closed in the finally block, so it is released whether the request
        // succeeds or throws.
        ImageCache imageCache = AlbumCache.getInstance(getContext());
        try {
        switch (info.getProvider()) {
            case SOCIAL_CLOUD: {
                ImageSourceRequest request = new ImageSourceRequest(info.getData());
                request.setCacheKey(info.getCacheKey());
                try {
                    file = imageCache.getSourceFile(request, signal);
                } catch (PicnicException e) {
                    Logger.d(LogCat.SHARE, "PicnicException when creating thumbnail", e);
                }
                break;
            }
            case VIDEO_THUMB: {
                ImageRequestConfig.Builder builder = new ImageRequestConfig.Builder(
                        TARGET_VIDEO_THUMB_RESOLUTION, TARGET_VIDEO_THUMB_RESOLUTION);
                // Full-colour output with caching on, the embedded EXIF thumbnail disabled and
                // upscaling on, so the thumbnail is rendered at the target size rather than taken
                // from a small preview.
                builder.setConfig(Bitmap.Config.ARGB_8888).setUseCaching(true)
                        .setUseExifThumbnail(false).setEnableUpscaling(true);

                ImageThumbnailRequest request = new ImageThumbnailRequest(
                        info.getData(), builder.create());
                request.setCacheKey(info.getCacheKey());

                try {
                    file = imageCache.getThumbnailFile(request, signal);
                } catch (PicnicException e) {
                    Logger.d(LogCat.SHARE, "PicnicException when creating VideoThumb", e);
                }
                break;
            }
            // A provider added to the enum without a case here leaves the descriptor null, so
            // openFile ends in FileNotFoundException.
            default: {
                Logger.d(LogCat.SHARE, "Unhandled provider id, something missing?");
            }
        }
        } finally {
            imageCache.close();
        }
        return Preconditions.checkNotNull(file, FileNotFoundException.class);
    }

    /**
     * Builds the query log prefix and appends each argument only when present: null arrays and
     * null or empty strings are skipped. For example, projection {_id} with nothing else gives
     * "query: projection: [_id] ".
     */
    private static String getLogMessage(String message, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        final StringBuilder builder = new StringBuilder(message);

        if (projection != null) {
            builder.append("projection: ")
                    .append(Arrays.toString(projection))
                    .append(" ");
        }
        if (!TextUtils.isEmpty(selection)) {
            builder.append("selection: ")
                    .append(selection)
                    .append(" ");
        }
        if (selectionArgs != null) {
            builder.append("selectionArgs: ")
                    .append(Arrays.toString(selectionArgs))
                    .append(" ");
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            builder.append("sortOrder: ")
                    .append(sortOrder)
                    .append(" ");
        }
        return builder.toString();
    }
}
