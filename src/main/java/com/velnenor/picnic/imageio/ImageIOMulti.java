/*
 * Combines several readers into one and dispatches in array order. With a MIME type, the first
 * reader whose supportsMimeType accepts it does the read, and any IOException it throws reaches
 * the caller. With a null MIME type each reader is tried in turn, an IOException moving on to the
 * next while other exceptions propagate. When nothing succeeds, an IOException naming the file or
 * type is thrown.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;

import com.velnenor.picnic.imageio.pools.DecodedImageImpl;

import java.io.IOException;
import java.io.InputStream;

class ImageIOMulti implements ImageFileInput {
    /**
     * The array is stored as passed, not copied; its order is the priority order.
     */
    private final ImageFileInput[] mImageFileIOs;
    public ImageIOMulti(ImageFileInput[] imageFileIOs) {
        mImageFileIOs = imageFileIOs;
    }
    @Override
    public boolean supportsMimeType(String mimeType) {
        for (int i = 0; i < mImageFileIOs.length; i++) {
            if (mImageFileIOs[i].supportsMimeType(mimeType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DecodedImageImpl read(String fileName, String mimeType, int width, int height,
            Bitmap.Config config, int rotation, boolean fitInside, boolean fastDecode, boolean allowFallback)
            throws IOException {
        if (mimeType != null) {
            for (int i = 0; i < mImageFileIOs.length; i++) {
                // Only the first claiming reader is used; if it fails, later readers are not
                // tried.
                if (mImageFileIOs[i].supportsMimeType(mimeType)) {
                    return mImageFileIOs[i].read(fileName, mimeType, width, height, config, rotation,
                            fitInside, fastDecode, allowFallback);
                }
            }
        } else { // If no mime type is supplied we have to attempt to read the file.
            for (int i = 0; i < mImageFileIOs.length; ++i) {
                try {
                    return mImageFileIOs[i].read(fileName, mimeType, width, height, config, rotation,
                            fitInside, fastDecode, allowFallback);
                } catch (IOException e) {
                    // Assume this is a format miss.
                }
            }
        }
        // Reached when no reader claims the type, or when every reader failed for a null type.
        throw new IOException("No reader found for file " + fileName + ", mime type " + mimeType);
    }

    @Override
    public DecodedImageImpl read(InputStream source, String mimeType, int width, int height,
            Bitmap.Config config, int rotation) throws IOException {
        if (mimeType != null) {
            for (int i = 0; i < mImageFileIOs.length; i++) {
                if (mImageFileIOs[i].supportsMimeType(mimeType)) {
                    return mImageFileIOs[i].read(source, mimeType, width, height, config, rotation);
                }
            }
        } else {
            for (int i = 0; i < mImageFileIOs.length; ++i) {
                try {
                    return mImageFileIOs[i].read(source, mimeType, width, height, config, rotation);
                } catch (IOException e) {
                    // Assume this is a format miss
                }
            }
        }
        // Same dispatch as the file variant: reached when no reader claims the type or every
        // attempt failed.
        throw new IOException("No reader found for mime type " + mimeType);
    }
}
