/*
 * Contract for image readers: supportsMimeType lets a caller choose a reader, then read decodes a
 * named file or an open stream into a DecodedImageImpl for the requested size, config and
 * rotation, throwing IOException on failure.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;

import java.io.IOException;
import java.io.InputStream;

public interface ImageFileInput {
    public boolean supportsMimeType(String mimeType);
    public DecodedImageImpl read(String fileName, String mimeType, int width,
            int height, Bitmap.Config config, int rotation, boolean fitInside, boolean fastDecode,
            boolean allowFallback) throws IOException;
    public DecodedImageImpl read(InputStream source, String mimeType, int width,
            int height, Bitmap.Config config, int rotation) throws IOException;
}
