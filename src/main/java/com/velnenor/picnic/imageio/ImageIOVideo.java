/*
 * Reads a single frame from a video file on disk and returns it as a DecodedImageImpl sized to fit
 * the decode limits. read() gets the frame from getVideoFrame. When thumbnail detection is
 * requested, getVideoFrame first asks getSomcThumbnailTime for a timestamp from the MP4 metadata
 * and grabs that frame; otherwise, or if that fails, it takes the retriever's default frame. The
 * frame is copied with rotation into a bitmap, taken from the pool when one was given or else
 * newly allocated, and then recycled. Reading from an InputStream always fails with an
 * IOException.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.velnenor.mp4metadatamanager.Mp4MetadataManager;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Implements a reader for video files */
class ImageIOVideo implements ImageFileInput {

    /**
     * Sentinel for "no thumbnail timestamp found"; getVideoFrame then asks the retriever for its
     * default frame.
     */
    private static final long INVALID_TIMESTAMP = -1;

    /**
     * Null when built with the no-argument constructor, in which case read() allocates a new
     * DecodedImageImpl on every call.
     */
    private final DecodedImageImplMemoryPool mDecodedImagePool;

    /** Constructs a new ImageIOVideo, with no memory pools. */
    public ImageIOVideo() {
        mDecodedImagePool = null;
    }

    /** Constructs a new ImageIOVideo, with memory pools. */
    public ImageIOVideo(DecodedImageImplMemoryPool decodedImagePool) {
        mDecodedImagePool = decodedImagePool;
    }

    @Override
    public boolean supportsMimeType(String inputMimeType) {
        if (inputMimeType != null) {
            // Prefix match, so "video/mp4" and "video/3gpp" both pass; a null type falls through
            // to false.
            return inputMimeType.startsWith("video/");
        }

        return false;
    }

    /** Returns the timestamp of the last SOMC thumbnail entry in the MP4 metadata, if any. */
    private static long getSomcThumbnailTime(String sourcePath) {
        long timestamp = INVALID_TIMESTAMP;
        Mp4MetadataManager mp4Metadata = null;
        try {
            // If create or getSomcMetadata throws IllegalArgumentException or IOException, the
            // catches below swallow it and INVALID_TIMESTAMP is returned.
            mp4Metadata = Mp4MetadataManager.create(sourcePath);
            final List<Mp4MetadataManager.SomcMetadata> metadataList =
                    mp4Metadata.getSomcMetadata();
            if (metadataList != null) {
                // The loop never breaks, so with several thumbnail entries the timestamp of the
                // last one wins.
                for (Mp4MetadataManager.SomcMetadata somcMetadata : metadataList) {
                    if (somcMetadata instanceof Mp4MetadataManager.SomcThumbnail) {
                        Mp4MetadataManager.SomcThumbnail somcThumbnail =
                                (Mp4MetadataManager.SomcThumbnail) somcMetadata;
                        timestamp = somcThumbnail.getTimeStampUs();
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } finally {
            // Guarded because create may have thrown before assigning, leaving mp4Metadata null.
            if (null != mp4Metadata) {
                mp4Metadata.release();
            }
        }
        return  timestamp;
    }

    private Bitmap getVideoFrame(String sourcePath, boolean detectMp4SomcThumbnail) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The metadata is opened and released on its own before the retriever gets the data
        // source.
        final long timestamp =
                detectMp4SomcThumbnail ? getSomcThumbnailTime(sourcePath) : INVALID_TIMESTAMP;
        try {
            retriever.setDataSource(sourcePath);

            if (timestamp == INVALID_TIMESTAMP) {
                return retriever.getFrameAtTime();
            } else {
                final Bitmap thumbnail = retriever.getFrameAtTime(timestamp);
                // If no frame exists at the thumbnail time, fall back to the default frame rather
                // than returning null.
                return thumbnail != null ? thumbnail : retriever.getFrameAtTime();
            }
        } catch (Throwable e) {
            // No video frame could be retrieved, ignore that cause and continue.
        } finally {
            // release() declares IOException since API 29.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
        // Reached only when the try block threw, since both of its branches return; read() turns
        // this null into an IOException.
        return null;
    }

    @Override
    public DecodedImageImpl read(String sourcePath, String inputMimeType,
            int decodeSizeLimitWidth, int decodeSizeLimitHeight,
            Bitmap.Config decodeSizeLimitConfig, int outputRotationLimit,
            boolean decodeToSmallSize, boolean decodeFastAndUglyAsPossible,
            boolean detectMp4SomcThumbnail) throws IOException {

        // A value of -1 becomes 0 before it is passed on as the rotation to blit and init.
        if (outputRotationLimit == -1) {
            outputRotationLimit = 0;
        }

        Bitmap frame = getVideoFrame(sourcePath, detectMp4SomcThumbnail);

        DecodedImageImpl decodedBitmap = null;

        if (frame != null) {
            final Size scaledExternal = new Size();
            // Writes into scaledExternal the destination size derived from the frame size and the
            // decode limits; that size picks the target bitmap and bounds the blit.
            ImageIOUtil.getDestinationScaledWidthHeight(frame.getWidth(), frame.getHeight(),
                    decodeSizeLimitWidth, decodeSizeLimitHeight, scaledExternal);

            if (mDecodedImagePool != null) {
                decodedBitmap = mDecodedImagePool.get(scaledExternal.mWidth, scaledExternal.mHeight,
                        decodeSizeLimitConfig);
            } else {
                decodedBitmap = new DecodedImageImpl(null, scaledExternal.mWidth,
                        scaledExternal.mHeight, decodeSizeLimitConfig);
            }

            BitmapConverter.blit(frame, 0, 0, frame.getWidth(), frame.getHeight(),
                    outputRotationLimit, decodedBitmap.getData(), 0,
                    0, scaledExternal.mWidth, scaledExternal.mHeight, true);

            // The frame's own size is recorded as the source size; init throws if the scaled size
            // exceeds the target bitmap.
            decodedBitmap.init(scaledExternal.mWidth, scaledExternal.mHeight,
                    frame.getWidth(), frame.getHeight(), outputRotationLimit);

            // The frame's pixels have been copied, so its bitmap is released right away.
            frame.recycle();
        }

        if (decodedBitmap == null) {
            throw new IOException("Could not decode image " + sourcePath);
        }

        return decodedBitmap;
    }

    @Override
    public DecodedImageImpl read(InputStream source, String inputMimeType, int maxWidth,
            int maxHeight, Bitmap.Config bitmapType, int maxRotation) throws IOException {

        // Only the path-based read works, because the retriever is given a file path.
        throw new IOException("Decoding of video streams is not supported");
    }
}
