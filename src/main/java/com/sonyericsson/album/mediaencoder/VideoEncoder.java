package com.sonyericsson.album.mediaencoder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;

import com.sonyericsson.album.animatedimage.AnimatedImage;
import com.sonyericsson.album.debug.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes an animated image stored in an {@link AnimatedImage}
 * into a MP4 video with a sound.
 *
 * <p>The sound data is written to a temporary file, from which an extractor
 * reads the audio samples and feeds them to the muxer. The images are taken
 * from the <code>AnimatedImage</code>, fed to the video encoder and the
 * encoded image samples are then fed to the muxer.</p>
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoEncoder {

    interface EncodeProgressListener {
        /**
         * Called when a frame has been encoded.
         * @param totalFramesMuxed The number of frames that have been
         * encoded and muxed.
         */
        void onFrameEncoded(int totalFramesMuxed);
    }

    private static final String SOUND_PHOTO_FILE_SHARE_NAME_SUFFIX =
            "sound_photo_video.mp4";

    private static final String OUTPUT_DIR =
            Environment.getExternalStorageDirectory() + "/" +
                    Environment.DIRECTORY_MOVIES + "/";

    /**
     * 10000 microseconds, or 10 ms, is the wait for each dequeue call.
     */
    private static final int TIMEOUT_US_BLOCKING = 10000;

    private static final String TEMP_ACC_FILE_NAME = "aac_mux";

    private static final int SOUND_EXTRACT_BUFFER_SIZE = 256 * 1024;

    /**
     * The I-frame interval is in seconds. At 15 fps, 10 seconds means one key frame every 150
     * frames.
     */
    private static final int IFRAME_INTERVAL = 10;
    private static final int FRAME_RATE = 15;
    private static final String MIME_TYPE = "video/avc";
    /**
     * 6 Mbit/s.
     */
    private static final int BITRATE = 6 * 1000000;
    private boolean mIsInterrupted;

    private final String mFileUri;
    private MediaCodec mEncoder;

    private final byte[] mSoundData;

    private MediaMuxer mMediaMuxer;

    private int mAudioTrackIndex;
    private int mVideoTrackIndex;
    private boolean mMuxerStarted;
    private MediaExtractor mExtractor;

    private final AnimatedImage mFrameSource;

    /**
     * These counters start at zero only when the object is constructed and are never reset. Each
     * instance encodes once.
     */
    private int mFedFrames;
    private int mMuxedFrames;

    /**
     * A new encoder for an animated image and sound pair.
     * @param frameSource The animated image to get photos from.
     * @param soundData The sound data to add.
     * @param context A Context.
     * @param fileUri The URI of the source file, used to name the output file.
     */
    VideoEncoder(AnimatedImage frameSource, byte[] soundData, Context context, String fileUri) {
        mFileUri = fileUri;
        mFrameSource = frameSource;
        mSoundData = soundData;
    }

    /**
     * Tests if this device supports encoding mp4 movies. If the correct codecs
     * exist and they supports the color palette needed it is possible to create
     * mp4 files with audio and video.
     * @return True if the mp4 files is possible to create.
     */
    public static boolean canEncode() {
        // Encoding needs both an AVC encoder and a color format that encodeYUV420SP can produce.
        MediaCodecInfo codec = selectCodec(MIME_TYPE);
        if (codec != null) {
            try {
                selectColorFormat(codec, MIME_TYPE);
                return true;
            } catch (ColorFormatException e) {
                Logger.e("Color format not supported", e);
            }
        }
        return false;
    }

    /**
     * Gets an encoder for the given MIME type from the system.
     * @param mimeType A MIME type.
     * @return the codec, or null if no codec could be found.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getCodec(mimeType);
        } else {
            return getCodecKitkat(mimeType);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static MediaCodecInfo getCodec(String mimeType) {
        MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS)
                .getCodecInfos();
        // The first encoder listing the MIME type wins, compared case-insensitively.
        for (MediaCodecInfo codec : codecInfos) {
            if (!codec.isEncoder()) {
                continue;
            }
            String[] types = codec.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codec;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static MediaCodecInfo getCodecKitkat(String mimeType) {
        // Before Lollipop, codecs are listed through the index-based API.
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
            if (!codec.isEncoder()) {
                continue;
            }
            String[] types = codec.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codec;
                }
            }
        }
        return null;
    }

    /**
     * Returns a color format that is supported by the codec and by this
     * encoder. If no match is found, a {@link ColorFormatException} is thrown.
     * @param information A codec information
     * @param mimeType A MIME type
     * @return A color format
     * @throws ColorFormatException if no recognized color format is found
     */
    private static int selectColorFormat(MediaCodecInfo information, String mimeType)
            throws ColorFormatException {
        MediaCodecInfo.CodecCapabilities capabilities = information.getCapabilitiesForType(
                mimeType);
        // The first color format that this class can produce is chosen. Only YUV420 semi-planar is
        // accepted.
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (isRecognizedFormat(colorFormat)) {
                return colorFormat;
            }
        }
        throw new ColorFormatException(capabilities.colorFormats);
    }

    private static boolean isRecognizedFormat(int colorFormat) {
        switch (colorFormat) {
            // these are the formats we know how to handle
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return true;
            default:
                return false;
        }
    }

    private static class ColorFormatException extends Exception {
        private final int[] mAvailableFormat;
        private static final long serialVersionUID = 1L;

        ColorFormatException(int[] availableFormat) {
            mAvailableFormat = availableFormat;
        }

        @Override
        public String toString() {
            // Lists the codec's available color formats, one per line, for the log.
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < mAvailableFormat.length; i++) {
                s.append(mAvailableFormat[i] + "\n");
            }
            return s.toString();
        }
    }

    /**
     * Computes the presentation time in microseconds of a frame.
     */
    private static long computePresentationTime(long frameIndex) {
        // The frame index is a long, so the multiplication cannot overflow int. At 15 fps, frame 3
        // gets 132 + 3 * 1000000 / 15 = 200132 microseconds.
        return 132 + frameIndex * 1000000 / FRAME_RATE;
    }

    /**
     * Gets a YUV420SemiPlanar from the Bitmap.
     * @param width The width of the bitmap.
     * @param height The height of bitmap.
     * @param bitmap The bitmap to convert.
     * @return A YUV420SemiPlanar buffer.
     */
    private static byte[] getNV21(int width, int height, Bitmap bitmap) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // The Y plane takes width * height bytes, and the chroma pairs take half that again. For
        // 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        encodeYUV420SP(yuv, argb, width, height);
        return yuv;
    }

    /**
     * Converts ARGB pixels to a Y plane followed by interleaved chroma samples,
     * one chroma pair per 2x2 block.
     */
    private static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        for (int j = 0, index = 0; j < height; j++) {
            for (int i = 0; i < width; i++, index++) {
                // The alpha byte is masked out and ignored.
                int r = (argb[index] & 0xff0000) >> 16;
                int g = (argb[index] & 0xff00) >> 8;
                int b = (argb[index] & 0xff) >> 0;
                // These are fixed-point coefficients scaled by 256. Adding 128 before the shift
                // rounds to the nearest value, and the results are clamped to 0..255 when stored.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                yuv420sp[yIndex++] = (byte) (y < 0 ? 0 : (y > 255 ? 255 : y));
                // The width is even, so the parity of the running index matches the column parity.
                // Chroma is then written once per 2x2 block, on even rows and even columns, as a U
                // byte followed by a V byte.
                if ((j % 2 == 0) && (index % 2 == 0)) {
                    yuv420sp[uvIndex++] = (byte) (u < 0 ? 0 : (u > 255 ? 255 : u));
                    yuv420sp[uvIndex++] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
                }
            }
        }
    }

    /**
     * Creates a temporary file for the audio
     * @param data The data to write to the file
     * @return The temporary file, or null if it could not be created
     */
    private static File createTemporaryFile(byte[] data) {
        File temporaryFile = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // The file goes to the default temporary directory. A null suffix gives ".tmp".
            temporaryFile = File.createTempFile(TEMP_ACC_FILE_NAME, null);
            bufferedOutputStream = new BufferedOutputStream(
                    new FileOutputStream(temporaryFile), 1024);
            bufferedOutputStream.write(data);
        } catch (Exception e) {
            Logger.w("Could not create temporary file.", e);
            if (temporaryFile != null) {
                if (!temporaryFile.delete()) {
                    Logger.w("Could not delete temporary file.");
                }
                temporaryFile = null;
            }
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Logger.w("Could not close BufferedOutputStream.", e);
                    if (temporaryFile != null) {
                        if (!temporaryFile.delete()) {
                            Logger.w("Could not delete temporary file.");
                        }
                        temporaryFile = null;
                    }
                }
            }
        }
        return temporaryFile;
    }

    /**
     * Starts encoding a video that will fit the {@link #mFrameSource}. This
     * method will block until it is done.
     * @param listener Is called every time a frame has been encoded.
     * @return The encoded mp4 file, or null if nothing has been encoded.
     */
    File encode(EncodeProgressListener listener) {
        File soundFile = createTemporaryFile(mSoundData);
        if (soundFile == null) {
            return null;
        }
        String soundFileAbsolutePath = soundFile.getAbsolutePath();
        // Clearing the lowest bit rounds each dimension down to an even number, e.g. 641 becomes
        // 640, because every 2x2 block shares one chroma pair.
        int width = mFrameSource.getWidth() & (~1);
        int height = mFrameSource.getHeight() & (~1);

        // The order matters. Encoding the video starts the muxer and opens the extractor, and
        // muxSoundIntoVideo relies on both. release() comes last.
        File targetFile = prepareEncoder(width, height);
        if (targetFile != null) {
            boolean encoded = false;
            try {
                encoded = encodeVideo(listener, soundFileAbsolutePath, width, height);
                if (encoded) {
                    muxSoundIntoVideo();
                }
            } finally {
                release(soundFile);
            }
            if (encoded) {
                return targetFile;
            }
            if (!targetFile.delete()) {
                Logger.w("Could not delete output file.");
            }
            return null;
        }
        if (!soundFile.delete()) {
            Logger.w("Could not delete audio file.");
        }
        return null;
    }

    int getFrameCount() {
        return mFrameSource.getFrameCount();
    }

    /**
     * Initializes the encoder, the muxer and the output file.
     */
    private File prepareEncoder(int width, int height) {
        MediaCodecInfo codec = selectCodec(MIME_TYPE);
        if (codec != null) {
            // This expects a '.' after the last '/'. For example, ".../DSC0001.JPG" gives
            // "DSC0001", and the output is named "DSC0001_sound_photo_video.mp4".
            String fileUri = mFileUri.replace("JPG", "");
            String sourceFileName = fileUri.substring(fileUri.lastIndexOf('/') + 1,
                    fileUri.lastIndexOf('.'));
            File outputDir = new File(OUTPUT_DIR);
            if (!outputDir.exists()) {
                // mkdir() creates only the last directory level.
                if (!outputDir.mkdir()) {
                    Logger.w("Could not make output dir");
                    return null;
                }
            }
            File shareFile = new File(outputDir, sourceFileName + "_" +
                    SOUND_PHOTO_FILE_SHARE_NAME_SUFFIX);
            try {
                // Any earlier output with the same name is removed, so each run writes a fresh
                // file.
                if (shareFile.exists() && !shareFile.delete()) {
                    Logger.w("Could not delete old share file");
                    return null;
                }
                // If the file cannot be created, nothing is set up and null is returned.
                if (shareFile.createNewFile()) {
                    int colorFormat = selectColorFormat(codec, MIME_TYPE);
                    MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
                    mEncoder = MediaCodec.createByCodecName(codec.getName());
                    mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    mEncoder.start();
                    mMediaMuxer = new MediaMuxer(shareFile.getPath(),
                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    // release() checks this flag. The muxer is only started once the encoder
                    // reports its output format.
                    mMuxerStarted = false;
                    return shareFile;
                }
            } catch (ColorFormatException e) {
                Logger.d("video encoder color exception " + e);
            } catch (IOException e) {
                Logger.d("video encoder io exception " + e);
            }
        }
        return null;
    }

    /**
     * Encodes video by feeding it <code>byte[]</code> data from the bitmap to
     * the feeder.
     * @param listener Is notified once a frame has been encoded.
     * @param soundFileAbsolutePath Sound to add to the clip.
     * @param width Width of the video.
     * @param height Height of the video.
     * @return false if the sound could not be added; nothing is muxed then.
     */
    private boolean encodeVideo(EncodeProgressListener listener,
                             String soundFileAbsolutePath, int width, int height) {
        final int frameCount = mFrameSource.getFrameCount();
        // One RGB_565 bitmap is reused for every frame, and readFrame overwrites it.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        ByteBuffer[] encoderInputBuffers = mEncoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();

        boolean encodeAndMux = true;
        // Feeding input and draining output happen in the same loop. The loop ends when every
        // frame has been both fed and muxed, or when the thread is interrupted.
        while (encodeAndMux && !isInterrupted()) {
            if (mFedFrames < frameCount) {
                mFrameSource.readFrame(bitmap, mFedFrames);
                int inputBufferIndex;
                inputBufferIndex = mEncoder.dequeueInputBuffer(TIMEOUT_US_BLOCKING);
                // A negative index means no input buffer was free within the timeout. mFedFrames
                // is not advanced, so the same frame is read again on the next pass.
                if (inputBufferIndex > -1) {
                    ByteBuffer inputBuffer = encoderInputBuffers[inputBufferIndex];
                    // clear() resets position and limit, so put() starts at offset 0 of the codec
                    // buffer.
                    inputBuffer.clear();
                    inputBuffer.rewind();
                    byte[] input = getNV21(width, height, bitmap);
                    inputBuffer.put(input);
                    int inputLength = input.length;
                    long presentationTimeUs = computePresentationTime(mFedFrames);
                    mEncoder.queueInputBuffer(inputBufferIndex, 0, inputLength,
                            presentationTimeUs, 0);
                    mFedFrames++;
                }
            }
            if (mMuxedFrames < frameCount) {
                final MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
                int outputBufferIndex;
                outputBufferIndex = mEncoder.dequeueOutputBuffer(videoBufferInfo,
                        TIMEOUT_US_BLOCKING);
                if (outputBufferIndex > -1) {
                    ByteBuffer outputBuffer = encoderOutputBuffers[outputBufferIndex];
                    if (outputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " +
                                outputBufferIndex + " was null");
                    }

                    // Config data has already reached the muxer through the output format. Setting
                    // the size to 0 keeps it from being written as a sample.
                    if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the
                        // muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                        videoBufferInfo.size = 0;
                    }

                    // Only non-empty samples count as muxed frames. Codec config buffers were
                    // zeroed above, so they do not count.
                    if (videoBufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // adjust the ByteBuffer values to match BufferInfo
                        outputBuffer.position(videoBufferInfo.offset);
                        outputBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size);
                        mMediaMuxer.writeSampleData(mVideoTrackIndex, outputBuffer,
                                videoBufferInfo);
                        mMuxedFrames++;
                    }
                    // Every dequeued output buffer must be returned to the codec, including empty
                    // ones, or the encoder runs out of buffers.
                    mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached array has been invalidated, and later indices refer to the new
                    // one.
                    encoderOutputBuffers = mEncoder.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should
                    // only happen once
                    if (mMuxerStarted) {
                        // A second format change would try to add tracks to a muxer that has
                        // already started.
                        throw new RuntimeException("Format changed twice");
                    }
                    MediaFormat newFormat = mEncoder.getOutputFormat();
                    // All tracks must be added before the muxer is started. So the audio track is
                    // added here, in the same branch, before start().
                    mVideoTrackIndex = mMediaMuxer.addTrack(newFormat);
                    // add the audio track from the sound file
                    mExtractor = new MediaExtractor();
                    try {
                        mExtractor.setDataSource(soundFileAbsolutePath);
                        // Track 0 of the temporary file is used as the audio track, because that
                        // file holds only the sound data.
                        mExtractor.selectTrack(0); // Set extractor to use
                                                   // desired audio track.
                        MediaFormat audioFormat = mExtractor.getTrackFormat(0);
                        mAudioTrackIndex = mMediaMuxer.addTrack(audioFormat);
                    } catch (IOException e) {
                        Logger.e("Could not set sound in extractor");
                        return false;
                    }
                    mMediaMuxer.start();
                    mMuxerStarted = true;
                }
            }
            if (mFedFrames >= frameCount && mMuxedFrames >= frameCount) {
                encodeAndMux = false;
            }
            // The listener is called on every pass, even when no new frame was muxed on that pass.
            listener.onFrameEncoded(mMuxedFrames);
        }
        return true;
    }

    private void muxSoundIntoVideo() {
        // Each audio sample must fit into this 256 KiB buffer. The same buffer is reused for every
        // sample.
        final ByteBuffer soundBuffer = ByteBuffer.allocate(SOUND_EXTRACT_BUFFER_SIZE);
        final MediaCodec.BufferInfo soundBufferInfo = new MediaCodec.BufferInfo();
        Boolean isExtractingAndMuxing = true;
        soundBufferInfo.offset = 0;
        while (isExtractingAndMuxing && !isInterrupted()) {
            // readSampleData returns a negative size once the extractor has no more samples, and
            // that ends the loop.
            soundBufferInfo.size = mExtractor.readSampleData(soundBuffer, 0);
            if (soundBufferInfo.size < 0) {
                isExtractingAndMuxing = false;
            } else {
                soundBufferInfo.presentationTimeUs = mExtractor.getSampleTime();
                soundBufferInfo.flags = mExtractor.getSampleFlags();
                mMediaMuxer.writeSampleData(mAudioTrackIndex, soundBuffer, soundBufferInfo);
                mExtractor.advance();
            }
        }
    }

    private void release(File audioFile) {
        // the extractor is only created once the encoder output format is known
        if (mExtractor != null) {
            mExtractor.release();
        }
        if (!audioFile.delete()) {
            Logger.w("Could not delete audio file.");
        }
        // The encoder is stopped before it is released, and the muxer likewise. Both fields are
        // nulled afterwards, so an instance can be released only once.
        mEncoder.stop();
        mEncoder.release();
        mEncoder = null;
        // MediaMuxer.stop() is only valid after start(). That depends on whether the encoder ever
        // reported an output format.
        if (mMuxerStarted) {
            mMediaMuxer.stop();
        }
        mMediaMuxer.release();
        mMediaMuxer = null;
    }

    private boolean isInterrupted() {
        // Thread.interrupted() clears the thread's flag, so the result is kept in mIsInterrupted.
        // Later checks still see the interruption.
        if (Thread.interrupted()) {
            mIsInterrupted = true;
        }
        return mIsInterrupted;
    }
}
