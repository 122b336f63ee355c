/*
 * Turns a burst of photos into one MP4 video on a background task and reports each stage to a
 * listener on the main thread. doInBackground loads the album items found through burst properties
 * for the given item's bucket id. It sorts them by file URI, drops leading items without a valid
 * size, and builds an EncodeRequest holding the output path, video size, codec format and timed
 * frames. It then checks the output directory and free space, runs AnimatedPhotoEncoder and relays
 * its events through publishProgress. Finally it either registers the finished file with the media
 * scanner or deletes the partial file, while onPreExecute, onProgressUpdate, onPostExecute and
 * onCancelled turn these stages into listener callbacks.
 */
package com.sonyericsson.album.burst.video;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sonyericsson.album.aggregator.properties.AggregatorUtil;
import com.sonyericsson.album.aggregator.properties.BurstPropertiesFactory;
import com.sonyericsson.album.burst.video.FrameMetadata.FrameOrientation;
import com.sonyericsson.album.common.util.AspectRatio;
import com.sonyericsson.album.common.util.FilesystemUtils;
import com.sonyericsson.album.common.util.MediaScannerUtil;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The implementation of {@link AsyncTask} to encode animated photo as a video.
 */
public class AnimatedPhotoEncodeTask extends AsyncTaskWrapper<AlbumItem, EncodeProgress, EncodeResult> {

    /**
     * Spacing between frames when capture times cannot be used; it is handed to whichever frame
     * creator is chosen.
     */
    private static final int FRAME_INTERVAL_MILLIS = 100;
    /**
     * Upper bound passed to VideoSizeCalculator when the image's aspect ratio has no entry in
     * MAX_VIDEO_SIZES.
     */
    private static final int MAX_VIDEO_SIZE = 1920;

    // Required free space for video encode.
    private static final long REQUIRED_SPACE_BYTES = 5 * 1024 * 1024; // 5 MB

    // Max video sizes for each aspect ratio.
    private static final Map<VideoAspectRatio, VideoSize> MAX_VIDEO_SIZES = new HashMap<>();

    static {
        // The 16:9 caps depend on VideoSizeUtils.shouldUseBufferSizeWorkaround: 1792x1008 and
        // 1008x1792 when it returns true, 1920x1080 and 1080x1920 otherwise; the 4:3 and square
        // caps are the same in both cases.
        if (VideoSizeUtils.shouldUseBufferSizeWorkaround()) {
            MAX_VIDEO_SIZES.put(VideoAspectRatio.LANDSCAPE_16_9, new VideoSize(1792, 1008, 16, 9));
            MAX_VIDEO_SIZES.put(VideoAspectRatio.PORTRAIT_16_9, new VideoSize(1008, 1792, 9, 16));
        } else {
            MAX_VIDEO_SIZES.put(VideoAspectRatio.LANDSCAPE_16_9, new VideoSize(1920, 1080, 16, 9));
            MAX_VIDEO_SIZES.put(VideoAspectRatio.PORTRAIT_16_9, new VideoSize(1080, 1920, 9, 16));
        }
        MAX_VIDEO_SIZES.put(VideoAspectRatio.LANDSCAPE_4_3, new VideoSize(1600, 1200, 4, 3));
        MAX_VIDEO_SIZES.put(VideoAspectRatio.PORTRAIT_4_3, new VideoSize(1200, 1600, 3, 4));
        MAX_VIDEO_SIZES.put(VideoAspectRatio.SQUARE, new VideoSize(1280, 1280, 1, 1));
    }

    /**
     * Five minutes, or 300,000,000 microseconds once the frame creators convert it; frames timed
     * past this are not added.
     */
    private static final long MAX_DURATION_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final VideoFileFormat FILE_FORMAT = VideoFileFormat.MP4;

    private Context mContext;
    private AnimatedPhotoEncodeListener mListener;
    private VideoSizeCalculator mVideoSizeCalculator;

    /**
     * The listener to receive encode progress events.
     */
    public interface AnimatedPhotoEncodeListener {

        /**
         * Called when starting to prepare for encoding.
         */
        @MainThread
        void onPrepareEncode();

        /**
         * Called when starting to encode.
         *
         * @param progress The encode progress. Note that
         * {@link EncodeProgress#hasProcessedFrame()} should return false
         * because no processes frame at this time.
         */
        @MainThread
        void onEncodeStarted(EncodeProgress progress);

        /**
         * Called when encode progresses.
         *
         * @param progress The encode progress. Note that
         * {@link EncodeProgress#hasProcessedFrame()} should return true.
         */
        @MainThread
        void onEncodeProgress(EncodeProgress progress);

        /**
         * Called when finished encoding task.
         *
         * @param encodeResult The result of encoding.
         */
        @MainThread
        void onEncodeCompleted(EncodeResult encodeResult);
    }

    /**
     * Creates {@link AnimatedPhotoEncodeTask} with the given context and listener.
     *
     * @param context The context.
     * @param listener The listener to receive encode progress events.
     */
    public AnimatedPhotoEncodeTask(@NonNull Context context, @NonNull AnimatedPhotoEncodeListener listener) {
        mContext = context;
        mListener = listener;
        mVideoSizeCalculator = new VideoSizeCalculator();
    }

    /**
     * Runs on the main thread before doInBackground, so onPrepareEncode is the first callback the
     * listener receives.
     */
    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onPrepareEncode();
        }
    }

    @NonNull
    @Override
    protected EncodeResult doInBackground(AlbumItem... params) {
        // Only the first argument is encoded; any further items are ignored.
        AlbumItem item = params[0];

        if (item == null) {
            throw new IllegalArgumentException("No request to handle.");
        }

        // create path and request.
        EncodeRequest request;
        // An empty item list surfaces as IllegalStateException and maps to ERROR_NO_ITEM; an
        // IOException while building the request maps to ERROR_INVALID_PATH.
        try {
            request = createEncodeRequest(item);
        } catch (IllegalStateException e) {
            return new EncodeResult().setStatus(EncodeStatus.ERROR_NO_ITEM);
        } catch (IOException e) {
            return new EncodeResult().setStatus(EncodeStatus.ERROR_INVALID_PATH);
        }

        // check state of output.
        String outputFilePath = request.getOutputFilePath();
        // A missing or non-searchable (canExecute false) directory gives ERROR_INVALID_PATH and a
        // non-writable one gives ERROR_NOT_WRITABLE, all before any codec is created.
        File outputDir = new File(outputFilePath).getParentFile();
        if (!outputDir.exists()) {
            return new EncodeResult().setStatus(EncodeStatus.ERROR_INVALID_PATH);
        }
        if (!outputDir.canWrite()) {
            return new EncodeResult().setStatus(EncodeStatus.ERROR_NOT_WRITABLE);
        }
        if (!outputDir.canExecute()) {
            return new EncodeResult().setStatus(EncodeStatus.ERROR_INVALID_PATH);
        }

        // check restriction
        try {
            // At least 5 MB must be free in the output directory; an IOException from the space
            // query is reported as a bad path.
            if (!FilesystemUtils.hasSpace(outputDir, REQUIRED_SPACE_BYTES)) {
                // not enough free space.
                return new EncodeResult().setStatus(EncodeStatus.ERROR_NO_ENOUGH_SPACE);
            }
        } catch (IOException e) {
            return new EncodeResult().setStatus(EncodeStatus.ERROR_INVALID_PATH);
        }

        // do encode
        AnimatedPhotoEncoder encoder = new AnimatedPhotoEncoder();
        // All three encoder events go through publishProgress so they reach onProgressUpdate on
        // the main thread, where hasProcessedFrame alone decides which listener method is called.
        encoder.setProgressListener(new AnimatedPhotoEncoder.EncodeProgressListener() {
            @Override
            public void onEncodeStarted(EncodeProgress progress) {
                publishProgress(progress);
            }

            @Override
            public void onEncodeProgress(EncodeProgress progress) {
                publishProgress(progress);
            }

            @Override
            public void onEncodeCompleted(EncodeProgress progress) {
                publishProgress(progress);
            }
        });
        // Runs synchronously on this background thread; the encoder checks the thread's interrupt
        // state between loop passes.
        EncodeResult result = encoder.encode(request);

        String outputPath = result.getOutputFilePath();
        // Only a successful, uncancelled result is scanned into the media store; a null URI leaves
        // the result without one but keeps its status.
        if (result.isSuccess() && !result.isCancelled()) {
            Uri uri = MediaScannerUtil.scanFileSync(mContext, outputPath);
            if (uri != null) {
                result.setUri(uri);
            } else {
                Logger.w("Failed to scan file : " + outputPath);
            }
        } else {
            // A failed or cancelled encode removes the partly written file so no broken video is
            // left in the output directory.
            File outputFile = new File(outputPath);
            if (outputFile.exists()) {
                boolean success = outputFile.delete();
                if (!success) {
                    Logger.w("Failed to delete output file : " + outputPath);
                }
            }
        }

        return result;
    }

    @NonNull
    private EncodeRequest createEncodeRequest(@NonNull AlbumItem item) throws IllegalStateException, IOException {
        // create frames.
        List<AlbumItem> items =
                AggregatorUtil.getAlbumItems(mContext,
                        BurstPropertiesFactory.newProperties(mContext, item.getBucketId()));

        // No burst items for the bucket is reported by the caller as ERROR_NO_ITEM.
        if (items.isEmpty()) {
            throw new IllegalStateException("No item to encode.");
        }

        // sort items by file uri.
        Comparator<AlbumItem> comparator = new Comparator<AlbumItem>() {
            @Override
            public int compare(AlbumItem lhs, AlbumItem rhs) {
                // Ordering by file URI string sets the frame order, and the first item after
                // truncation decides output path, size and orientation.
                return lhs.getFileUri().compareTo(rhs.getFileUri());
            }
        };
        Collections.sort(items, comparator);

        // truncate from first item if it is invalid.
        items = truncateIfNeeded(items);

        // Truncation can remove every item, for example when none has a positive width and height.
        if (items.isEmpty()) {
            throw new IllegalStateException("No item to encode.");
        }

        AlbumItem firstItem = items.get(0);

        // create output file path.
        String outputPath = OutputPathCreator.create(firstItem, FILE_FORMAT);

        // create request.
        int maxVideoSize = MAX_VIDEO_SIZE;
        // Size, orientation and content dimensions all come from the first valid item, and every
        // frame is given those same values.
        VideoSize videoSize = createDesiredVideoSize(firstItem, maxVideoSize);
        // Returns null when no matching encoder is found.
        VideoFormat videoFormat = AnimatedPhotoEncodeUtils.createVideoFormat();
        EncodeRequest request = new EncodeRequest(outputPath, FILE_FORMAT, videoSize, videoFormat);

        FrameOrientation orientation = createDesiredVideoOrientation(firstItem);

        // add frames to request.
        int[] imageSize = getImageSize(firstItem);
        // These are dimensions after rotation, so a 4000x3000 item rotated 90 degrees gives
        // 3000x4000.
        int contentWidth = imageSize[0];
        int contentHeight = imageSize[1];
        addFrames(request, items, contentWidth, contentHeight, orientation);
        return request;
    }

    /**
     * Drops leading items until one has a positive width and height, then keeps every later item
     * unchecked; for sizes [0x0, 4000x3000, 0x0] it returns the last two, and an input with no
     * valid item gives an empty list.
     */
    @NonNull
    private List<AlbumItem> truncateIfNeeded(@NonNull List<AlbumItem> items) {
        List<AlbumItem> truncated = new ArrayList<>();
        for (AlbumItem albumItem : items) {
            if (truncated.isEmpty()) {
                // only first item will check size is valid.
                int width = albumItem.getWidth();
                int height = albumItem.getHeight();
                if (width > 0 && height > 0) {
                    // OK, this item has valid size.
                    truncated.add(albumItem);
                }
                // NG, this item has invalid size. don't add this item to truncated.
            } else {
                truncated.add(albumItem);
            }
        }
        return truncated;
    }

    private void addFrames(@NonNull EncodeRequest request,
            @NonNull List<AlbumItem> items,
            int width,
            int height,
            @NonNull FrameOrientation orientation) {

        // The creator is chosen by looking at the whole list, then it turns the items into
        // FrameMetadata carrying presentation times.
        FrameMetadataCreator<AlbumItem> creator = createFrameMetadataCreator(items);
        List<FrameMetadata> frames = creator.create(items, width, height, orientation);
        request.addFrames(frames);
    }

    @NonNull
    private FrameMetadataCreator<AlbumItem> createFrameMetadataCreator(@NonNull List<AlbumItem> items) {
        // Capture-time spacing is used only when every item's EXIF has a precise date time; the
        // first item without one ends the scan and selects constant 100 ms spacing.
        boolean hasPreciseDateInAllItems = true;
        for (AlbumItem item : items) {
            String path = item.getFileUri();
            ExifMetadata metadata = new ExifMetadata(path);
            boolean hasPreciseDate = metadata.hasPreciseDateTime();
            if (!hasPreciseDate) {
                hasPreciseDateInAllItems = false;
                break;
            }
        }
        if (hasPreciseDateInAllItems) {
            return new CaptureIntervalFramesCreator(FRAME_INTERVAL_MILLIS, MAX_DURATION_MILLIS);
        } else {
            return new ConstantIntervalFramesCreator(FRAME_INTERVAL_MILLIS, MAX_DURATION_MILLIS);
        }
    }

    @NonNull
    private VideoSize createDesiredVideoSize(@NonNull AlbumItem item, int maxVideoSize) {
        // calculate video size from image size.
        int[] imageSize = getImageSize(item);
        // The aspect-ratio table is tried first; only ratios it cannot map fall back to
        // VideoSizeCalculator bounded by maxVideoSize.
        AspectRatio imageAspectRatio = SizeUtils.getAspectRatio(imageSize[0], imageSize[1]);
        VideoSize videoSize = getMaxVideoSize(imageSize[0], imageSize[1], imageAspectRatio);
        if (videoSize != null) {
            return videoSize;
        }
        return mVideoSizeCalculator.calculate(imageAspectRatio, maxVideoSize);
    }

    @Nullable
    private VideoSize getMaxVideoSize(int width, int height, @NonNull AspectRatio imageAspectRatio) {
        // A ratio with no VideoAspectRatio, or one missing from the table, returns null so the
        // caller falls back to the calculator.
        VideoAspectRatio videoAspectRatio = VideoAspectRatio.valueOf(imageAspectRatio);
        if (videoAspectRatio == null) {
            return null;
        }

        VideoSize maxVideoSize = MAX_VIDEO_SIZES.get(videoAspectRatio);
        if (maxVideoSize == null) {
            return null;
        }

        int maxWidth = maxVideoSize.getWidth();
        int maxHeight = maxVideoSize.getHeight();
        // Both sides must be strictly below the cap to keep the image size: if the ratio maps to
        // LANDSCAPE_4_3, a 1024x768 image stays 1024x768, while 1600x1200 or larger gets the
        // 1600x1200 cap.
        if (width < maxWidth && height < maxHeight) {
            return new VideoSize(width, height, imageAspectRatio);
        }
        return maxVideoSize;
    }

    @NonNull
    private int[] getImageSize(@NonNull AlbumItem item) {
        // Width and height are swapped for 90 and 270 degrees so sizes describe the image as
        // displayed; other values, including 180, keep the stored order.
        int degree = item.getRotation();
        int width = item.getWidth();
        int height = item.getHeight();
        if (degree == 90 || degree == 270) {
            int tmp = width;
            width = item.getHeight();
            height = tmp;
        }
        return new int[] {
                width, height
        };
    }

    @NonNull
    private FrameOrientation createDesiredVideoOrientation(@NonNull AlbumItem item) {
        // The raw rotation in degrees is passed straight to FrameOrientation.valueOf.
        int rotation = item.getRotation();
        return FrameOrientation.valueOf(rotation);
    }

    @Override
    protected void onProgressUpdate(EncodeProgress... values) {
        // Only the first value is read, and a null progress is ignored.
        EncodeProgress progress = values[0];
        if (progress == null) {
            return;
        }

        if (mListener != null) {
            // A progress with no processed frame is treated as the start notice; every other one
            // goes to onEncodeProgress, the encoder's completed event included.
            if (progress.hasProcessedFrame()) {
                mListener.onEncodeProgress(progress);
            } else {
                mListener.onEncodeStarted(progress);
            }
        }
    }

    /**
     * Both onCancelled and onPostExecute forward to onEncodeCompleted, so the listener handles the
     * final result the same way in either ending.
     */
    @Override
    protected void onCancelled(EncodeResult result) {
        if (mListener != null) {
            mListener.onEncodeCompleted(result);
        }
    }

    @Override
    protected void onPostExecute(EncodeResult result) {
        if (mListener != null) {
            mListener.onEncodeCompleted(result);
        }
    }

    /**
     * Cancel the task.
     *
     * @return true if canceled, false otherwise.
     */
    public boolean cancelTask() {
        // Passing true asks for the worker thread to be interrupted, which the encoder's
        // isInterrupted checks pick up to stop the loop and mark the result cancelled.
        return super.cancel(true);
    }
}
