/*
 * Recognises a supported format by album item or MIME type, and wraps an already decoded image as
 * an AnimatedImage.
 */
package com.sonyericsson.album.animatedimage;

import com.sonyericsson.album.list.AlbumItem;
import com.velnenor.picnic.DecodedImage;

public interface AnimatedImageLoader {
    AnimatedImage create(DecodedImage image);
    boolean isSupportedAlbumItem(AlbumItem item);
    boolean isSupportedMimeType(String mimeType);
}
