package com.sonyericsson.album.video.player.subtitle;

import android.graphics.Bitmap;

import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;

import java.util.List;

/**
 * A parsed timed text document with the background images its styles refer to by index.
 */
public class TimedTextData {
    private final TimedTextRoot mRoot;
    private final List<Bitmap> mBitmaps;

    /**
     * @param root the parsed document
     * @param bitmaps images of the sample in order, or null when it has none
     */
    public TimedTextData(TimedTextRoot root, List<Bitmap> bitmaps) {
        mRoot = root;
        mBitmaps = bitmaps;
    }

    /**
     * @return the parsed document
     */
    public TimedTextRoot getTimedTextRoot() {
        return mRoot;
    }

    /**
     * @return number of images
     */
    public int getNumOfBitmaps() {
        return mBitmaps != null ? mBitmaps.size() : 0;
    }

    /**
     * @param index image index, from 0
     * @return the image
     */
    public Bitmap getBitmap(int index) {
        return mBitmaps.get(index);
    }
}
