package com.prirevik.album.medialoaders;

import android.graphics.Bitmap;

import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.Source;
import com.prirevik.album.SourceInfo;
import com.prirevik.exceptions.OperationFailedException;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of decoders. Media is decoded by the first decoder that supports its MIME type
 * and succeeds; when it fails the next supporting decoder is tried.
 */
public class DecoderChain {

    private final List<BitmapDecoder2> mDecoders = new ArrayList<BitmapDecoder2>();

    /**
     * Adds a decoder after the ones already added.
     *
     * @param decoder the decoder.
     */
    public synchronized void addDecoder(BitmapDecoder2 decoder) {
        mDecoders.add(decoder);
    }

    /**
     * Decodes a file with the decoders supporting its MIME type.
     *
     * @param filename the file.
     * @param source the source of the file.
     * @param options the loader options.
     * @return the bitmap.
     * @throws OperationFailedException if no decoder supports the type or all of them fail.
     */
    public Bitmap decodeFile(String filename, Source source, BitmapLoaderOptions options)
            throws OperationFailedException {
        OperationFailedException failure = null;
        for (BitmapDecoder2 decoder : getDecoders(source.getMimeType())) {
            try {
                Bitmap bitmap = decoder.decodeFile(filename, source, options);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (OperationFailedException e) {
                failure = e;
            }
        }
        throw failure != null ? failure : new OperationFailedException(
                "No decoder for " + filename + " of type " + source.getMimeType());
    }

    /**
     * Reads the size and rotation of a file with the decoders supporting its MIME type.
     *
     * @param filename the file.
     * @param source the source of the file.
     * @param sourceInfo receives the information.
     * @throws OperationFailedException if no decoder supports the type or all of them fail.
     */
    public void readSourceInfoFromFile(String filename, Source source, SourceInfo sourceInfo)
            throws OperationFailedException {
        OperationFailedException failure = null;
        for (BitmapDecoder2 decoder : getDecoders(source.getMimeType())) {
            try {
                decoder.readSourceInfoFromFile(filename, source, sourceInfo);
                return;
            } catch (OperationFailedException e) {
                failure = e;
            }
        }
        throw failure != null ? failure : new OperationFailedException(
                "No decoder for " + filename + " of type " + source.getMimeType());
    }

    private synchronized List<BitmapDecoder2> getDecoders(String mimeType) {
        List<BitmapDecoder2> supporting = new ArrayList<BitmapDecoder2>();
        for (BitmapDecoder2 decoder : mDecoders) {
            if (decoder.isSupportedMimeType(mimeType)) {
                supporting.add(decoder);
            }
        }
        return supporting;
    }
}
