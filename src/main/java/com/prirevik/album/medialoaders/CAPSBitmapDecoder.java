/*
 * Decodes image files and streams into bitmaps through native code, passing the requested size,
 * rotation, EXIF use, color mode and box-fit flags from the options, and reads source dimensions
 * and rotation into a SourceInfo. Every native construction, decode and info read runs under one
 * static lock shared by all instances, so only one such call proceeds at a time across the
 * process. Failures inside the native calls are wrapped in OperationFailedException, while a null
 * filename or stream argument to the decode methods surfaces as NullPointerException. The accepted
 * mime types are fixed when the class loads.
 */
package com.prirevik.album.medialoaders;

import android.graphics.Bitmap;

import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.Source;
import com.prirevik.album.SourceInfo;
import com.prirevik.exceptions.OperationFailedException;
import com.prirevik.jni.JniPeer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class CAPSBitmapDecoder extends JniPeer implements BitmapDecoder2 {

    /**
     * Log tag when writing to the log.
     */
    private static final String logTag = "CAPSBitmapLoader";

    /**
     * Static, so it serializes native work across every decoder instance, not only within one
     * object.
     */
    private static final Object lock = new Object();

    // the set of supported mime types
    private static HashSet<String> supportedMimeTypes = new HashSet<String>();

    static {
        // Runs once when the class loads, before any instance exists, so it always precedes the
        // first nativeCreate.
        CAPSBitmapDecoder.nativeClassInit();

        // Matched exactly and case-sensitively by isSupportedMimeType; a type not added in this
        // block is never reported as supported.
        supportedMimeTypes.add("image/jpeg");
        supportedMimeTypes.add("image/png");
        supportedMimeTypes.add("image/x-jps");
        supportedMimeTypes.add("image/vnd.wap.wbmp");
        supportedMimeTypes.add("image/tiff");
        supportedMimeTypes.add("image/x-ms-bmp");
        supportedMimeTypes.add("image/x-bmp");
        supportedMimeTypes.add("image/bmp");
        supportedMimeTypes.add("image/gif");
    }

    /**
     * The public constructor always enables the fast DCT path; only code in this package can turn
     * it off through the other constructor.
     */
    public CAPSBitmapDecoder() {
        synchronized (lock) {
            nativeCreate(true);
        }
    }

    /**
     * Create a bitmap decoder.
     * 
     * @param enableFastDCT
     */
    /* package private */CAPSBitmapDecoder(boolean enableFastDCT) {
        synchronized (lock) {
            nativeCreate(enableFastDCT);
        }
    }

    @Override
    public Bitmap decodeFile(String filename, Source source, BitmapLoaderOptions options)
            throws OperationFailedException {
        synchronized (lock) {
            if (filename == null) {
                throw new NullPointerException("filname must not be null");
            }

            // Read outside the try block, so a null options throws NullPointerException directly
            // instead of being wrapped.
            final BitmapLoaderOptions.BoxFit boxFit = options.getBoxFit();
            // The bitmap is returned as the native call gives it; the native method's comment says
            // null on failure, so callers may get null as well as an exception.
            try {
                // decode
                return nativeDecodeUri(filename, options.getWidth(), options.getHeight(),
                        options.getRotation(), options.getUseExifOrientation(),
                        options.getUseExifThumbnail(), options.getColorMode().ordinal(),
                        boxFit.getStretch(), boxFit.getCrop(), boxFit.getScaleSmallImages());
            } catch (Throwable e) {
                // Catches Throwable, so native errors as well as IOExceptions become
                // OperationFailedException with the original kept as cause.
                throw new OperationFailedException("Could not decode file " + filename, e);
            }
        }
    }

    @Override
    public Bitmap decodeStream(InputStream inputStream, Source source,
            BitmapLoaderOptions options) throws OperationFailedException {
        synchronized (lock) {
            if (inputStream == null) {
                throw new NullPointerException("stream must not be null");
            }

            final BitmapLoaderOptions.BoxFit boxFit = options.getBoxFit();
            try {
                // decode
                return nativeDecodeStream(inputStream, options.getWidth(), options.getHeight(),
                        options.getRotation(), options.getUseExifOrientation(),
                        options.getUseExifThumbnail(), options.getColorMode().ordinal(),
                        boxFit.getStretch(), boxFit.getCrop(), boxFit.getScaleSmallImages());

            } catch (Throwable e) {
                throw new OperationFailedException("Could not decode file", e);
            }
        }
    }

    @Override
    public boolean isSupportedMimeType(String mimeType) {
        // A null mime type gives false without consulting the set.
        return mimeType != null ? supportedMimeTypes.contains(mimeType) : false;
    }

    @Override
    public final void readSourceInfoFromFile(String filename, Source source, SourceInfo sourceInfo)
            throws OperationFailedException {
        // Done before taking the lock and before the null check, so the source's expiry time is
        // already written into sourceInfo even when the call then throws.
        sourceInfo.setExpiryTime(source.getExpiryTime());

        synchronized (lock) {
            if (filename == null) {
                throw new NullPointerException("filename cannot be null");
            }

            try {
                // The stream is opened and closed here, so the file handle is released even when
                // native reading throws; an IOException from close is wrapped like any other
                // failure.
                InputStream inputStream = new FileInputStream(filename);
                try {
                    nativeGetSourceInfo(inputStream, sourceInfo);
                } finally {
                    inputStream.close();
                }
            } catch (Throwable e) {
                throw new OperationFailedException("Could not decode file", e);
            }
        }
    }

    @Override
    public final void readSourceInfoFromStream(InputStream inputStream, Source source,
            SourceInfo sourceInfo) throws OperationFailedException {
        sourceInfo.setExpiryTime(source.getExpiryTime());

        synchronized (lock) {
            try {
                // The caller keeps ownership of inputStream: it is neither null-checked nor closed
                // here, so a null stream is passed straight to native code.
                nativeGetSourceInfo(inputStream, sourceInfo);
            } catch (Throwable e) {
                throw new OperationFailedException("Failed to get source dimensions", e);
            }
        }
    }

    private static native void nativeClassInit();

    /**
     * Create the native instance of the bitmap decoder.
     */
    private native void nativeCreate(boolean enableFastDCT);

    /**
     * Decode stream.
     * 
     * @param stream The stream to read from.
     * @return The loaded bitmap, null if unsuccessful.
     */
    private native Bitmap nativeDecodeStream(InputStream stream, int requestedWidth,
            int requestedHeight, int userRotation, boolean useExif, boolean useThumbnail,
            int colorMode, boolean stretch, boolean crop, boolean scaleSmallImages)
            throws IOException;

    /**
     * Decode file.
     * 
     * @param filename The name of the file to load.
     * @return The loaded bitmap, null if unsuccessful.
     */
    private native Bitmap nativeDecodeUri(String filename, int requestedWidth, int requestedHeight,
            int userRotation, boolean useExif, boolean useThumbnail, int colorMode,
            boolean stretch, boolean crop, boolean scaleSmallImages) throws IOException;

    /**
     * Get source information.
     * 
     * @param stream The stream to read from.
     * @param sourceInfo The source info to update.
     */
    private native void nativeGetSourceInfo(InputStream stream, SourceInfo sourceInfo)
            throws IOException;

}
