/*
 * Answers image-info requests for a fixed set of MIME types by handing the path or stream to
 * native JNI routines, keyed by an int derived from the request. execute checks the type, calls
 * the matching native function, reports success or failure to the requester, and returns the
 * request to RequestObjectPool. Brightness indexes are stored per id through the inherited
 * getValue/addValue.
 */
package com.prirevik.tile.imageinfo;

import android.net.Uri;

import com.prirevik.tile.JNI;

import java.util.HashSet;

class FileInfoProvider
extends InfoProvider implements IInfoProvider {

    /**
     * canDecode is an exact string lookup in this set.
     */
    private static HashSet<String> sMimeSet = new HashSet<String>();

    static {
        // Create list of mime type that this provider accepts

        sMimeSet.add("image/jpeg");
        sMimeSet.add("image/png");
        sMimeSet.add("image/x-jps");
        sMimeSet.add("image/vnd.wap.wbmp");
        sMimeSet.add("image/tiff");
        sMimeSet.add("image/bmp");
        sMimeSet.add("image/x-ms-bmp");
        sMimeSet.add("image/x-bmp");
        sMimeSet.add("image/gif");
    }

    @Override
    public boolean canDecode(String mime) {
        // Check if FileInfoProvider can parse this file
        return sMimeSet.contains(mime);
    }

    @Override
    public void execute(RequestObject request) {
        if (request != null && request.mRequester != null) {

            int key;

            // Without a path, the long id is cast to int, which keeps its low 32 bits. With a
            // path, the key is the parsed Uri's hash, the same hash TileSystem.removeTiles passes
            // to JNI.removeTiles.
            if (request.mPath == null) {
                key = (int)request.mId;
            } else {
                Uri uri = Uri.parse(request.mPath);
                key = uri.hashCode();
            }

            switch (request.mType) {
            case BRIGHTNESS_INDEX:
                int index = getValue(request.mId);

                // A negative stored value means nothing is stored, and a negative native result
                // means failure. Only successful indexes are stored.
                if (index < 0) {
                    index = JNI.getBrightnessIndex(key,request.mPath, request.mStream);
                }

                if (index < 0) {
                    request.mRequester.onBrightnessIndexFailed(request.mId);
                } else {
                    addValue(request.mId, index);
                    request.mRequester.onBrightnessIndexResult(request.mId, index);
                }
                break;

            case LUMINANCE_HISTOGRAM:
                final int histogram[] = new int[256];

                boolean result = false;

                // The path takes precedence over the stream. If neither is set, the result stays
                // false and the request fails.
                if (request.mPath != null) {
                    result = JNI.getLuminanceHistogramFromPath(key, request.mPath, histogram);
                } else if (request.mStream != null) {
                    result = JNI.getLuminanceHistogramFromStream(key, request.mStream, histogram);
                }

                if (!result) {
                    request.mRequester.onLuminanceHistogramFailed(request.mId);
                } else {
                    request.mRequester.onLuminanceHistogramResult(request.mId, histogram);
                }
                break;
            case IMAGE_SIZE:
                int size = JNI.getImageSize(request.mPath, request.mStream);
                // Native packs width in the high 16 bits and height in the low 16. For example,
                // 640x480 arrives as (640 << 16) | 480 = 41943520, which unpacks to 640 and 480. A
                // zero in either half is reported as failure.
                int width = size >> 16;
                int height = (size & 0xffff);
                if (width == 0 || height == 0) { // must be error request
                    request.mRequester.onImageSizeFailed(request.mId);
                } else {
                    request.mRequester.onImageSizeResult(request.mId, size >> 16, size & 0xffff);
                }
                break;
            default:
                // No action;
                break;
            }
            // Free info request object
            RequestObjectPool.freeRequest(request);
        }
    }
}
