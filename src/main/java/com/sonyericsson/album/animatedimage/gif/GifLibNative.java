/*
 * Declares the Java side of a native GIF reader: a static initializer loads the gifreader library
 * when the class is initialized, and every method is a static native call with no Java-side state.
 * open returns a long that the record-reading methods take back as their first argument, together
 * with the caller's InputStream and a byte array buffer.
 */
package com.sonyericsson.album.animatedimage.gif;

import android.graphics.Bitmap;

import java.io.InputStream;

class GifLibNative {
    static {
        // UnsatisfiedLinkError is an Error, so if loading fails it propagates out of class
        // initialization and the class cannot be used.
        System.loadLibrary("gifreader");
    }

    /**
     * Private so the class is only a holder for its static native methods.
     */
    private GifLibNative() {
    }

    public static native long open(InputStream inputStream, byte[] buffer, int[] colorMapSize,
            int[] logicalScreenDescriptor, byte[] rasterBits);

    public static native int readImageDescRecord(long nativeLibraryData, InputStream inputStream,
            byte[] buffer, int[] colorMapSize, byte[] localColorMap, boolean readIntoBuffer);

    public static native boolean readImageDescRecordData(long nativeLibraryData,
            InputStream inputStream, byte[] buffer, int interlace, byte[] rasterBits);

    public static native byte[] readExtensionRecord(long nativeLibraryData,
            InputStream inputStream, byte[] buffer);

    public static native byte[] readNextExtensionRecord(long nativeLibraryData,
            InputStream inputStream, byte[] buffer);

    public static native int convertFrame(int transparentIndex, boolean hasTransparency,
            boolean overwriteTransparentPixels, byte[] localColorMap, byte[] rasterBits,
            int leftFrameOffset, int topFrameOffset, int frameWidth, int frameHeight, Bitmap bitmap);

    public static native void close(long openedStream);

    public static native int readNextRecordType(long nativeLibraryData,
            InputStream inputStream, byte[] buffer, int[] dataSize);
}
