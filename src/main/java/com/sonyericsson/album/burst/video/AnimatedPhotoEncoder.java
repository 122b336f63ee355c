/*
 * Encodes a list of timed frames into a video file by feeding decoded, color-converted bitmaps to
 * a VideoCodec and writing its output through a MediaMuxer. encode rejects an existing output file
 * or a format that cannot be built, and onEncode owns the codec and muxer lifetimes. writeFrames
 * runs the feed and drain loop until end of stream or thread interruption. Progress goes to an
 * optional listener as a start event, then input and output counts on one shared EncodeProgress,
 * then a completion event. Converters are chosen by the codec's input color format, and only
 * YUV420 planar and semi-planar have one.
 */
package com.sonyericsson.album.burst.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class AnimatedPhotoEncoder {

    /**
     * Each buffer dequeue waits at most 10 ms.
     */
    private static final int TIMEOUT_US = 10000;
    private static final int INVALID_TRACK_INDEX = -1;

    /**
     * Maps a codec input color format to the converter producing its byte layout; writeFrames and
     * supports both read these entries.
     */
    private final Map<Integer, FrameConverter> mConverters = new HashMap<>();
    private EncodeProgressListener mProgressListener;
    private final FrameDecoder<FrameMetadata, Bitmap> mFrameDecoder;

    public interface EncodeProgressListener {

        void onEncodeStarted(EncodeProgress progress);

        void onEncodeProgress(EncodeProgress progress);

        void onEncodeCompleted(EncodeProgress progress);
    }

    public AnimatedPhotoEncoder() {
        mFrameDecoder = new ImageDecoder();
        setupFrameConverters();
    }

    private void setupFrameConverters() {
        mConverters.put(CodecCapabilities.COLOR_FormatYUV420Planar, new Yuv420PlanarConverter());
        mConverters.put(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, new Yuv420SemiPlanarConverter());
    }

    /**
     * Sets the progress listener.
     *
     * @param progressListener The listener to notify progress events.
     */
    public void setProgressListener(EncodeProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    private void dispatchOnEncodeStarted(EncodeProgress progress) {
        if (mProgressListener != null) {
            mProgressListener.onEncodeStarted(progress);
        }
    }

    /**
     * Input and output counts live on one EncodeProgress, so each dispatch carries the latest
     * value of both.
     */
    private void dispatchOnEncodeInputProgress(EncodeProgress progress, int processedFrameCount) {
        progress.setInputFrameCount(processedFrameCount);
        dispatchOnEncodeProgress(progress);
    }

    private void dispatchOnEncodeOutputProgress(EncodeProgress progress, int processedFrameCount) {
        progress.setOutputFrameCount(processedFrameCount);
        dispatchOnEncodeProgress(progress);
    }

    private void dispatchOnEncodeProgress(EncodeProgress progress) {
        if (mProgressListener != null) {
            mProgressListener.onEncodeProgress(progress);
        }
    }

    private void dispatchOnEncodeCompleted(EncodeProgress progress) {
        if (mProgressListener != null) {
            mProgressListener.onEncodeCompleted(progress);
        }
    }

    /**
     * Performs encode.
     *
     * @param request encode request.
     * @return encoded result.
     */
    public EncodeResult encode(@NonNull EncodeRequest request) {

        // An existing file is not overwritten; it is reported as ERROR_ALREADY_EXIST before any
        // codec is built.
        String outputFilePath = request.getOutputFilePath();
        File outputFile = new File(outputFilePath);
        if (outputFile.exists()) {
            return new EncodeResult().setStatus(EncodeStatus.ERROR_ALREADY_EXIST);
        }

        // create parameter.
        VideoFormat videoFormat = request.getVideoFormat();
        // A null codec from VideoFormat.build is reported as ERROR_INVALID_FORMAT.
        VideoCodec codec = videoFormat.build(request.getVideoWidth(), request.getVideoHeight());
        if (codec == null) {
            return new EncodeResult().setStatus(EncodeStatus.ERROR_INVALID_FORMAT);
        }

        List<FrameMetadata> frames = request.getFrames();
        VideoFileFormat fileFormat = request.getFileFormat();
        return onEncode(codec, frames, outputFilePath, fileFormat);
    }

    @NonNull
    private EncodeResult onEncode(@NonNull VideoCodec codec,
            @NonNull List<FrameMetadata> frames,
            @NonNull String outputFilePath,
            @NonNull VideoFileFormat fileFormat) {

        MediaMuxer muxer;

        // The output path is set before anything can fail, so the caller can find and delete a
        // partial file.
        EncodeResult result = new EncodeResult().setOutputFilePath(outputFilePath);
        EncodeProgress progress = new EncodeProgress().setTotalFrameCount(frames.size());
        try {
            int muxerOutputFormat = fileFormat.getMuxerOutputFormat();
            // Creating the muxer opens the output file; if that throws, no codec has been started
            // yet.
            muxer = new MediaMuxer(outputFilePath, muxerOutputFormat);
        } catch (IOException e) {
            return result.setStatus(EncodeStatus.ERROR_FILE_OPEN);
        }

        // stop is called only after start succeeded, while release runs in every case so codec and
        // muxer are freed on error too.
        boolean started = false;
        try {
            codec.start();

            dispatchOnEncodeStarted(progress);
            started = true;
            writeFrames(muxer, codec, frames, progress);
        } catch (IllegalStateException e) {
            // The cancelled flag is taken from the thread's interrupt state, so an error caused by
            // interruption is also marked cancelled.
            dispatchOnEncodeCompleted(progress);
            return result.setStatus(EncodeStatus.ERROR_ENCODE)
                    .setErrorStatus(e)
                    .setCancelled(isInterrupted());
        } finally {
            if (started) {
                codec.stop();
            }
            codec.release();

            try {
                muxer.release();
            } catch (IllegalStateException e) {
                return result.setStatus(EncodeStatus.ERROR_ENCODE)
                        .setErrorStatus(e)
                        .setCancelled(isInterrupted());
            }
        }

        // Also reached when the loop ended by interruption; COMPLETED is then paired with
        // cancelled set to true, which the task treats as not successful.
        dispatchOnEncodeCompleted(progress);
        return result.setStatus(EncodeStatus.COMPLETED)
                .setCancelled(isInterrupted());
    }

    private void writeFrames(@NonNull MediaMuxer muxer,
            @NonNull VideoCodec codec,
            @NonNull List<FrameMetadata> frames,
            @NonNull EncodeProgress progress) {
        // Each frame is decoded at the codec's input content size.
        int decodeWidth = codec.getInputContentWidth();
        int decodeHeight = codec.getInputContentHeight();

        int inColorFormat = codec.getInputColorFormat();
        FrameConverter converter = mConverters.get(inColorFormat);
        if (converter == null) {
            throw new IllegalArgumentException("Color format unavailable : " + inColorFormat);
        }

        int trackIndex = INVALID_TRACK_INDEX;
        boolean added = false;
        boolean outputDone = false;
        boolean muxing = false;
        int frameCount = frames.size();
        int processedInputFrameCount = 0;
        int processedOutputFrameCount = 0;

        // Each pass queues at most one input frame and takes at most one output buffer, so input
        // and output progress interleave until both sides are done.
        while (!muxing && !isInterrupted()) {
            // feed.
            feed:
            if (frameCount > processedInputFrameCount) {

                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                // No free input buffer yet. Skip feeding and drain output so input buffers can
                // be freed.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break feed;
                }

                // decode frame.
                FrameMetadata metadata = frames.get(processedInputFrameCount);
                ByteBuffer buffer = codec.getInputBuffer(index);
                buffer.clear();
                Bitmap frame = mFrameDecoder.decode(metadata, decodeWidth, decodeHeight);
                // frame might be null, then an empty buffer is queued.

                int encodedSize = 0;

                if (frame != null) {
                    encodedSize = fillInputBuffer(frame, buffer, converter);
                    frame.recycle();
                }

                // Only the last frame carries END_OF_STREAM: with 3 frames, indices 0 and 1 get
                // flag 0 and index 2 gets the flag.
                int flags = (processedInputFrameCount < frameCount - 1) ? 0
                        : MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                // The frame's own presentation time is passed, so spacing in the video follows the
                // FrameMetadata times.
                codec.queueInputBuffer(index, 0, encodedSize,
                        metadata.getPresentationTimeUs(),
                        flags);

                processedInputFrameCount++;
                dispatchOnEncodeInputProgress(progress, processedInputFrameCount);
            }

            // send
            if (!outputDone) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Nothing is ready; continue skips the completion check, which cannot be true
                    // while outputDone is still false.
                    continue;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat fmt = codec.getOutputFormat();
                    // The track is added and the muxer started only when the codec reports its
                    // output format; a sample arriving before that hits the track index check.
                    trackIndex = muxer.addTrack(fmt);
                    muxer.start();
                    added = true;
                } else {
                    if (trackIndex == INVALID_TRACK_INDEX) {
                        throw new IllegalStateException("Illegal track index.");
                    }
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when
                        // we got the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        codec.releaseOutputBuffer(index, false);
                    } else {
                        // Each written sample counts as one output frame.
                        muxer.writeSampleData(trackIndex, buffer, bufferInfo);
                        codec.releaseOutputBuffer(index, false);

                        processedOutputFrameCount++;
                        dispatchOnEncodeOutputProgress(progress, processedOutputFrameCount);

                        // Draining ends once the end-of-stream flag comes back on an output
                        // buffer.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true;
                        }
                    }
                }
            }

            // check if completed or not.
            if (processedInputFrameCount >= frameCount && outputDone) {
                muxing = true;
            }
        }

        // stop is called only if the muxer was started; onEncode releases it either way.
        if (added) {
            muxer.stop();
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    private boolean isInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the bitmap's ARGB pixels row by row, converts them to the codec's YUV layout and
     * copies them into the input buffer; the byte count returned becomes the queued size. A
     * 1920x1080 bitmap needs an int array of 2,073,600 entries.
     */
    private int fillInputBuffer(@NonNull Bitmap bitmap, @NonNull ByteBuffer buffer,
            @NonNull FrameConverter converter) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        byte[] yuv = converter.convert(width, height, argb);
        buffer.put(yuv);
        return yuv.length;
    }

    public boolean supports(MediaCodecInfo info, int colorFormat) {
        // True only for an encoder when a converter is registered for the given color format.
        return info.isEncoder() && supportsColorFormat(colorFormat);
    }

    private boolean supportsColorFormat(int colorFormat) {
        return mConverters.containsKey(colorFormat);
    }
}
