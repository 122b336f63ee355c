package com.sonyericsson.album.burst.video;

import com.sonyericsson.album.list.AlbumItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Assigns evenly spaced presentation times starting at 0 and drops frames past the limit.
 */
public class ConstantIntervalFramesCreator implements FrameMetadataCreator<AlbumItem> {

    private final long mFrameIntervalUs;

    private final long mMaxPresentationTimeUs;

    /**
     * Create constant interval frame metadata creator.
     * @param frameIntervalMs frame interval in ms.
     * @param maxPresentationTimeMs max presentation time of streams in ms.
     */
    public ConstantIntervalFramesCreator(long frameIntervalMs, long maxPresentationTimeMs) {
        mFrameIntervalUs = TimeUnit.MILLISECONDS.toMicros(frameIntervalMs);
        mMaxPresentationTimeUs = TimeUnit.MILLISECONDS.toMicros(maxPresentationTimeMs);
    }

    @Override
    public List<FrameMetadata> create(List<AlbumItem> frames, int width, int height,
                FrameMetadata.FrameOrientation orientation) {
        List<FrameMetadata> result = new ArrayList<FrameMetadata>();

        long presentationTimeUs = 0;
        // A frame is added before the limit check, so a frame exactly at the max is kept. For
        // example, a 100 ms interval with a 200 ms max gives frames at 0, 100 and 200 ms. An empty
        // input gives an empty result.
        for (AlbumItem frame : frames) {
            String filePath = frame.getFileUri();
            result.add(new FrameMetadata(filePath, width, height, orientation, presentationTimeUs));

            presentationTimeUs += mFrameIntervalUs;
            if (mMaxPresentationTimeUs < presentationTimeUs) {
                // Clip at the specified max presentation time.
                break;
            }
        }
        return result;
    }
}
