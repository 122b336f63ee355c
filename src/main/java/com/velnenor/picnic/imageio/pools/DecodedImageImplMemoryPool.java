/*
 * Declares how decoded images are obtained at a requested size, returned for reuse and dropped.
 */
package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;

public interface DecodedImageImplMemoryPool {
    DecodedImageImpl get(int wantedWidth, int wantedHeight, Bitmap.Config config);

    void recycle(DecodedImageImpl image);

    void clear();

}
