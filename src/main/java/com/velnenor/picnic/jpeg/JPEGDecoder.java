package com.velnenor.picnic.jpeg;

import android.graphics.Bitmap;

import com.velnenor.picnic.util.NativeLibraryLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides methods to decode JPG stream from different
 * sources and convert it to a Bitmap.
 */
public class JPEGDecoder {

    /**
     * Buffer size used for decoding JPEG images.
     */
    private static final int INPUTSTREAM_BUFSIZE = 128 * 1024;

    /**
     * The size of the buffer used to decode EXIF header from a stream.
     */
    private static final int INPUTSTREAM_HEADERBUFSIZE = 192 * 1024;

    static {
        // Class initialization runs before any instance field initializer, so the library is
        // loaded before mDecoderHandle calls nativeInit.
        NativeLibraryLoader.loadDecoderLib();
    }

    /**
     * Zero means closed. checkAlive rejects zero, and doClose sets it back to zero so a second
     * cleanup does nothing.
     */
    private volatile long mDecoderHandle = nativeInit();

    /**
     * decodeHeader may replace this with a BufferedInputStream. decodeStream keeps reading from
     * this field at the position where the header decode left it.
     */
    private InputStream mInputStream;

    /**
     * Set only after EXIF parsing found a thumbnail offset. decodeStream then tries the thumbnail
     * first and falls back to the full stream.
     */
    private boolean mUsingExifThumbnail;

    private int mRotation;

    /**
     * Rows cut from both the top and the bottom of the thumbnail so it matches the full image
     * aspect ratio. See cropDCFHeaderPixels.
     */
    private int mCropForExif;

    /**
     * Temporary buffer used during decoding
     */
    private final byte[] mTempBuffer = new byte[INPUTSTREAM_BUFSIZE];

    private final JPEGExifDecoder mJPEGExifDecoder = new JPEGExifDecoder();

    /**
     * Index 0 is width and 1 is height, both unrotated. mSourceSize holds the full image and
     * mExifSourceSize the thumbnail.
     */
    private final int[] mExifSourceSize = new int[2];
    private final int[] mSourceSize = new int[2];
    /**
     * Width, height and rotation from JPEGExifDecoder, each -1 when not found.
     */
    private final int[] mExifHeaderData = new int[3];

    /**
     * Creates a new JPEG decoder instance.
     */
    public JPEGDecoder() {
        for (int i = 0; i < mTempBuffer.length; i++) {
            mTempBuffer[i] = -1;
        }

        // -1 marks a size that no header decode has filled in yet.
        for (int i = 0; i < mExifSourceSize.length; i++) {
            mExifSourceSize[i] = -1;
        }

        for (int i = 0; i < mSourceSize.length; i++) {
            mSourceSize[i] = -1;
        }
    }

    /**
     * Closes this decoder. This method performs an immediate cleanup of the native resources.
     * Once the object has been closed, it cannot be used anymore and any calls to this object
     * will fail with an {@link IllegalStateException}.
     */
    public void close() {
        // Closing twice throws here, unlike finalize, which calls doClose directly.
        checkAlive();
        doClose();
    }

    private void doClose() {
        if (mDecoderHandle != 0) {
            nativeDestroy(mDecoderHandle);
            mDecoderHandle = 0;
        }
    }

    /**
     * Decode a Jpeg header of a stream to know image size (y,x) and image rotation.
     * If no rotation is set in the parameter, the rotation is read from the Exif section.
     * If the thumbnail is preferred and there is a thumbnail in the Exif section it will be
     * used for decoding.
     *
     * @param inputStream      The input stream.
     * @param rotation         Returns the rotation of the image, must be 0, 90, 180, 270 or -1 if not set.
     * @param sourceSize       Returns the source size of the image.
     * @param preferThumbnail  If thumbnail from exif is preferred or not.
     * @return true if JPEG stream was correctly decoded, false otherwise.
     * @throws java.lang.IllegalArgumentException If input stream or inout arrays are invalid.
     */
    public boolean decodeHeader(InputStream inputStream, int[] rotation,
            int[] sourceSize, boolean preferThumbnail) {

        boolean rc = false;
        checkAlive();
        if (inputStream == null) {
            throw new IllegalArgumentException("input stream is null.");
        }

        int options = JPEGExifDecoder.PARSE_OPTIONS_SOURCE_SIZE;
        mUsingExifThumbnail = false;
        mInputStream = inputStream;

        validateHeader(rotation, sourceSize);

        boolean rotationSet = false;

        // A negative value asks for the rotation to come from EXIF. validateHeader has already
        // rejected other non-negative values than 0, 90, 180 and 270.
        if (rotation[0] >= 0) {
            mRotation = rotation[0];
            rotationSet = true;
        } else {
            // no rotation given by the caller, read it from the EXIF header
            mRotation = 0;
            options |= JPEGExifDecoder.PARSE_OPTIONS_ROTATION;
        }

        // if no rotation is given by the caller or if we are instructed to prefer the
        // thumbnail, the EXIF header is parsed first from a marked stream.
        if (!rotationSet || preferThumbnail) {
            // reset() below needs mark support. The wrapper replaces mInputStream so decodeStream
            // can also return to the start.
            if (!mInputStream.markSupported()) {
                // don't think we need a big buffer here, the decoder
                // itself has a 128Kb buffer when decoding.
                mInputStream = new BufferedInputStream(mInputStream, INPUTSTREAM_HEADERBUFSIZE);
            }

            // The EXIF parse, the thumbnail header and the thumbnail decode must all stay within
            // this limit. Otherwise reset() may throw IOException, and then this method or the
            // decodeStream fallback fails.
            mInputStream.mark(INPUTSTREAM_HEADERBUFSIZE);

            if (preferThumbnail) {
                options |= JPEGExifDecoder.PARSE_OPTIONS_THUMBNAIL_IMAGE;
            }

            try {
                mExifHeaderData[0] = -1;
                mExifHeaderData[1] = -1;
                mExifHeaderData[2] = -1;

                // try to parse the exif header section
                rc = mJPEGExifDecoder.decodeHeader(mInputStream, mExifHeaderData, options);

                // The EXIF parse reads the size from the main image SOF, so mSourceSize is the
                // full image even when the thumbnail is used. It is -1 if parsing stopped before
                // the SOF.
                mSourceSize[0] = mExifHeaderData[0];
                mSourceSize[1] = mExifHeaderData[1];

                // If EXIF gives no usable orientation, rotation[0] stays -1 for the caller while
                // decoding uses 0.
                if (!rotationSet) {
                    if (mExifHeaderData[2] >= 0) {
                        rotation[0] = mExifHeaderData[2];
                        mRotation = rotation[0];
                    } else {
                        // there is no INDICATION in EXIF what rotation to apply
                        mRotation = 0;
                    }
                }

            } catch (IOException e) {
                // likely reached end of stream, just disregard for now.
            }

            // if we are to prefer thumbnail, try to decode header for that instead
            // note that in this case we are guaranteed to now have a rotation set
            // it will either be set from the caller or from the result of exif header parsing.
            if (rc && preferThumbnail) {
                // The stream now sits at the thumbnail, so the native header decode below reads
                // the thumbnail, not the full image.

                // ok so rotation is set, we can decode header from EXIF section
                if (doDecodeHeaderFromStream(mDecoderHandle,
                        mInputStream, mTempBuffer, mExifSourceSize)) {
                    mUsingExifThumbnail = true;
                    mCropForExif = cropDCFHeaderPixels(
                            mSourceSize[0], mSourceSize[1], mExifSourceSize[0], mExifSourceSize[1]);
                }
            }

            // reset to the start of the stream
            if (!mUsingExifThumbnail) {
                try {
                    // Back to the mark at the stream start, because the EXIF parse consumed bytes
                    // the native decoder needs.
                    mInputStream.reset();

                    // decode from the full stream instead
                    rc = doDecodeHeaderFromStream(mDecoderHandle,
                            mInputStream, mTempBuffer, mSourceSize);
                } catch (IOException e) {
                    // Either the stream failed or more than 192 KB were read since the mark.
                    return false;
                }
            }

        } else {
            // ok, we are to decode header based on the input stream as per
            // regular JPEG rules and taking into account the rotation we are given by the caller.
            rc = doDecodeHeaderFromStream(mDecoderHandle,
                    mInputStream, mTempBuffer, mSourceSize);
        }

        // Size is reported in display orientation. A 4000x3000 image with rotation 90 gives
        // sourceSize {3000, 4000}, while mSourceSize stays unrotated.
        if (mRotation == 90 || mRotation == 270) {
            sourceSize[0] = mSourceSize[1];
            sourceSize[1] = mSourceSize[0];
        } else {
            sourceSize[0] = mSourceSize[0];
            sourceSize[1] = mSourceSize[1];
        }

        return rc;
    }

    /**
     * Get the required JPEG decoded image size based on the source image and the
     * require image size. The required image size in decode size could later be
     * deviate from the decode image size when the image is decoded due to pixel
     * precision and scaling method.
     *
     * @param width      Required width of result image.
     * @param height     Required height of result image.
     * @param resultSize Returns the decode image size.
     * @param cover      Scale the decoded image to cover or fit into given
     *                   width/height
     * @return always true.
     * @throws java.lang.IllegalArgumentException If resultSize is not long enough.
     */
    public boolean getRequiredDecodeSize(int width, int height, int[] resultSize,
            boolean cover) {
        boolean rc = false;
        checkAlive();
        // Full image size by default. The thumbnail replaces it only when it is large enough for
        // the request.
        int sourceWidth = mSourceSize[0];
        int sourceHeight = mSourceSize[1];
        int crop = 0;

        if (null == resultSize || resultSize.length < 2) {
            throw new IllegalArgumentException(
                    "resultSize must be an array of length 2 or more.");
        }
        if (width <= 0) {
            throw new IllegalArgumentException("width must be positive.");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be positive.");
        }

        // NOTE: the EXIF thumbnail may have another aspect ratio than the full image,
        //     the excess rows are cropped away.
        //
        boolean swapped = mRotation == 90 || mRotation == 270;
        int reqWidth = swapped ? height : width;
        int reqHeight = swapped ? width : height;
        if (mUsingExifThumbnail &&
                        isSourceImageLarger(mExifSourceSize[0], mExifSourceSize[1] - 2 * mCropForExif, reqWidth, reqHeight, cover)) {

            // The visible thumbnail height is compared: a 160x128 thumbnail with crop 4 is checked
            // as 160x120.
            sourceWidth = mExifSourceSize[0];
            sourceHeight = mExifSourceSize[1];
            crop = mCropForExif;
        }
        // getDecodedSize always returns true, so this method never returns false.
        rc = getDecodedSize(mDecoderHandle, sourceWidth, sourceHeight,
                width, height, mRotation, resultSize, cover, crop);

        return rc;
    }

    /**
     * Decode a stream into a bitmap.
     * <p>
     * If there is a thumbnail in the Exif section and if this thumbnail if bigger
     * than the image size wanted we use it for decoding.
     *
     * @param bitmap            The result bitmap.
     * @param width             Required width of result image.
     * @param height            Required height of result image.
     * @param realSize          Returns the size of the decoded image.
     * @param cover             Scale the decoded image to cover or fit into given
     *                          width/height
     * @param decodeToNative24  If set to true output bitmap must be 24-bit ARGB or RGB, and it will have no Alpha.
     * @return True if stream was decoded and bitmap created, false otherwise.
     * @throws java.lang.IllegalArgumentException If bitmap or realSize arguments are invalid.
     */
    public boolean decodeStream(Bitmap bitmap, int width, int height,
            int[] realSize, boolean cover, boolean decodeToNative24) {
        checkAlive();
        validateStreaming(bitmap, width, height, realSize);

        boolean rc = false;
        int tmpWidth = width;
        int tmpHeight = height;

        // Correct the tmpHeight and width with rotation
        if (mRotation == 90 || mRotation == 270) {
            // The request is swapped to match the unrotated source: 200x100 at rotation 90 is
            // compared and decoded as 100x200.
            tmpHeight = width;
            tmpWidth = height;
        }

        if (mUsingExifThumbnail) {
            // the EXIF thumbnail may have another aspect ratio than the full image,
            // the excess rows are cropped away.
            if (isSourceImageLarger(mExifSourceSize[0], mExifSourceSize[1] - 2 * mCropForExif,
                    tmpWidth, tmpHeight, cover)) {
                // decode from the thumbnail
                rc = doDecodeBitmapFromStream(mDecoderHandle,
                        mInputStream, mTempBuffer, bitmap, tmpWidth, tmpHeight, mRotation, realSize, cover, mCropForExif, decodeToNative24 ? 1 : 0);
            } else {
                // The thumbnail header was decoded but its image will not be. That decode is
                // aborted before the full stream header is decoded again.
                nativeAbortDecode(mDecoderHandle);
            }

            // reset original position
            // and decode from the full stream instead if the thumbnail was too small.
            if (!rc) {
                try {
                    // Returns to the stream start marked in decodeHeader. This fails if more than
                    // 192 KB were read since then.
                    mInputStream.reset();

                    // decoding from the full stream requires decoding the header again
                    if (doDecodeHeaderFromStream(mDecoderHandle,
                                mInputStream, mTempBuffer, mSourceSize)) {

                        // Crop 0, since the full image needs no aspect correction.
                        rc = doDecodeBitmapFromStream(mDecoderHandle,
                                mInputStream, mTempBuffer, bitmap, tmpWidth, tmpHeight, mRotation, realSize, cover, 0, decodeToNative24 ? 1 : 0);
                    }
                } catch (IOException e) {
                    rc = false;
                }
            }

        } else {
            rc = doDecodeBitmapFromStream(mDecoderHandle, mInputStream, mTempBuffer,
                    bitmap, tmpWidth, tmpHeight, mRotation, realSize, cover, 0, decodeToNative24 ? 1 : 0);
        }

        return rc;
    }

    private int cropDCFHeaderPixels(int srcWidth, int srcHeight,
            int destWidth, int destHeight) {
        int num = srcHeight * destWidth;
        // Equal cross products mean equal aspect ratios, so nothing is cropped. 4000x3000 with a
        // 160x120 thumbnail gives 480000 on both sides.
        if (srcWidth * destHeight == num) {
            return 0;
        }
        // This is the thumbnail height at the full image aspect, with half of the excess cut per
        // side. 4000x3000 with 160x128 gives 120 rows, so crop is (128 - 120) / 2 = 4; integer
        // division rounds down.
        int exifPixels = num / srcWidth;
        return (destHeight - exifPixels) / 2;
    }

    private static boolean getDecodedSize(long decoderHandle, int srcWidth,
            int srcHeight, int destWidth, int destHeight, int rotation,
            int[] real_size, boolean cover, int crop) {
        // The native parameter declared as realWidth receives the rotation in degrees.
        real_size[0] = nativeGetDecodedWidth(decoderHandle, srcWidth, srcHeight,
                destWidth, destHeight, rotation, cover, crop);
        real_size[1] = nativeGetDecodedHeight(decoderHandle, srcWidth, srcHeight,
                destWidth, destHeight, rotation, cover, crop);
        return true;
    }

    private static boolean doDecodeHeaderFromStream(long decoderHandle,
            InputStream stream, byte[] workBuffer, int[] sourceSize) {
        // Any non-zero code is a failure. Only out-of-memory codes become an exception; other
        // failures return false.
        int errorCode = nativeDecodeHeaderFromStream(decoderHandle, stream, workBuffer, sourceSize);
        throwIfNeeded(errorCode);
        return errorCode == 0;
    }

    private static boolean doDecodeBitmapFromStream(long decoderHandle,
            InputStream inputStream, byte[] workBuffer, Bitmap bitmap,
            int width, int height, int rotation, int[] realSize,
            boolean cover, int crop, int decodeToNative24) {
        int errorCode =
                nativeDecodeBitmapFromStream(decoderHandle, inputStream, workBuffer,
                bitmap, width, height, rotation, realSize, cover, crop, decodeToNative24);
        throwIfNeeded(errorCode);

        return errorCode == 0;
    }

    private static void throwIfNeeded(int errorCode) {
        if (errorCode != 0) {
            boolean outOfMemoy = JPEGDecoder.nativeIsOutOfMemory(errorCode);
            if (outOfMemoy)
                throw new OutOfMemoryError("Decoding header.");
        }
    }

    /**
     * Uses doClose rather than close, so an already closed decoder does not throw during
     * finalization.
     */
    @Override
    protected void finalize() throws Throwable {
        // make sure we clean up the native resources if application neglects
        // to call close()
        doClose();
    }

    private void checkAlive() {
        if (mDecoderHandle == 0) {
            throw new IllegalStateException("The decoder is closed.");
        }
    }


    private void validateHeader(int[] rotation, int[] sourceSize) {
        if (rotation == null || rotation.length < 1) {
            throw new IllegalArgumentException(
                    "rotation array is null or invalid size.");
        }

        // Any negative value passes as "not set". Only non-negative values are limited to the four
        // right angles.
        if (rotation[0] >= 0 && (rotation[0] != 0 && rotation[0] != 90
                && rotation[0] != 180 && rotation[0] != 270)) {
            throw new IllegalArgumentException("Invalid rotation: " + rotation[0]
                    + ", only 0, 90, 180 and 270 are allowed.");
        }

        if (sourceSize == null || sourceSize.length < 2) {
            throw new IllegalArgumentException("sourceSize array is null or invalid size.");
        }
    }

    /**
     * width and height are not checked here.
     */
    private void validateStreaming(Bitmap bitmap, int width, int height, int[] realSize) {
        if (bitmap == null) {
            throw new IllegalArgumentException("result bitmap is null.");
        }

        if (realSize == null || realSize.length < 2) {
            throw new IllegalArgumentException("resultSize array is null or invalid size.");
        }
    }

    /**
     * Cover needs both dimensions at least as large, fit needs only one. Source 160x120 against
     * 100x200: cover is false (120 < 200), fit is true (160 >= 100).
     */
    private static boolean isSourceImageLarger(int srcWidth, int srcHeight, int width, int height, boolean cover) {
        boolean large = true;
        if (cover) {
            // size must cover the fully specified area
            if ( srcWidth < width || srcHeight < height) {
                large = false;
            }
        } else {
            // size must fit in the specified area
            if (srcWidth < width && srcHeight < height) {
                large = false;
            }
        }

        return large;
    }

    private static native long nativeInit();

    private static native void nativeDestroy(long handle);

    /**
     * Try to decode image header and get width and height.
     *
     * @param input      The input stream.
     * @param tempWorkBuffer Working buffer for temporal storing stream content.
     * @param imageSize  Return decoded image size.
     * @return the JPEG error code, 0 means OK.
     */
    private static native int nativeDecodeHeaderFromStream(long handle,
            InputStream input, byte[] tempWorkBuffer, int[] imageSize);

    /**
     * Decode a stream and generate bitmap.
     * <p>
     * realSize is decided by image size and stream decoder automatic down scaling.
     *
     * @param inputStream  The input stream.
     * @param tempWorkBuffer Working buffer for temporal storing stream content.
     * @param bitmap       Return bitmap.
     * @param orgWidth     Required image width.
     * @param orgHeight    Required image height.
     * @param realSize     Return decoded image size.
     * @param limitCovered Scale or not for defined area.
     * @param orgCrop      Number of pixels to crop of the input image before scaling it.
     * @param decodeToNative24 If set to true output bitmap must be 24-bit ARGB or RGB, and it will have no Alpha.
     * @return the JPEG error code, 0 means OK.
     */
    private static native int nativeDecodeBitmapFromStream(long handle,
            InputStream inputStream, byte[] tempWorkBuffer, Bitmap bitmap,
            int orgWidth, int orgHeight, int realWidth, int[] realSize,
            boolean limitCovered, int orgCrop, int decodeToNative24);

    /**
     * Abort the current decode.
     */
    private static native boolean nativeAbortDecode(long handle);

    private static native boolean nativeIsOutOfMemory(int errorCode);

    private static native int nativeGetDecodedWidth(long handle,
            int origWidth, int origHeight, int finalWidth, int finalHeight,
            int realWidth, boolean limitSizeCovered, int orgCrop);

    private static native int nativeGetDecodedHeight(long handle,
            int origWidth, int origHeight, int finalWidth, int finalHeight,
            int realWidth, boolean limitSizeCovered, int orgCrop);

}
