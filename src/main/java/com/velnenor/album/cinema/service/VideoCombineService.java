/*
 * Joins several video files into one MP4 by copying their encoded samples, without re-encoding,
 * from MediaExtractor into a MediaMuxer, running as both a started and a bound Android service.
 * Each start request is queued on a single worker thread and runs under a foreground notification.
 * It passes through a disk-space estimate, optional per-file format matching, writing to a
 * temporary file, renaming and a media scan. Samples of each later file are shifted by the
 * accumulated timeline offset so the files play back to back. Bound clients register listeners for
 * progress, completion and error callbacks, and can set a shared cancellation flag that the copy
 * loop polls.
 */
package com.velnenor.album.cinema.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.MimeTypeFilter;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.app.ServiceCommandManager;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.idd.event.IddCombineActionEvent;
import com.velnenor.album.cinema.idd.value.IddCombineEventType;
import com.velnenor.album.cinema.util.FileUtils;
import com.velnenor.album.cinema.util.MediaUtils;
import com.velnenor.album.cinema.util.NotificationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoCombineService extends Service {

    /**
     * onStartCommand matches this action; any other action, or a null intent, is acknowledged
     * without doing work.
     */
    private static final String ACTION_COMBINE_FILES =
            "com.velnenor.album.cinema.intent.action.COMBINE_FILES";

    private static final String EXTRA_TASK_TAG =
            "com.velnenor.album.cinema.intent.extra.TASK_TAG";

    private static final String EXTRA_INPUT_FORMAT =
            "com.velnenor.album.cinema.intent.extra.FORMAT";

    private static final String EXTRA_OUTPUT_FILE =
            "com.velnenor.album.cinema.intent.extra.OUTPUT_FILE";

    private static final String EXTRA_INPUT_FILES =
            "com.velnenor.album.cinema.intent.extra.INPUT_FILES";

    private static final String EXTRA_CONTENT_INTENT =
            "com.velnenor.album.cinema.intent.extra.CONTENT_INTENT";

    /**
     * Passed to onError and used for the error notification for empty input, no accepted file and
     * other failures.
     */
    public static final int ERROR = -1;

    public static final int ERROR_STORAGE_FULL = -2;

    /**
     * The single sample buffer allocated per task is 4 MiB (4,194,304 bytes) and is reused for
     * every sample of every input file.
     */
    private static final int BUFFER_SIZE = 1024 * 1024 * 4;

    /**
     * The progress notification is reposted after this many bytes of sample data from one file:
     * 100 MiB, or 104,857,600 bytes.
     */
    private static final int NOTIFICATION_REPOST_SIZE = 1024 * 1024 * 100;

    /** This affects how we estimate minimum required disk space.*/
    private static final int MIN_REQUIRED_USABLE_SPACE = 5 * 1024 * 1024; //5mb;

    /**
     * Helper method for starting this service.
     *
     * @param context Any context.
     * @param tag Task tag, caller specific identifier for this operation.
     * @param format The format that should be output (resolution, audio etc) or null to use the
     *               format of the first input file.
     * @param outputFile Path of the file which this operation will combine data to.
     * @param inputFiles The Files which this operation will read data from.
     * @param contentIntent A PendingIntent which will be called when the notification is tapped.
     */
    public static void start(Context context, String tag, Bundle format, String outputFile,
                             String[] inputFiles, PendingIntent contentIntent) {
        Intent intent = new Intent(context, VideoCombineService.class);
        intent.setAction(ACTION_COMBINE_FILES);
        intent.putExtra(EXTRA_TASK_TAG, tag);
        intent.putExtra(EXTRA_INPUT_FORMAT, format);
        intent.putExtra(EXTRA_OUTPUT_FILE, outputFile);
        intent.putExtra(EXTRA_INPUT_FILES, inputFiles);
        intent.putExtra(EXTRA_CONTENT_INTENT, contentIntent);
        // Each call is a separate start request, and requests are combined one after another in
        // order of arrival.
        context.startService(intent);
    }

    /**
     * The copy-on-write list lets the worker thread iterate while binder threads add or remove
     * listeners.
     */
    private final List<VideoCombineChangeListener> mListener = new CopyOnWriteArrayList<>();
    /**
     * Holds the tags of tasks that are queued or running; a tag is added in onStartCommand and
     * removed when its task ends.
     */
    private final Set<String> mTaskTags = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Shared by all tasks: cancel() sets it and throwIfCancelled polls it.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Incremented on submit and decremented when a task ends, so isCombining stays true while any
     * request is still waiting in the queue.
     */
    private final AtomicInteger mTaskCount = new AtomicInteger();

    private ServiceCommandManager mServiceCommandManager;
    private ExecutorService mExecutor;
    /**
     * Holds the last progress sent by notifyProgress, which addListener replays; before the first
     * task these are 0, 0 and a null tag.
     */
    private int mProgress;
    private int mTotal;
    private String mTag;

    private final IVideoCombineService.Stub mBinder = new IVideoCombineService.Stub() {

        @Override
        public void addListener(VideoCombineChangeListener listener) {
            // Adding the same listener twice keeps one entry, but the current progress is still
            // sent again to every registered listener.
            if (!mListener.contains(listener)) {
                mListener.add(listener);
            }
            notifyProgress(mTag, mProgress, mTotal);
        }

        @Override
        public void removeListener(VideoCombineChangeListener listener) {
            mListener.remove(listener);
        }

        @Override
        public void cancel() {
            // Only sets the flag. The running task stops at its next check, between files or
            // between samples, and reports onCompleted with a null Uri.
            mCancelled.set(true);
        }

        @Override
        public boolean isCombining() {
            return mTaskCount.get() > 0;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IddManager.init(getApplicationContext(), "AlbumCinema[ IDD]", false);
        mServiceCommandManager = new ServiceCommandManager(this);
        // With one worker thread, tasks never run at the same time and take turns using the
        // progress fields and the cancel flag.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;

        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }

        // A null intent or null action maps to the empty string, so the switch falls to default
        // instead of throwing.
        switch (action != null ? action : "") {
            case ACTION_COMBINE_FILES:
                // The command is created before queueing and completed only at the end of the
                // task, so the start request stays pending for the whole combine.
                final ServiceCommandManager.Command command = mServiceCommandManager.newCommand(intent, flags, startId);
                final String tag = intent.getStringExtra(EXTRA_TASK_TAG);
                final Bundle format = intent.getBundleExtra(EXTRA_INPUT_FORMAT);
                final String output = intent.getStringExtra(EXTRA_OUTPUT_FILE);
                final String[] input = intent.getStringArrayExtra(EXTRA_INPUT_FILES);
                final PendingIntent content = intent.getParcelableExtra(EXTRA_CONTENT_INTENT);
                mTaskTags.add(tag);
                mTaskCount.incrementAndGet();
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Each task enters the foreground with notification id 13 and leaves it,
                        // removing that notification, after the combine returns.
                        startForeground(content);
                        // Cleared before the run so a cancel sent while no task ran does not abort
                        // this one, and cleared after so it does not carry into the next task.
                        mCancelled.set(false);
                        doCombineVideos(tag, format, output, input, content);
                        mCancelled.set(false);
                        stopForeground(true);
                        mTaskTags.remove(tag);
                        mTaskCount.decrementAndGet();
                        command.done();
                    }
                });
                break;
            default:
                // Unknown requests are still registered with the command manager and completed at
                // once.
                mServiceCommandManager.newCommand(intent, flags, startId).done();
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        mServiceCommandManager.destroy();
        // shutdownNow drops queued tasks and interrupts the running one.
        mExecutor.shutdownNow();
        mListener.clear();
        stopForeground(true);
        super.onDestroy();
    }

    private void startForeground(PendingIntent content) {
        startForeground(
                13,
                NotificationUtils.create(
                        getApplicationContext(),
                        "0600_cinema_clip_combine",
                        R.drawable.cine_arch_notification_icn,
                        getString(R.string.cine_arch_notification_create_txt),
                        content
                ));
    }

    private void doCombineVideos(String tag, Bundle format, String output, String[] input,
                                 PendingIntent content) {
        // Empty or missing input is reported as a generic error, and the START and ERROR events
        // are still sent as a pair with a file count of 0.
        if (input == null || input.length <= 0) {
            //nothing to combine...
            notifyError(tag, ERROR);
            new IddCombineActionEvent(IddCombineEventType.START, 0).send();
            new IddCombineActionEvent(IddCombineEventType.ERROR, 0).send();
            return;
        }

        /*
        Check, approximately, whether we have enough usable space on the device to combine the
        requested files. If there's room for less than the combined input files + 5mb, notify the
        user about the available space and return.
         */
        new IddCombineActionEvent(IddCombineEventType.START, input.length).send();
        notifyProgress(tag, 0, input.length);

        // The estimate is the sum of the input sizes plus 5 MiB. For inputs of 10 MiB and 20 MiB
        // that is 35 MiB, compared with the usable space where the output is written.
        long usableSpace = MIN_REQUIRED_USABLE_SPACE;
        for (String s : input) {
            usableSpace += FileUtils.getSize(s);
        }

        if (FileUtils.getUsableSpaceBytes(output) < usableSpace) {
            notifyError(tag, ERROR_STORAGE_FULL);
            new IddCombineActionEvent(IddCombineEventType.ERROR, input.length).send();
            return;
        }

        try {
            // The elapsed time is measured so that success is reported no sooner than one second
            // after the combine began.
            long start = SystemClock.elapsedRealtime();
            Uri uri = combineVideos(tag, format, output, input, content);
            sleepUntilMinTime(start);
            notifyCompleted(tag, uri);
            new IddCombineActionEvent(IddCombineEventType.FINISH, input.length).send();
        } catch (OperationCanceledException e) {
            // Cancellation is not treated as an error: listeners get onCompleted with a null Uri,
            // and a CANCEL event is sent instead of ERROR.
            notifyCompleted(tag, null);
            new IddCombineActionEvent(IddCombineEventType.CANCEL, input.length).send();
        } catch (Exception e) {
            //If we encounter an exception, look if there was enough room for the combined video,
            // if not, notify storage full, otherwise notify generic error.
            if (FileUtils.getUsableSpaceBytes(output) < usableSpace) {
                notifyError(tag, ERROR_STORAGE_FULL);
            } else {
                notifyError(tag, ERROR);
            }
            new IddCombineActionEvent(IddCombineEventType.ERROR, input.length).send();
        }
    }

    private Uri combineVideos(String tag, Bundle format, String output, String[] input,
                              PendingIntent content) throws IOException, OperationCanceledException{
        File outputFile = new File(output);

        // Data goes to a sibling file named after the output plus ".tmp", for example clip.mp4.tmp
        // next to clip.mp4, so the final path exists only after muxing succeeds.
        File tempOutputFile = FileUtils.createFile(
                new File(outputFile.getParentFile(), outputFile.getName() + ".tmp"));

        if (tempOutputFile == null) {
            throw new IOException("Could not create the temporary file");
        }

        try {
            combineVideosImpl(tag, format, tempOutputFile.getAbsolutePath(), input, content);

            File renamedFile = FileUtils.renameFile(tempOutputFile, outputFile, true);

            // Renaming and scanning signal failure by returning null, which is turned into an
            // IOException so the catch below can clean up.
            if (renamedFile == null) {
                throw new IOException("Could not rename the temporary file");
            }

            Uri uri = MediaUtils.scanFile(getApplicationContext(), renamedFile);

            if (uri == null) {
                throw new IOException("Could not scan the output file");
            }

            return uri;
        } catch (Exception e) {
            FileUtils.deleteFile(tempOutputFile);
            throw e;
        }
    }

    private void combineVideosImpl(String tag, Bundle format, String output, String[] input,
                                   PendingIntent content) throws IOException, OperationCanceledException {
        MediaMuxer muxer = null;
        // True while the muxer is started but not yet stopped; the finally block uses it to stop
        // the muxer only after a failure in the middle of writing.
        boolean started = false;
        try {
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Map<String, Integer> trackMap = new HashMap<>();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            // This is the running output offset in microseconds; each file returns the offset at
            // which the next one starts.
            long presentationTimeUs = 0;

            for (int i = 0; i < input.length; i++) {
                throwIfCancelled();

                // Progress is 1-based and sent before the file is handled, so three inputs report
                // 1/3, 2/3 and 3/3, even for files skipped below.
                notifyProgress(tag, 1 + i, input.length);

                String path = input[i];
                // When a format is given, files whose MIME type, width or height differ are
                // skipped without an error; when format is null, every file is used.
                if (format != null && !verifyMetadata(path, format)) {
                    continue;
                }

                // Tracks are set up from the first file that passes the check. MediaMuxer needs
                // all tracks added before start, so later files can only feed these tracks.
                if (!started) {
                    trackMap.putAll(initMuxer(muxer, path));
                    muxer.start();
                    started = true;
                }

                presentationTimeUs = outputVideoFile(muxer, trackMap, bufferInfo, buffer, path, presentationTimeUs, content);
            }

            // If no file was accepted, the muxer never started and nothing was written.
            if (!started) {
                throw new IOException("Invalid input file.");
            }
            // Cleared before stop, so the finally block does not call stop a second time if stop
            // itself throws.
            started = false;
            muxer.stop();
        } finally {
            if (muxer != null) {
                if (started) {
                    try {
                        muxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                // Release runs on every path, and its exceptions are swallowed so they cannot
                // replace the original one.
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * Verifies metadata of the video using Strings provided in
     * {@code MediaFormat.KEY_MIME, MediaFormat.KEY_WIDTH and MediaFormat.KEY_HEIGHT} to verify
     * the matching METADATA_KEY values.
     *
     * @param path Path of the file
     * @param format Bundle containing the verification metadata.
     * @return True if verification succeeded, false otherwise.
     */
    public static boolean verifyMetadata(String path, Bundle format) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);

            String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // Values are compared as strings: an Integer width of 1920 in the bundle becomes
            // "1920" and matches the retriever's "1920". A key absent from the bundle gives null
            // and is not checked.
            String expectedMime = Objects.toString(format.get(MediaFormat.KEY_MIME), null);
            // A file with no MIME metadata fails whenever a MIME type is expected.
            if (expectedMime != null && !Objects.equals(mime, expectedMime)) {
                return false;
            }

            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String expectedWidth = Objects.toString(format.get(MediaFormat.KEY_WIDTH), null);
            if (expectedWidth != null && !Objects.equals(width, expectedWidth)) {
                return false;
            }

            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String expectedHeight = Objects.toString(format.get(MediaFormat.KEY_HEIGHT), null);
            if (expectedHeight != null && !Objects.equals(height, expectedHeight)) {
                return false;
            }

            return true;
        } catch (IllegalArgumentException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Newer platforms declare the exception; the native side is freed anyway.
            }
        }

        // Reached only when setDataSource or extraction throws IllegalArgumentException, so an
        // unreadable path counts as a mismatch.
        return false;
    }

    /**
     * Initiate muxer with media formats extracted from input video.
     * @param muxer Initialized muxer
     * @param path Path of video to use during initialization
     * @return Mapping of track types to track indexes.
     * @throws IOException Exception thrown if an IO error occurred.
     */
    private Map<String, Integer> initMuxer(MediaMuxer muxer, String path) throws IOException {

        Map<String, Integer> trackMap = new HashMap<>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);

            int trackCount = extractor.getTrackCount();

            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                // Every track is added in extractor order, and the map below keeps the extractor
                // index i, which outputVideoFile later passes to writeSampleData as the output
                // track.
                muxer.addTrack(format);

                //Creates a map with a mime-type string key and track as value. If a file has
                //multiple tracks of the same format, the last one replaces the earlier ones.
                trackMap.put(format.getString(MediaFormat.KEY_MIME), i);

                // A video track's rotation becomes the orientation hint of the whole output; since
                // this runs only for the first accepted file, its rotation applies to all files.
                if (MimeTypeFilter.matches(format.getString(MediaFormat.KEY_MIME), "video/*")) {
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                    }
                }
            }
        } finally {
            extractor.release();
        }

        return trackMap;
    }

    private long outputVideoFile(MediaMuxer muxer, Map<String, Integer> trackMap,
                                 MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer, String path,
                                 long previousDuration, PendingIntent content) throws IOException, OperationCanceledException {
        MediaExtractor extractor = new MediaExtractor();
        // The longest selected track sets the next file's offset, and the shortest sets the
        // cut-off time for this file's samples.
        long maxPresentationTime = 0;
        long minPresentationTime = Long.MAX_VALUE;
        long notificationSize = 0;

        try {
            HashMap<Integer, String> trackTypes = new HashMap<>();

            extractor.setDataSource(path);

            int trackCount = extractor.getTrackCount();

            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only tracks whose MIME type was registered from the first file are read; if the
                // first file had only video, audio in later files is ignored.
                if (!trackMap.containsKey(mime)) {
                    continue;
                }

                extractor.selectTrack(i);
                trackTypes.put(i, mime);

                minPresentationTime = Math.min(format.getLong(MediaFormat.KEY_DURATION), minPresentationTime);
                maxPresentationTime = Math.max(format.getLong(MediaFormat.KEY_DURATION), maxPresentationTime);
            }

            // A file that shares no track type with the output adds nothing and leaves the offset
            // unchanged.
            if (trackTypes.isEmpty()) {
                return previousDuration;
            }

            while (true) {

                throwIfCancelled();

                // Samples come from all selected tracks through the one extractor; a size of zero
                // or less means none are left.
                bufferInfo.size = extractor.readSampleData(buffer, 0);
                if (bufferInfo.size <= 0) {
                    /*
                    All samples written. Offset by the longest track plus one microsecond so the
                    next file doesn't overlap with this one.
                     */
                    return previousDuration + maxPresentationTime + 1;
                }

                // Reposted on the first sample and then each time the running byte count passes
                // 100 MiB, after which the count restarts at zero.
                if (notificationSize == 0 || notificationSize > NOTIFICATION_REPOST_SIZE ) {
                    /*
                        We dont know how long each file will take to combine, so notification will
                        be reposted every NOTIFICATION_REPOST_SIZE processed bytes.
                     */
                    NotificationUtils.notify(
                            this,
                            "0600_cinema_clip_combine",
                            13,
                            R.drawable.cine_arch_notification_icn,
                            getString(R.string.cine_arch_notification_create_txt),
                            content);
                    notificationSize = 0;
                }

                notificationSize+=bufferInfo.size;
                long samplePresentationTime = extractor.getSampleTime();

                // For example, tracks of 4,000,000 and 4,100,000 microseconds give a cut-off of
                // 4,000,000. A sample at 4,010,000 ends the file, and the next file starts at
                // previousDuration + 4,010,000.
                if (minPresentationTime < samplePresentationTime) {
                    /* Stop once the duration of the shortest included track is passed. */
                    return previousDuration + samplePresentationTime;
                }

                // Maps the sample's extractor track back to its MIME type, then to the output
                // track index.
                String type = trackTypes.get(extractor.getSampleTrackIndex());

                Integer trackIndex = trackMap.get(type);

                if (trackIndex != null) {
                    // Times are shifted by the offset: if the first file's longest track is
                    // 5,000,000 microseconds, the second file's sample at 0 is written at
                    // 5,000,001.
                    bufferInfo.presentationTimeUs = previousDuration + samplePresentationTime;
                    bufferInfo.flags = extractor.getSampleFlags();
                    buffer.flip();

                    muxer.writeSampleData(trackIndex, buffer, bufferInfo);
                }

                extractor.advance();
            }

        } finally {
            // Released on every exit, including cancellation thrown from throwIfCancelled.
            extractor.release();
        }
    }

    private void notifyCompleted(String tag, Uri uri) {
        // A listener whose remote call fails is skipped and stays registered, and the rest still
        // receive the callback.
        for (VideoCombineChangeListener listener : mListener) {
            try {
                listener.onCompleted(tag, uri);
            } catch (RemoteException ignored) {
            }
        }
    }

    private void notifyError(String tag, int code) {
        // The error notification is posted before the callbacks, so it appears even when no
        // listener is bound.
        postErrorNotification(code);
        for (VideoCombineChangeListener listener : mListener) {
            try {
                listener.onError(tag, code);
            } catch (RemoteException ignored) {
            }
        }
    }

    private void notifyProgress(String tag, int progress, int total) {
        // Values are stored first so that addListener can replay the latest state to listeners
        // that bind later.
        mTag = tag;
        mProgress = progress;
        mTotal = total;
        for (VideoCombineChangeListener listener : mListener) {
            try {
                listener.onProgress(tag, progress, total);
            } catch (RemoteException ignored) {
            }
        }
    }

    private void postErrorNotification(int code) {
        String msg;
        // Any code other than ERROR_STORAGE_FULL gets the generic error text. This notification
        // uses id 1, apart from progress id 13, and has no content intent.
        if (code == ERROR_STORAGE_FULL) {
            msg = getString(R.string.cine_arch_notification_memory_full_txt);
        } else {
            msg = getString(R.string.cine_arch_notification_creation_error_txt);
        }

        NotificationUtils.notify(
                this,
                "0600_cinema_clip_combine",
                1,
                R.drawable.cine_arch_notification_icn,
                msg,
                null
        );
    }

    /**
     * Called before each file and before each sample, so a cancel takes effect within one sample
     * read.
     */
    private void throwIfCancelled() {
        if (mCancelled.get()) {
            // stop here, cancelled
            throw new OperationCanceledException();
        }
    }

    /**
     * A combine that took 300 ms sleeps for 700 ms, and one that took a second or more returns at
     * once. An interrupt, such as from shutdownNow, ends the sleep early.
     */
    private void sleepUntilMinTime(long start) {
        final long duration = SystemClock.elapsedRealtime() - start;
        if (duration < 1000L) {
            try {
                // Make the operation take at least one second.
                Thread.sleep(1000L - duration);
            } catch (InterruptedException e) {
            }
        }
    }
}
