package com.prirevik.album.medialoaders;

import android.graphics.Bitmap;

import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.Source;
import com.prirevik.album.SourceInfo;
import com.prirevik.exceptions.OperationFailedException;

import java.io.InputStream;

/**
 * A decoder of the media of some MIME types into bitmaps fitted to the loader options, and of the
 * size and rotation of that media.
 */
public interface BitmapDecoder2 {

    /**
     * Decodes a file.
     *
     * @param filename the file.
     * @param source the source the file belongs to.
     * @param options the size, rotation, fit and color mode of the result.
     * @return the bitmap.
     * @throws OperationFailedException if the file can't be decoded.
     */
    Bitmap decodeFile(String filename, Source source, BitmapLoaderOptions options)
            throws OperationFailedException;

    /**
     * Decodes a stream; the stream stays open.
     *
     * @param inputStream the stream.
     * @param source the source the stream belongs to.
     * @param options the size, rotation, fit and color mode of the result.
     * @return the bitmap.
     * @throws OperationFailedException if the stream can't be decoded.
     */
    Bitmap decodeStream(InputStream inputStream, Source source, BitmapLoaderOptions options)
            throws OperationFailedException;

    /**
     * @param mimeType a MIME type, may be null.
     * @return true if this decoder decodes media of the type.
     */
    boolean isSupportedMimeType(String mimeType);

    /**
     * Reads the size, rotation and (from the source) expiry time of a file.
     *
     * @param filename the file.
     * @param source the source the file belongs to.
     * @param sourceInfo receives the information.
     * @throws OperationFailedException if the file can't be read.
     */
    void readSourceInfoFromFile(String filename, Source source, SourceInfo sourceInfo)
            throws OperationFailedException;

    /**
     * Reads the size, rotation and (from the source) expiry time of a stream.
     *
     * @param inputStream the stream.
     * @param source the source the stream belongs to.
     * @param sourceInfo receives the information.
     * @throws OperationFailedException if the stream can't be read.
     */
    void readSourceInfoFromStream(InputStream inputStream, Source source, SourceInfo sourceInfo)
            throws OperationFailedException;
}
