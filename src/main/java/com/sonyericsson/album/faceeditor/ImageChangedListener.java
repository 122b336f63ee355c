/*
 * Declares a callback that receives the id of an image that was removed.
 */
package com.sonyericsson.album.faceeditor;

public interface ImageChangedListener {
    void onRemove(int imageId);
}
