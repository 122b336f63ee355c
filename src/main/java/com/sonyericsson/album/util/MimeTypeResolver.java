package com.sonyericsson.album.util;

import com.sonyericsson.album.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * An utility which facilitates return {@code mimetype} of image located
 * in the passed input stream.
 * It reads only the first 8 bytes from the stream.
 * The stream is marked with {@link InputStream#mark(int)} before reading,
 * but it is not reset afterwards.
 **/
public class MimeTypeResolver {

    private static final int BUFFER_SIZE = 8;
    private static final String GIF = "gif";
    private static final String JPEG = "jpeg";
    private static final String PNG = "png";
    private static final String BMP = "bmp";
    /**
     * Each constant is a bit mask laid out like firstChunk: the first stream byte in bits 63..56,
     * the eighth in bits 7..0. Bytes a format does not test are zero.
     */
    private static final long jpeg = 0xFFL << 56 | 0xD8L << 48;
    private static final long png = 0x89L << 56 | 0x50L << 48 | 0x4EL << 40 | 0x47L << 32
            | 0x0DL << 24 | 0x0AL << 16 | 0x1AL << 8 | 0x0AL;
    private static final long gif = 0x47L << 56 | 0x49L << 48 | 0x46L << 40;
    private static final long bmp = 0x42L << 56 | 0x4DL << 48;

    /**
     * Reads the first 8 bytes from the passed image stream
     * and tries to get the format basing on them.
     * @param stream with image
     * @return mime type of the image with format.
     * null if mimetype can't be recognised basing on first 8 bytes
     * or if it was not able to read all bytes from the stream for some reason.
     */
    public static String getMimeType(InputStream stream) {
        if (stream != null) {
            // Lets a caller whose stream supports mark call reset() to re-read these bytes. The
            // read limit equals the number of bytes read.
            stream.mark(BUFFER_SIZE);
        } else {
            throw new IllegalArgumentException("Inputstream can not be null");
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        try {
            // A single read may return fewer than 8 bytes even when more follow. Such a short
            // read, or -1 at end of stream, gives null below.
            bytesRead = stream.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            Logger.d("Failed reading from input stream");
            return null;
        }
        if (bytesRead != BUFFER_SIZE) {
            return null;
        }
        String format = getFormat(buffer);
        return format != null ? MimeType.IMAGE + '/' + format : null;
    }

    /**
     * Resolves type of data.
     */
    private static String getFormat(byte[] data) {
        if (data.length < BUFFER_SIZE) {
            return null;
        }
        // compose long val from 8 bytes
        long firstChunk = (long) data[0] << 56
                | ((data[1] & 0xFFL) << 48)
                | ((data[2] & 0xFFL) << 40)
                | ((data[3] & 0xFFL) << 32)
                | ((data[4] & 0xFFL) << 24)
                | ((data[5] & 0xFFL) << 16)
                | ((data[6] & 0xFFL) << 8)
                | (data[7] & 0xFFL);
        // Only the known signature bits of each format are compared,
        // all other bits are masked out.
        if ((firstChunk & jpeg) == jpeg) {
            return JPEG;
        } else if ((firstChunk & png) == png) {
            return PNG;
        } else if ((firstChunk & gif) == gif) {
            return GIF;
        } else if ((firstChunk & bmp) == bmp) {
            return BMP;
        }
        return null;
    }
}
