/*
 * Declares two blocking operations: reading a source's info, and decoding its bitmap under given
 * options with a cancellation flag. Failures surface as OperationFailedException.
 */
package com.prirevik.album;

import android.graphics.Bitmap;

import com.prirevik.MutableBoolean;
import com.prirevik.exceptions.OperationFailedException;

/**
 * Loads bitmaps from bitstream data.
 */
public interface BitmapLoader {

    SourceInfo getSourceInfo(Source source) throws OperationFailedException;

    Bitmap getBitmap(Source source, BitmapLoaderOptions options, MutableBoolean isCancelled) throws OperationFailedException;

}
