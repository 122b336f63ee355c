/*
 * Mutable holder for one info request's id, image source, provider, listener and request type.
 */
package com.prirevik.tile.imageinfo;

import android.graphics.Bitmap;

import java.io.InputStream;

public class RequestObject {
    long mId;
    String mPath;
    InputStream mStream;
    Bitmap mBitmap;
    IInfoProvider mProvider;
    IImageInfoRequester mRequester;
    InfoProvider.RequestType mType;
}
