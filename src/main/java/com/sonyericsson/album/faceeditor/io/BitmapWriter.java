package com.sonyericsson.album.faceeditor.io;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes face thumbnails to files.
 */
public final class BitmapWriter {

    private static final int JPEG_QUALITY = 90;

    private BitmapWriter() {
    }

    /**
     * Writes a bitmap as a JPEG file, replacing any file of that path.
     *
     * @param bitmap the image.
     * @param path the file path.
     * @throws IOException if the file cannot be written.
     */
    public static void write(Bitmap bitmap, String path) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Could not encode " + path);
            }
        } finally {
            out.close();
        }
    }
}
