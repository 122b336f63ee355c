package com.sonyericsson.album.burst.video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The request to encode a video file.
 */
public final class EncodeRequest {

    /**
     * Frames keep insertion order. Nothing here checks that presentation times increase.
     */
    private final List<FrameMetadata> mFrames = new ArrayList<FrameMetadata>();

    private final String mOutputFilePath;

    private final VideoFileFormat mFileFormat;

    private final VideoSize mVideoSize;

    private final VideoFormat mVideoFormat;

    public EncodeRequest(String outputFilePath, VideoFileFormat fileFormat, VideoSize videoSize,
                    VideoFormat videoFormat) {
        mOutputFilePath = outputFilePath;
        mFileFormat = fileFormat;
        mVideoSize = videoSize;
        mVideoFormat = videoFormat;
    }

    /**
     * Add frames to encode.
     * @param filePath the file path of the item.
     * @param width the width of the item.
     * @param height the height of the item.
     * @param presentationTimeUs the the presentation time of this frame in micro second.
     * @return the self.
     */
    public EncodeRequest addFrame(String filePath, int width, int height,
                    FrameMetadata.FrameOrientation orientation, long presentationTimeUs) {
        // A convenience overload that wraps the values in a new FrameMetadata.
        return addFrame(new FrameMetadata(filePath, width, height, orientation, presentationTimeUs));
    }

    /**
     * Add a frames to encode.
     * @param frame target
     * @return the self.
     */
    public EncodeRequest addFrame(FrameMetadata frame) {
        mFrames.add(frame);
        return this;
    }

    /**
     * Add frames to encode.
     * @param frames target.
     * @return the self.
     */
    public EncodeRequest addFrames(FrameMetadata... frames) {
        // Arrays.asList wraps the array, and addAll then copies its elements into this request.
        return addFrames(Arrays.asList(frames));
    }

    /**
     * Add frames to encode.
     * @param frames target.
     * @return the self.
     */
    public EncodeRequest addFrames(List<FrameMetadata> frames) {
        mFrames.addAll(frames);
        return this;
    }

    /**
     * Return true if there are no frames added.
     * @return true if there are no frames added.
     */
    public boolean isEmpty() {
        return mFrames.isEmpty();
    }

    /**
     * Get the frame for the specified index.
     * @param index the index of the frames.
     * @return the frame data for the specified index.
     */
    public FrameMetadata get(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..size()-1.
        return mFrames.get(index);
    }

    /**
     * Return the number of the frames.
     * @return the number of frames.
     */
    public int size() {
        return mFrames.size();
    }

    String getOutputFilePath() {
        return mOutputFilePath;
    }

    VideoFileFormat getFileFormat() {
        return mFileFormat;
    }

    /**
     * Width and height are read from the VideoSize on every call.
     */
    int getVideoWidth() {
        return mVideoSize.getWidth();
    }

    int getVideoHeight() {
        return mVideoSize.getHeight();
    }

    VideoFormat getVideoFormat() {
        return mVideoFormat;
    }

    /**
     * Returns the internal list itself, so changes by the caller change this request.
     */
    List<FrameMetadata> getFrames() {
        return mFrames;
    }
}
