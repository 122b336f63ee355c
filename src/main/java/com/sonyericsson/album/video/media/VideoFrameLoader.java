package com.sonyericsson.album.video.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.video.bitmapmanager.BitmapLoadOption;
import com.sonyericsson.album.video.bitmapmanager.BitmapManager;
import com.sonyericsson.album.video.bitmapmanager.IAsyncLoader;
import com.sonyericsson.album.video.bitmapmanager.ICacheRemovable;
import com.sonyericsson.album.video.bitmapmanager.ILoaderClosable;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.VideoTypeChecker;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * This class loads a bitmap from a video which has the playing
 * time which is indicated by query parameters in the uri object.
 */
public class VideoFrameLoader implements IAsyncLoader {

    /**
     * Written by createVideoFrameUri and read by getPosition; both must use the same key.
     */
    private static final String QUERY_KEY = "position";

    private MediaMetadataRetriever mRetriever;

    /**
     * Create a new VideoFrameLoader object.
     * @param context the context
     * @param uri the uri of the input video
     * @return a new VideoFrameLoader
     */
    public static VideoFrameLoader create(final Context context, final Uri uri) {
        if ((context == null) || (uri == null)) {
            throw new IllegalArgumentException("context and uri should not be null!");
        }
        return new VideoFrameLoader(context, uri);
    }

    private VideoFrameLoader(final Context context, final Uri uri) {
        // The loader keeps one retriever for its lifetime. It may be null, or an instance whose
        // data source could not be set.
        mRetriever = createMediaMetadataRetriever(context, uri);
    }

    /**
     * Releases the MediaMetadataRetriever, through the bitmap manager if one is given.
     * @param bitmapManager the bitmap manager
     */
    public void destroy(final BitmapManager bitmapManager) {
        // The field is swapped to null under the lock, so only one caller gets the retriever to
        // release. Later extractions read null and return no frame.
        final MediaMetadataRetriever retriever;
        synchronized (this) {
            retriever = mRetriever;
            mRetriever = null;
        }

        if (retriever != null) {
            // With a bitmap manager, the release is handed to it as a closable; otherwise it runs
            // right away on this thread.
            if (bitmapManager != null) {
                bitmapManager.closeCustomLoader(new ILoaderClosable() {
                    @Override
                    public void close() {
                        releaseRetriever(retriever);
                    }
                });
            } else {
                releaseRetriever(retriever);
            }
        }
    }


    /**
     * Releases a retriever. From API 29 release() declares IOException; a failed release only
     * leaves the native resources to the finalizer, so it is logged.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Logger.w("MediaMetadataRetriever release failed", e);
        }
    }


    @Override
    public Error loadBitmap(final Uri uri,
            final String uniqueId,
            final BitmapLoadOption bitmapOption,
            final long originalModified,
            final Callback callback,
            final Object tag) {
        // Every failure, including a missing frame, is reported as InvalidArgument. The callback
        // runs only on success.
        if ((callback == null) || (uri == null) ||
                TextUtils.isEmpty(uri.getPath()) ||
                (bitmapOption == null)) {
            Logger.w("callback, bitmapOption, uri or uri.getPath() should not be null!");
            return Error.InvalidArgument;
        }

        Bitmap bitmap;
        // Streaming sources ignore the position query and take whatever frame the retriever picks
        // by default.
        if (VideoTypeChecker.isStreamingUri(uri)) {
            bitmap = doExtractBitmap(bitmapOption);
        } else {
            // Local sources require a numeric position query; a missing or non-numeric value fails
            // here.
            Long videoTime = getPosition(uri);
            if (videoTime == null) {
                return Error.InvalidArgument;
            }
            bitmap = doExtractBitmap(videoTime, bitmapOption);
        }

        if (bitmap == null) {
            Logger.w("Bitmap is null");
            return Error.InvalidArgument;
        }
        callback.onLoaded(tag, bitmap);
        return Error.None;
    }

    /**
     * Parse the video position from the uri.
     * @param uri the video uri
     * @return video position
     */
    private Long getPosition(final Uri uri) {
        // Example: "?position=5000000" yields 5000000, which getFrameAtTime reads as microseconds.
        // A negative value parses and is not rejected here, unlike in createVideoFrameUri.
        String positionString = uri.getQueryParameter(QUERY_KEY);
        if (TextUtils.isEmpty(positionString)) {
            Logger.w("Query parameter should not be null!");
            return null;
        }

        long positionLong;
        try {
            positionLong = Long.parseLong(positionString);
        } catch (NumberFormatException e) {
            Logger.w(e.toString());
            return null;
        }

        return positionLong;
    }

    /**
     * Extracts a bitmap from the video using the MediaMetadataRetriever.
     * @param videoTime the video position
     * @param bitmapOption the option of the destination bitmap
     * @return the bitmap
     */
    private Bitmap doExtractBitmap(final long videoTime, final BitmapLoadOption bitmapOption) {
        Bitmap retval = null;

        final MediaMetadataRetriever retriever;
        // Read under the lock to pair with destroy(). A null retriever yields no frame.
        synchronized (this) {
            retriever = mRetriever;
        }

        if (retriever != null) {
            // OPTION_CLOSEST_SYNC returns the nearest sync frame, so the image can come from
            // slightly before or after the requested time.
            retval = retriever.getFrameAtTime(videoTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }

        if (retval != null) {
            retval = resizeBitmap(retval, bitmapOption);
        }
        return retval;
    }

    /**
     * Extracts a bitmap from the video using the MediaMetadataRetriever.
     * @param bitmapOption the option of the destination bitmap
     * @return the bitmap
     */
    private Bitmap doExtractBitmap(final BitmapLoadOption bitmapOption) {
        Bitmap retval = null;

        final MediaMetadataRetriever retriever;
        synchronized (this) {
            retriever = mRetriever;
        }

        if (retriever != null) {
            retval = retriever.getFrameAtTime();
        }

        if (retval != null) {
            retval = resizeBitmap(retval, bitmapOption);
        }
        return retval;
    }

    /**
     * Create a new 'MediaMetadataRetriever' object and set the data source to uri.
     * @param context the context
     * @param uri the uri of the input video
     * @return a 'MediaMetadataRetriever' instance
     */
    private MediaMetadataRetriever createMediaMetadataRetriever(
            final Context context, final Uri uri) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (VideoTypeChecker.isStreamingUri(uri)) {
                // Streaming URIs are URL-decoded as UTF-8 and opened by string with empty headers.
                // Local URIs are opened through the context.
                retriever.setDataSource(URLDecoder.decode(uri.toString(), "UTF-8"), new HashMap<String, String>());
            } else {
                retriever.setDataSource(context, uri);
            }
        } catch (IllegalArgumentException e1) {
            Logger.e("Cannot create MediaMetadataRetriever because of IllegalArgumentException");
        } catch (Exception e2) {
            Logger.e("Cannot create MediaMetadataRetriever");
        }
        return retriever;
    }


    @Override
    public ICacheRemovable getCacheRemovable() {
        // This loader provides no cache removal hook.
        return null;
    }

    private Bitmap resizeBitmap(final Bitmap source, final BitmapLoadOption bitmapOption) {
        // Scales and center-crops to exactly the requested size. For example, a 1920x1080 frame at
        // 200x200 keeps the middle square. OPTIONS_RECYCLE_INPUT recycles the full-size source, so
        // it must not be used afterwards.
        return ThumbnailUtils.extractThumbnail(source,
                bitmapOption.getWidth(),
                bitmapOption.getHeight(),
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Create a Uri which contains the position query parameter.
     * @param uri the base uri
     * @param position the video position
     * @return a new uri
     */
    public static Uri createVideoFrameUri(final Uri uri, final long position) {
        // The position must be non-negative; zero is allowed. Example: position 1500 appends
        // "position=1500" and keeps any existing query parameters.
        if (uri == null || TextUtils.isEmpty(uri.getPath()) || position < 0) {
            throw new IllegalArgumentException("Invalid args!");
        }
        return uri.buildUpon().appendQueryParameter(QUERY_KEY, String.valueOf(position)).build();
    }
}
