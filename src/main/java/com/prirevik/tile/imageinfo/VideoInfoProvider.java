/*
 * Answers info requests for video files, claiming any mime type that starts with "video". The
 * brightness index is computed natively from a frame taken with MediaMetadataRetriever and cached
 * per request id; image size comes from the video's width and height metadata. Results and
 * failures go straight to the requester on the thread that calls execute.
 */
package com.prirevik.tile.imageinfo;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.prirevik.tile.JNI;

import java.io.IOException;

public class VideoInfoProvider extends InfoProvider implements IInfoProvider {

    @Override
    public void execute(final RequestObject request) {
        
        // Without a requester no result could be delivered, so the request is dropped.
        if (request.mRequester == null) {
            // silently return, but do nothing.
            return;
        }
        
        // TODO support the InputStream
        
        switch (request.mType) {
            case BRIGHTNESS_INDEX:
                int idx = getValue(request.mId);
                // A negative value means the id is not cached yet (getValue returns -1), so the
                // frame is decoded and the result stored.
                if (idx < 0) {
                    final Bitmap bitmap = getBitmap(request.mPath);
                    if (bitmap != null) {
                        final Bitmap.Config bitmapConfig = bitmap.getConfig();
                        final int colorMode;
                        // RGB_565 frames use their own color mode; every other config is passed as
                        // ARGB_8888.
                        if (bitmapConfig.equals(Bitmap.Config.RGB_565)) {
                            colorMode = JNI.getRGB565ColorMode();
                        } else {
                            colorMode = JNI.getARGB8888ColorMode();
                        }
                        idx = JNI.getBitmapBrightnessIndex(bitmap.getWidth(),
                                bitmap.getHeight(), colorMode, bitmap);
                        addValue(request.mId, idx);
                    } else {
                        request.mRequester.onBrightnessIndexFailed(request.mId);
                        break;
                    }
                }
                request.mRequester.onBrightnessIndexResult(request.mId, idx);
                break;
                
            case IMAGE_SIZE: {
                MediaMetadataRetriever mmd = new MediaMetadataRetriever();
                try {
                    mmd.setDataSource(request.mPath);
                    // A missing or non-numeric metadata value makes parseInt throw, which the
                    // catch turns into onImageSizeFailed.
                    int height = Integer.parseInt(mmd
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    int width = Integer.parseInt(mmd
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    request.mRequester.onImageSizeResult(request.mId, width, height);
                } catch (Exception e) {
                    request.mRequester.onImageSizeFailed(request.mId);
                } finally {
                    releaseRetriever(mmd);
                }
                break;
            }
            // Histogram requests get no callback from this provider.
            case LUMINANCE_HISTOGRAM:
                break;
        }
    }

    private Bitmap getBitmap(String filePath) {
        final Bitmap retVal;
        final MediaMetadataRetriever mmd = new MediaMetadataRetriever();
        
        try {
            // Only IllegalArgumentException is mapped to null; the finally still releases the
            // retriever before that return.
            mmd.setDataSource(filePath);
            retVal = mmd.getFrameAtTime();
        } catch (final IllegalArgumentException e) {
            return null;
        } finally {
            releaseRetriever(mmd);
        }
        
        return retVal;
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        // release() declares IOException since API 29.
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to release.
        }
    }

    @Override
    public boolean canDecode(String mimeType) {
        // A null mime type is treated as not decodable.
        return mimeType != null ? mimeType.startsWith("video") : false;
    }

}
