/*
 * Gives each photo a presentation time from its EXIF capture time, measured from the first photo
 * that has a usable time. Items before that first photo are skipped. A later photo whose time is
 * missing or not later than the previous frame is placed one frame interval after that frame.
 * Building stops at the first frame past the maximum duration.
 */
package com.sonyericsson.album.burst.video;

import android.support.annotation.NonNull;

import com.sonyericsson.album.burst.video.FrameMetadata.FrameOrientation;
import com.sonyericsson.album.list.AlbumItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The implementation of {@link FrameMetadataCreator} to pick up frame metadata with its capture intervals.
 */
public class CaptureIntervalFramesCreator implements FrameMetadataCreator<AlbumItem> {

    private final long mFrameIntervalMillis;
    /**
     * Kept in microseconds so it compares directly with frame presentation times.
     */
    private final long mMaxPresentationTimeUs;

    /**
     * Creates {@link CaptureIntervalFramesCreator}.
     *
     * @param frameIntervalMillis frame interval[msec].
     * @param maxDurationMillis max playing duration[msec].
     */
    public CaptureIntervalFramesCreator(long frameIntervalMillis, long maxDurationMillis) {
        mFrameIntervalMillis = frameIntervalMillis;
        mMaxPresentationTimeUs = TimeUnit.MILLISECONDS.toMicros(maxDurationMillis);
    }

    @Override
    public List<FrameMetadata> create(@NonNull List<AlbumItem> items, int width, int height,
            @NonNull FrameOrientation orientation) {
        List<FrameMetadata> metadataList = new ArrayList<>();

        boolean addedFirstFrame = false;
        long firstDateTimeUtcMillis = 0L;
        long presentationTimeMillis = 0L;
        for (AlbumItem item : items) {
            String path = item.getFileUri();
            ExifMetadata metadata = new ExifMetadata(path);

            // consider capture date time.
            if (!addedFirstFrame) {
                // Items before the first positive capture time get no frame; the first kept item
                // gets time zero.
                firstDateTimeUtcMillis = metadata.getDateTimeUtcMillis();
                if (firstDateTimeUtcMillis <= 0L) {
                    continue;
                }
                metadataList.add(new FrameMetadata(path, width, height, orientation, 0L));
                addedFirstFrame = true;
                presentationTimeMillis = firstDateTimeUtcMillis;
                continue;
            }

            long dateTimeUtcMillis = metadata.getDateTimeUtcMillis();
            // A time is used only if it is positive and later than the previous frame; otherwise
            // the previous time plus the interval is used, so times never go backwards. With a
            // first time of 1000 ms, a next time of 1150 gives 150,000 us, and a following time of
            // 1100 gives 1250 ms, or 250,000 us.
            if (dateTimeUtcMillis > 0L && dateTimeUtcMillis > presentationTimeMillis) {
                // capture date time is available.
                presentationTimeMillis = dateTimeUtcMillis;
            } else {
                // capture date time is not available.
                presentationTimeMillis += mFrameIntervalMillis;
            }

            // presentation time relative to the first frame.
            long presentationTimeFromFirstMillis = presentationTimeMillis - firstDateTimeUtcMillis;
            long presentationTimeUs = TimeUnit.MILLISECONDS.toMicros(presentationTimeFromFirstMillis);

            // stop added if limits reached.
            if (mMaxPresentationTimeUs < presentationTimeUs) {
                break;
            }

            metadataList.add(new FrameMetadata(path, width, height, orientation, presentationTimeUs));
        }

        return metadataList;
    }
}
