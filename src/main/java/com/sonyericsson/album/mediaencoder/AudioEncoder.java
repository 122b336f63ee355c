/*
 * Turns a raw PCM byte array into AAC audio inside an MPEG-4 container and returns the container's
 * bytes. encodeAAC first measures the input's duration with getDuration, then creates a temporary
 * output file with a MediaMuxer on it, starts an AAC MediaCodec, and lets encode pump input chunks
 * through the codec into the muxer. In the finally block the muxer and codec are stopped and
 * released, and only then is the temporary file read back and deleted.
 */
package com.sonyericsson.album.mediaencoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.debug.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes a raw PCM byte stream into an AAC encoded byte stream.
 */
public class AudioEncoder {

    private static final String TEMP_FILE_NAME = "tmp_aac_encoder_container";
    private static final String TEMP_INPUT_FILE_NAME = "tmp_input_container";

    private static final int BIT_RATE = 256000;
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNEL_COUNT = 2;

    /**
     * Each dequeue call waits at most 10 ms (10000 microseconds) for a codec buffer before
     * returning a negative status.
     */
    private static final int TIMEOUT_US = 10000;

    /**
     * Encodes the assumed raw PCM byte array into a AAC byte array. The input PCM stream is
     * assumed to have {@link #SAMPLE_RATE} and {@link #CHANNEL_COUNT} channels. The output AAC
     * stream has {@link #BIT_RATE} bit rate.
     *
     * @param rawInput Raw PCM data to be encoded.
     * @return AAC byte array.
     */
    public static byte[] encodeAAC(byte[] rawInput) {
        File tempOutFile = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        // Stays null when the temporary output file cannot be created, and that null is what the
        // caller receives.
        byte[] output = null;
        try {
            // The duration is needed before encoding starts, because encode spreads it over the
            // input bytes to compute presentation times.
            long duration = getDuration(rawInput);
            tempOutFile = File.createTempFile(TEMP_FILE_NAME, null);
            muxer = new MediaMuxer(tempOutFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            encoder = createAACEncoder();
            encoder.start();
            encode(encoder, muxer, rawInput, duration);
        } catch (IOException e) {
            Logger.w("Could not setup encoder.", e);
        } finally {

            // MediaMuxer.stop throws IllegalStateException when the muxer was never started, as
            // when no output format was reported; catching it lets release and the file read still
            // run.
            if (null != muxer) {
                try {
                    muxer.stop();
                } catch (IllegalStateException e) {
                    Logger.w("Could not stop muxer.", e);
                }
                muxer.release();
            }

            if (null != encoder) {
                encoder.stop();
                encoder.release();
            }

            // The file is read only after the muxer is stopped and released, because the MPEG-4
            // container is finalised on stop.
            if (null != tempOutFile) {
                output = FileUtils.readFile(tempOutFile);
                if (!tempOutFile.delete()) {
                    Logger.w("Could not delete temporary file after encoding AAC.");
                }
            }
        }
        return output;
    }

    private static MediaCodec createAACEncoder() throws IOException {
        MediaCodec mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNEL_COUNT);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return mediaCodec;
    }

    private static void encode(MediaCodec encoder, MediaMuxer muxer, byte[] rawInput, long duration) {
        MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
        int bytesRemaining = rawInput.length;
        int offset = 0;
        // Microseconds per input byte, truncated. One second of 16-bit stereo at 48 kHz is 192000
        // bytes and 1000000 microseconds, giving 5, so the chunk starting at byte offset 4096 gets
        // time 20480. rawInput must not be empty, because its length is the divisor.
        long samplePeriod = duration / rawInput.length;
        ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        int encoderOutputBufferIndex = -1;
        int trackIndex = -1;
        boolean sawInputEOS = true;
        // Runs until the codec emits an output buffer with the end-of-stream flag; each pass both
        // feeds input and drains output.
        while (sawInputEOS) {
            int inputBufferIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputBufferIndex > -1) {
                long currentPresentationTime = samplePeriod * offset;
                ByteBuffer inputBuffer = encoderInputBuffers[inputBufferIndex];
                inputBuffer.clear();
                int inputBufferCapacity = inputBuffer.capacity();
                // Full chunks fill the whole buffer; the last, possibly shorter, chunk carries the
                // end-of-stream flag. Once bytesRemaining is 0, neither branch runs.
                if (bytesRemaining > inputBufferCapacity) {
                    inputBuffer.put(rawInput, offset, inputBufferCapacity);
                    encoder.queueInputBuffer(inputBufferIndex, 0, inputBufferCapacity,
                            currentPresentationTime, 0);
                    offset += inputBufferCapacity;
                    bytesRemaining -= inputBufferCapacity;
                } else if (bytesRemaining > 0) {
                    inputBuffer.put(rawInput, offset, bytesRemaining);
                    encoder.queueInputBuffer(inputBufferIndex, 0, bytesRemaining,
                            currentPresentationTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    offset += bytesRemaining;
                    bytesRemaining = 0;
                }
            }

            encoderOutputBufferIndex = encoder.dequeueOutputBuffer(bufInfo, TIMEOUT_US);
            if (encoderOutputBufferIndex > -1) {
                ByteBuffer outputBuffer = encoderOutputBuffers[encoderOutputBufferIndex];
                // Restricts the buffer to the encoded bytes that bufInfo describes before handing
                // it to the muxer.
                outputBuffer.position(bufInfo.offset);
                outputBuffer.limit(bufInfo.offset + bufInfo.size);
                muxer.writeSampleData(trackIndex, encoderOutputBuffers[encoderOutputBufferIndex], bufInfo);
                encoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawInputEOS = false;
                }

            } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                // The codec reports its actual output format before the first encoded buffer; the
                // track is added and the muxer started here, since a muxer accepts samples only
                // after start.
                MediaFormat encoderOutputFormat = encoder.getOutputFormat();
                trackIndex = muxer.addTrack(encoderOutputFormat);
                muxer.start();

            } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The cached array is refreshed so that later indices point into the codec's
                // current output buffers.
                encoderOutputBuffers = encoder.getOutputBuffers();
            }
        }
    }

    /**
     * If writing the temp file or reading its format fails, the duration is computed from the
     * input length as 16-bit PCM at {@link #SAMPLE_RATE} and {@link #CHANNEL_COUNT} channels.
     * Only track 0 is read.
     */
    private static long getDuration(final byte[] rawInput) {
        long duration = 0;
        File tempInputFile = null;
        BufferedOutputStream bos = null;
        MediaExtractor extractor = null;
        try {
            // MediaExtractor reads from a path, so the PCM bytes are first written to a temporary
            // file.
            tempInputFile = File.createTempFile(TEMP_INPUT_FILE_NAME, null);
            bos = new BufferedOutputStream(new FileOutputStream(tempInputFile));
            bos.write(rawInput);
            // Make sure the whole input is on disk before the extractor reads the file.
            bos.flush();
            extractor = new MediaExtractor();
            extractor.setDataSource(tempInputFile.getAbsolutePath());
            extractor.selectTrack(0);
            MediaFormat tempFormat = extractor.getTrackFormat(0);
            duration =  tempFormat.getLong(MediaFormat.KEY_DURATION);
        } catch (Exception e) {
            Logger.w("Excepion while getting duration " + e);
            // The 1000000L literal makes the product a long, so large inputs do not overflow int.
            // The divisor is 48000 * 2 * 2 = 192000, so 384000 bytes give 2000000 microseconds.
            duration = rawInput.length * 1000000L / (SAMPLE_RATE * CHANNEL_COUNT * 2);
        } finally {
            try {
                if (null != bos) {
                    bos.close();
                }
            } catch (IOException e) {
                Logger.w("Exception while closing streams " + e);
            }

            if (null != tempInputFile) {
                if (!tempInputFile.delete()) {
                    Logger.w("Could not delete temporary file after getting duration.");
                }
            }

            if (null != extractor) {
                extractor.release();
            }

        }
        return duration;
    }
}
