package com.sonyericsson.album.decoder;

import com.sonyericsson.album.util.ImageUtil;
import com.velnenor.picnic.ImageThumbnailRequest;

/**
 * This is utility class for Picnic module.
 */
public final class PicnicUtils {

    /**
     * Only static helpers live here, so instances are never created.
     */
    private PicnicUtils() {
    }

    /**
     * Set the validated rotation to {@link ImageThumbnailRequest}.
     *
     * @param request  Image thumbnail request.
     * @param rotation Target orientation in degree
     */
    public static void setValidatedRotation(ImageThumbnailRequest request, int rotation) {
        // Any rotation value is accepted; the request only ever receives the validated one.
        final int validRotation = ImageUtil.getValidatedRotation(rotation);
        request.setRotation(validRotation);
    }
}
