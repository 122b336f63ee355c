/*
 * Serves one media item per HTTP request, picked by the request's last path segment, which is
 * decrypted and URL-decoded into a "type/path" string. The type picks the URI to build and whether
 * the item is an image or a video. Images from file URIs are served as cached thumbnails unless
 * isOrig is true; everything else is opened through the content resolver. The opened descriptor is
 * checked for a MIME type, then a single Range header may make the stream skip to the range start.
 * The rest is streamed through an entity that always releases its content after writing.
 */
package com.sonyericsson.album.playon.googlecast.httpserver;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.decoder.ImageQualityManager;
import com.sonyericsson.album.decoder.PicnicUtils;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.online.share.AlbumOnlineContract;
import com.sonyericsson.album.playon.googlecast.CastUtils;
import com.sonyericsson.album.util.Utils;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.PicnicException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Serves media content, identified by an encrypted path segment, over HTTP.
 */
public class HttpTask implements HttpRequestHandler {

    /**
     * Query parameter read as a boolean; only a value that Boolean.parseBoolean accepts, such as
     * "true" or "TRUE", asks for the full image instead of a thumbnail.
     */
    public static final String QUERY_PARAM_IS_ORIG = "isOrig";

    /**
     * Query parameter holding an integer rotation, passed to the thumbnail request and folded into
     * its cache key.
     */
    public static final String QUERY_PARAM_ROTATE = "rotate";

    private static final boolean VERBOSE = false;

    private static final boolean USE_IQI = false;

    private static final String READ_ONLY_MODE = "r";

    private final Context mContext;

    /**
     * Creates a new HttpTask.
     *
     * @param context Current context
     */
    public HttpTask(Context context) {
        mContext = context;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext)
            throws HttpException, IOException {

        Uri uri = Uri.parse(request.getRequestLine().getUri());
        String isOrig = uri.getQueryParameter(QUERY_PARAM_IS_ORIG);
        // A missing isOrig and any text other than "true" (in any case) both mean false.
        boolean isOrigBool = (isOrig != null) && Boolean.parseBoolean(isOrig);
        String rotateStr = uri.getQueryParameter(QUERY_PARAM_ROTATE);
        // A missing or non-numeric rotate, such as "abc", leaves rotation at 0.
        int rotate = 0;
        if (rotateStr != null) {
            try {
                rotate = Integer.parseInt(rotateStr);
            } catch (NumberFormatException e) {
                rotate = 0;
            }
        }
        Logger.d(LogCat.PLAY_ON, "isOrig=" + isOrigBool + ", rotate=" + rotate);

        Uri contentUri = null;
        boolean isImage = true;
        String encrypted = uri.getLastPathSegment();
        CastCipher cipher = CastCipher.getInstance();
        String decrypted = cipher.decrypt(encrypted);
        decrypted = Uri.decode(decrypted);
        // TextUtils.isEmpty covers both null and "", so a segment that decrypts to nothing gets a
        // 500 and no entity.
        if (TextUtils.isEmpty(decrypted)) {
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // The type is the text before the first slash, and the path keeps that slash: "2/a/b.jpg"
        // gives type "2" and path "/a/b.jpg". A string that starts with "/" gives an empty type
        // that matches no branch below.
        String type = decrypted.split("/")[0];
        String path = decrypted.substring(type.length());

        // Type 0 builds a content URI on the "media" authority and converts it with
        // CastUtils.createFileUri. Types 1 and 2 give image URIs on the online-contract authority
        // and the file scheme. Type 3 gives a file-scheme video.
        if ("0".equals(type)) {
            Uri originalUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("media")
                    .path(path)
                    .build();
            contentUri = CastUtils.createFileUri(mContext, originalUri);
            isImage = true;
        } else if ("1".equals(type)) {
            contentUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(AlbumOnlineContract.AUTHORITY)
                    .path(path)
                    .build();
            isImage = true;
        } else if ("2".equals(type)) {
            contentUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_FILE)
                    .path(path)
                    .build();
            isImage = true;
        } else if ("3".equals(type)) {
            contentUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_FILE)
                    .path(path)
                    .build();
            isImage = false;
        }
        // Unknown types, and a null result from createFileUri, leave contentUri null and answer
        // 404.
        if (contentUri == null) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }
        Logger.d(LogCat.PLAY_ON, "contentUri=" + contentUri);

        ContentResolver resolver = mContext.getContentResolver();
        ParcelFileDescriptor pfd;
        // The thumbnail path needs all three conditions: not original, an image, and a file
        // scheme. So type 1 content URIs and type 3 videos always open the raw file through the
        // resolver.
        if (!isOrigBool && isImage && ContentResolver.SCHEME_FILE.equals(contentUri.getScheme())) {
            pfd = openThumbnailFile(mContext, contentUri, rotate);
        } else {
            pfd = resolver.openFileDescriptor(contentUri, READ_ONLY_MODE);
        }
        // openThumbnailFile returns null whenever the thumbnail could not be produced, which is
        // reported as 404.
        if (pfd == null) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }
        String mimetype;
        if (isImage) {
            mimetype = CastUtils.getImageMimeType(pfd);
        } else {
            mimetype = CastUtils.getVideoMimeType(mContext, contentUri);
        }
        if (TextUtils.isEmpty(mimetype)) {
            // The descriptor is not yet owned by any stream here, so it must be closed directly
            // before returning.
            pfd.close();
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }

        // From here on the AutoCloseInputStream owns the descriptor, and closing the stream closes
        // it, as the range-error branch below does.
        ParcelFileDescriptor.AutoCloseInputStream inputStream =
                new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        WrappedInputStream wrappedInputStream = new WrappedInputStream(inputStream);
        // The stream's available() count is taken as the full item length. The Range header is
        // resolved against it.
        long size = wrappedInputStream.available();
        Header[] range = request.getHeaders("Range");
        ByteRange br = null;
        // Only the first Range header is used; a value ByteRange cannot parse closes the stream
        // and answers 500.
        if (range != null && range.length > 0) {
            String rangeString = range[0].getValue();
            Logger.d(LogCat.PLAY_ON, "Range: " + rangeString + "]");
            try {
                br = ByteRange.parse(rangeString);
            } catch (ByteRange.RangeException re) {
                inputStream.close();
                response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        }

        response.setHeader("Accept-Ranges", "bytes");
        if (br != null) {
            // Example: size 1000 with a range starting at 200 skips 200 bytes. The Content-Range
            // is built from the original 1000, and size is then re-read from available() so the
            // entity length counts only the bytes left after the skip.
            long start = br.getStart(size);
            long skipped = wrappedInputStream.skip(start);
            // A short skip returns at once, so none of the status, Content-Range or entity set
            // below is applied.
            if (skipped != start) {
                return;
            }
            String contentRange = br.getContentRange(size);
            response.setHeader("Content-Range", contentRange);
            response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
            size = wrappedInputStream.available();
        } else {
            response.setStatusCode(HttpStatus.SC_OK);
        }

        // writeTo holds on to any write failure, always runs consumeContent in the finally block,
        // and ignores errors from that cleanup. It then rethrows the original write exception, so
        // a failed transfer still releases the stream and the caller still sees the failure.
        InputStreamEntity entity = new InputStreamEntity(wrappedInputStream, size) {
            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
                Logger.d(LogCat.PLAY_ON, "InputStreamEntity$writeTo");
                IOException ioe = null;
                try { super.writeTo(outstream);}
                catch(IOException e) { Logger.d(LogCat.PLAY_ON, "InputStreamEntity$writeTo: IOException: " + e); ioe = e;}
                finally {
                    try { super.consumeContent(); } catch(IOException e) {}
                }
                if(ioe != null) {
                    throw ioe;
                }
                Logger.d(LogCat.PLAY_ON, "InputStreamEntity$writeTo: done");
            }
        };
        response.setEntity(entity);
    }

    /**
     * Builds a thumbnail request from the last of the single-image quality steps, applies the
     * rotation, and sets a cache key made from the file's modification time, the rotation and the
     * path. Any exception is logged and yields null. The image cache is closed in every case.
     */
    private static ParcelFileDescriptor openThumbnailFile(final Context context, final Uri uri,
            final int orientation) {
        ImageCache imageCache = AlbumCache.getInstance(context);
        ParcelFileDescriptor descriptor = null;
        try {
            boolean isVideo = false;
            QualitySteps qualitySteps = ImageQualityManager.getSingleQuality(isVideo);
            ImageRequestConfig thumbnailConfig = BitmapOptionsManager.getThumbnailConfig(
                    qualitySteps.getQuality(qualitySteps.size() - 1), isVideo, false);

            String path = uri.getPath();
            ImageThumbnailRequest request = new ImageThumbnailRequest(path, thumbnailConfig);
            PicnicUtils.setValidatedRotation(request, orientation);
            long lastModified = new File(path).lastModified();
            // Integer division drops the milliseconds, so 1234567 becomes 1234000. The key then
            // changes only when the whole-second timestamp, the rotation or the path changes.
            long val = lastModified / 1000 * 1000;
            long id = Utils.calculateIdentity(val, orientation, uri.getPath());
            String cacheKey = Long.toString(id);
            request.setCacheKey(cacheKey);
            try {
                descriptor = imageCache.getThumbnailFile(request);
            } catch (PicnicException e) {
                Logger.d(LogCat.PLAY_ON, "PicnicException when creating VideoThumb", e);
            }
        } catch (Exception e) {
            Logger.d(LogCat.PLAY_ON, "Failed to create Thumb", e);
        } finally {
            imageCache.close();
        }
        return descriptor;
    }

}
