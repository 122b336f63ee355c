/*
 * Decodes video files with the platform's MediaMetadataRetriever. It takes one frame at the
 * options' time and fits it to the options through ImageIODecoder.fit, and it reads width, height
 * and rotation from the file's metadata. Each call opens its own retriever and releases it in a
 * finally block. Only types starting with "video/" are supported, and both stream methods always
 * fail.
 */
package com.prirevik.album.medialoaders;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.prirevik.album.BitmapLoaderOptions;
import com.prirevik.album.Source;
import com.prirevik.album.SourceInfo;
import com.prirevik.exceptions.OperationFailedException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a frame of a video file, at the loader options' time, into a bitmap fitted to the
 * options.
 */
public class ThumbnailDecoder implements BitmapDecoder2 {

    @Override
    public Bitmap decodeFile(String filename, Source source, BitmapLoaderOptions options)
            throws OperationFailedException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource and getFrameAtTime report unreadable files with runtime exceptions,
            // which the catch below turns into OperationFailedException.
            retriever.setDataSource(filename);
            Bitmap frame = retriever.getFrameAtTime(options.getTimeUs());
            if (frame == null) {
                throw new OperationFailedException("No frame in " + filename);
            }
            // Only the options' rotation is applied to the frame; the rotation in the video's
            // metadata is not added here.
            return ImageIODecoder.fit(frame, options, options.getRotation());
        } catch (RuntimeException e) {
            throw new OperationFailedException("Could not decode video " + filename, e);
        } finally {
            // The release runs on success and on failure alike, after the frame has been taken.
            release(retriever);
        }
    }

    @Override
    public Bitmap decodeStream(InputStream inputStream, Source source,
            BitmapLoaderOptions options) throws OperationFailedException {
        // Always fails, so a chain holding this decoder can decode video only from files.
        throw new OperationFailedException("Video frames are only decoded from files");
    }

    @Override
    public boolean isSupportedMimeType(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    @Override
    public void readSourceInfoFromFile(String filename, Source source, SourceInfo sourceInfo)
            throws OperationFailedException {
        sourceInfo.setExpiryTime(source.getExpiryTime());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filename);
            // A missing width or height reaches parseInt as null and throws NumberFormatException,
            // a RuntimeException, so absent metadata ends in OperationFailedException.
            int width = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            sourceInfo.setDims(width, height);
            // A missing rotation counts as 0, while a present but non-numeric one fails the call.
            sourceInfo.setRotation(rotation != null ? Integer.parseInt(rotation) : 0);
        } catch (RuntimeException e) {
            throw new OperationFailedException("Could not read video " + filename, e);
        } finally {
            release(retriever);
        }
    }

    @Override
    public void readSourceInfoFromStream(InputStream inputStream, Source source,
            SourceInfo sourceInfo) throws OperationFailedException {
        throw new OperationFailedException("Video information is only read from files");
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException here, which is ignored because the
            // retriever is not used again.
            retriever.release();
        } catch (IOException e) {
            // Nothing more to release.
        }
    }
}
