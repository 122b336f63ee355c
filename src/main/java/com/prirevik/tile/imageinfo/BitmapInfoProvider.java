/*
 * Answers image-info requests (brightness index, luminance histogram, image size) by decoding with
 * Android's BitmapFactory and passing the pixels to native JNI routines. execute picks a branch by
 * request type, takes the request's own bitmap or decodes a small subsampled one through
 * createBitmap, reports to the requester, and then returns the request to RequestObjectPool.
 * Brightness results are stored per request id through the inherited getValue/addValue. The two
 * option objects are fields reused by every call.
 */
package com.prirevik.tile.imageinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prirevik.tile.JNI;

import java.io.InputStream;

class BitmapInfoProvider 
extends InfoProvider implements IInfoProvider {

    private static final int LUMINANCE_HISTOGRAM_SIZE = 256; // standard histogram size
    private static final int BRIGHTNESS_INDEX_SIZE = 64; // small bitmap for brightness index calculation

    /**
     * mDecodeOptions decodes real pixels in RGB_565 and gets a fresh inSampleSize on each call;
     * mSizeOptions only reads bounds into outWidth/outHeight and is shared by IMAGE_SIZE and
     * createBitmap.
     */
    private final BitmapFactory.Options mDecodeOptions = new BitmapFactory.Options();
    private final BitmapFactory.Options mSizeOptions = new BitmapFactory.Options();

    BitmapInfoProvider() {
        mDecodeOptions.inJustDecodeBounds = false;
        mDecodeOptions.inSampleSize = 1;
        mDecodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        mSizeOptions.inJustDecodeBounds = true;
    }

    @Override
    public boolean canDecode(String mime) {
        // can decode all bitmaps (png, gif, jpg ...)
        return true;
    }

    @Override
    public void execute(RequestObject request) {
        // A request with no requester is neither answered nor returned to the pool.
        if (request.mRequester != null) {
            // A bitmap supplied with the request is used as is and never recycled here; only one
            // decoded by createBitmap is recycled, after the result has been reported.
            boolean recycleBitmap = false; // set recycleBitmap to true if bitmap created
            Bitmap bitmap = request.mBitmap;

            switch (request.mType) {
            case BRIGHTNESS_INDEX:
                if (bitmap == null) {
                    bitmap = createBitmap(request.mPath, request.mStream, BRIGHTNESS_INDEX_SIZE);
                    recycleBitmap = true;
                }

                // The break in a failure branch only leaves the switch, so the request is still
                // freed below.
                if (bitmap == null) {
                    request.mRequester.onBrightnessIndexFailed(request.mId);
                    break;
                } else {
                    // A non-negative stored value for this id skips the native call. A newly
                    // computed index is stored, so a repeat request with the same id is answered
                    // from the stored value.
                    int brightnessIndex = getValue(request.mId);

                    if (brightnessIndex < 0) {
                        // Get bitmap data
                        Bitmap.Config bitmapConfig = bitmap.getConfig();
                        int colorMode;

                        // The colour mode follows the bitmap's actual config; any config other
                        // than RGB_565 is sent to native as ARGB_8888.
                        if (bitmapConfig.equals(Bitmap.Config.RGB_565)) {
                            colorMode = JNI.getRGB565ColorMode();
                        } else {
                            colorMode = JNI.getARGB8888ColorMode();
                        }

                        brightnessIndex = JNI.getBitmapBrightnessIndex(
                                bitmap.getWidth(), bitmap.getHeight(),
                                colorMode, bitmap);

                        addValue(request.mId, brightnessIndex);
                    }

                    request.mRequester.onBrightnessIndexResult(request.mId, brightnessIndex);

                    if (recycleBitmap) {
                        bitmap.recycle();
                    }
                }
                break;

            case LUMINANCE_HISTOGRAM: {

                if (bitmap == null) {
                    // The histogram uses 256 as its decode target edge, which gives it more pixels
                    // than the 64 used for the brightness index.
                    bitmap = createBitmap(request.mPath, request.mStream, LUMINANCE_HISTOGRAM_SIZE);
                    recycleBitmap = true;
                }

                if (bitmap == null) {
                    request.mRequester.onLuminanceHistogramFailed(request.mId);
                    break;
                } else {
                    // Get bitmap data
                    Bitmap.Config bitmapConfig = bitmap.getConfig();
                    int colorMode;

                    if (bitmapConfig.equals(Bitmap.Config.RGB_565)) {
                        colorMode = JNI.getRGB565ColorMode();
                    } else {
                        colorMode = JNI.getARGB8888ColorMode();
                    }

                    // One bin for each luminance level from 0 to 255, filled by the native call.
                    int histogram[] = new int[LUMINANCE_HISTOGRAM_SIZE];

                    boolean result = JNI.getLuminanceHistogramFromBitmap(bitmap.getWidth(), bitmap.getHeight(), colorMode, bitmap, histogram);

                    if (!result) {
                        request.mRequester.onLuminanceHistogramFailed(request.mId);
                    } else {
                        request.mRequester.onLuminanceHistogramResult(request.mId, histogram);
                    }

                    if (recycleBitmap) {
                        bitmap.recycle();
                    }
                }
                break;
            }
            case IMAGE_SIZE:
                // If both a stream and a path are set, the stream is used.
                if (request.mPath == null && request.mStream == null) {
                    request.mRequester.onImageSizeFailed(request.mId);
                    break;
                } else {
                    // Get image size
                    if (request.mStream != null) {
                        BitmapFactory.decodeStream(request.mStream, null, mSizeOptions);
                    } else {
                        BitmapFactory.decodeFile(request.mPath, mSizeOptions);
                    }
                    // BitmapFactory sets outWidth/outHeight to -1 when the bounds cannot be read,
                    // so a negative value means failure.
                    if (mSizeOptions.outWidth < 0 || mSizeOptions.outHeight < 0) {
                        request.mRequester.onImageSizeFailed(request.mId);
                    } else {
                        request.mRequester.onImageSizeResult(request.mId, mSizeOptions.outWidth, mSizeOptions.outHeight);
                    }

                }
                break;
            // Unknown types get no callback, but the request is still freed.
            default:
                // No action
                break;
            }

            // Free info request object
            RequestObjectPool.freeRequest(request);
        }
    }

    /**
     * Decodes a reduced copy so that its shorter side is at least targetSize where possible. The
     * result is null when decoding fails.
     */
    private Bitmap createBitmap(String path, InputStream stream, int targetSize) {
        Bitmap bitmap = null;

        // Decode bitmap
        if (stream != null) {
            // Streams get no bounds pass and are decoded at full resolution.
            mDecodeOptions.inSampleSize = 1;
            bitmap = BitmapFactory.decodeStream(stream, null, mDecodeOptions);
        } else {
            // Get image size
            BitmapFactory.decodeFile(path, mSizeOptions);
            // Set sample size for subsampling.
            int sample = Math.min(mSizeOptions.outHeight / targetSize, mSizeOptions.outWidth / targetSize);
            // Example: a 4000x3000 file with target 64 gives min(3000/64, 4000/64) = min(46, 62) =
            // 46. A file smaller than the target gives 0, which BitmapFactory treats as 1.
            mDecodeOptions.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(path, mDecodeOptions);
        }
        return bitmap;
    }
}
