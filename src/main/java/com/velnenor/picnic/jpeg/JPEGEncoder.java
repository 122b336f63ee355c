package com.velnenor.picnic.jpeg;

import android.graphics.Bitmap;

import com.velnenor.picnic.util.NativeLibraryLoader;

import java.io.OutputStream;

/**
 * Encodes bitmaps through one native handle, which close or finalize releases.
 */
public class JPEGEncoder {

    /**
     * Negative results of encodeBitmapAlphaMask. Any non-negative result is a byte count.
     */
    public static final int ERR_FAILED = -1;

    public static final int ERR_NO_ALPHA_FOUND = -2;

    /**
     * The default work buffer size that is used for the temporal storing
     * of the compressed JPEG stream content
     */
    private static final int TMP_BUF_SIZE = 10 * 1024;

    /**
     * Each calling thread lazily gets its own 10 KB work buffer, so concurrent calls never hand
     * the same buffer to native code. The native handle is still shared.
     */
    private final ThreadLocal<byte[]> mTmpBuffer = new ThreadLocal<byte[]>();

    /**
     * Zero after close. The encode methods pass it to native code without checking it.
     */
    private volatile long mEncoderHandle = nativeInit();

    static {
        // Runs at class initialization, before any instance field initializer. So nativeInit on
        // mEncoderHandle has its library even though this block comes later in the file.
        NativeLibraryLoader.loadDecoderLib();
    }

    private byte[] getTmpBuffer() {
        byte[] buffer = mTmpBuffer.get();
        if (buffer == null) {
            buffer = new byte[TMP_BUF_SIZE];
            mTmpBuffer.set(buffer);
        }
        return buffer;
    }

    /**
     * Closes this encoder. This method performs an immediate cleanup of the native resources.
     */
    public void close() {
        // A repeated call does nothing, which lets finalize run after an explicit close.
        if (mEncoderHandle != 0) {
            nativeDestroy(mEncoderHandle);
            mEncoderHandle = 0;
        }
    }

    /**
     * Encode Bitmap as JPEG.
     *
     * @param quality The JPEG quality setting, must be within 0 (low quality, small size) to 100 (high quality, large size).
     * @param src The source bitmap.
     * @param realWidth First size value passed to the native encoder.
     * @param realHeight Second size value passed to the native encoder.
     * @param alphaMask Alpha mask flag passed to the native encoder.
     * @param dst The output stream to which the compressed JPEG will be written.
     * @return true on success, false otherwise.
     */
    public boolean encodeBitmap(int quality, Bitmap src, int realWidth, int realHeight, boolean alphaMask,
            OutputStream dst) {
        if (src == null) {
            throw new IllegalArgumentException("Source bitmap is null.");
        }
        if (dst == null) {
            throw new IllegalArgumentException("Destination stream is null.");
        }
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("Invalid quality, must be between 0 and 100.");
        }

        byte[] buffer = getTmpBuffer();
        // realWidth and realHeight are passed unchecked. alphaMask goes to the native parameter
        // named rotateAlphaMask.
        boolean success = nativeEncodeBitmapToStream(mEncoderHandle, quality, src, realWidth, realHeight, buffer,
                alphaMask, dst);
        return success;
    }

    /**
     * Extract alpha channel from the specified bitmap and encode it as a JPEG-encoded grayscale mask.
     *
     * @param quality The JPEG quality setting, must be within 0 (low quality, small size) to 100 (high quality, large size).
     * @param src The source bitmap, must be in {@link android.graphics.Bitmap.Config#ARGB_8888} format.
     * @param realWidth First size value passed to the native encoder.
     * @param realHeight Second size value passed to the native encoder.
     * @param dst The output stream to which the compressed JPEG will be written.
     * @return One of {@link #ERR_FAILED}, {@link #ERR_NO_ALPHA_FOUND} or number of bytes written to the output stream.
     */
    public int encodeBitmapAlphaMask(int quality, Bitmap src, int realWidth, int realHeight, OutputStream dst) {
        if (src == null) {
            throw new IllegalArgumentException("Source bitmap is null.");
        }
        // The mask is taken from ARGB_8888 pixels. Other configs and bitmaps without alpha are
        // rejected before any native call.
        if (src.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Bitmap must be in ARGB_8888 format.");
        }
        if (!src.hasAlpha()) {
            throw new IllegalArgumentException("Bitmap has no alpha.");
        }
        if (dst == null) {
            throw new IllegalArgumentException("Destination stream is null.");
        }
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("Invalid quality, must be between 0 and 100.");
        }

        byte[] buffer = getTmpBuffer();
        int count = nativeEncodeBitmapAlphaMaskToStream(mEncoderHandle, quality, src, realWidth, realHeight, buffer,
                dst);
        return count;
    }

    @Override
    protected void finalize() throws Throwable {
        // make sure we clean up the native resources if application neglects
        // to call close()
        close();
    }

    private static native long nativeInit();

    private static native void nativeDestroy(long handle);

    /**
     * Encode a bitmap as a JPEG stream image file.
     *
     * @param handle The encoder handle.
     * @param quality Output encoding quality
     * @param srcBitmap Source bitmap.
     * @param realWidth First size value.
     * @param realHeight Second size value.
     * @param tempWorkBuffer Working buffer for temporal storing
     * @param outStream Output stream.
     * @return true if JPEG stream was correctly encoded, false otherwise.
     */
    private static native boolean nativeEncodeBitmapToStream(long handle, int quality,
            Bitmap srcBitmap, int realWidth, int realHeight, byte[] tempWorkBuffer, boolean rotateAlphaMask,
            OutputStream outStream);

    /**
     * Encode the alpha mask of passed Bitmap as JPEG-encoded grayscale image stream.
     *
     * @param handle The encoder handle
     * @param quality Output encoding quality
     * @param srcBitmap Source bitmap
     * @param realWidth First size value.
     * @param realHeight Second size value.
     * @param tempWorkBuffer Working buffer for temporal storing
     * @param outStream Output stream.
     * @return One of {@link #ERR_FAILED}, {@link #ERR_NO_ALPHA_FOUND} or number of bytes written to the output stream.
     */
    private static native int nativeEncodeBitmapAlphaMaskToStream(long handle, int quality,
            Bitmap srcBitmap, int realWidth, int realHeight, byte[] tempWorkBuffer, OutputStream outStream);

}
