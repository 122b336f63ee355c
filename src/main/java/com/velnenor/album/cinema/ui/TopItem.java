package com.velnenor.album.cinema.ui;

import android.graphics.Bitmap;

/**
 * What a button of the top screen shows: the number of items behind it and the thumbnail of the
 * first one (its media id and MIME type pick how the thumbnail is loaded).
 */
class TopItem {

    private int mCount;
    private long mId;
    private String mMimeType;
    private Bitmap mBitmap;

    int getCount() {
        return mCount;
    }

    void setCount(int count) {
        mCount = count;
    }

    long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    String getMimeType() {
        return mMimeType;
    }

    void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
