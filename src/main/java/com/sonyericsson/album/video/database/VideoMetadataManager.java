package com.sonyericsson.album.video.database;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manager to handle get and set requests for video metadata
 */
public class VideoMetadataManager implements IVideoMetadataListener {
    /**
     * These keys are shared with the online get and set callables and must stay in sync with them.
     */
    protected static final String BOOKMARK_VALUE = "BookmarkValue";
    protected static final String BOOKMARK_URI = "BookmarkUri";
    protected static final String BOOKMARK_PREFERENCE = "BookmarkPreference";

    private final LocalHandler mHandler;
    private final Context mContext;
    private final ExecutorService mExecutor;
    private final Uri mUri;
    private final String mMimeType;
    private final IVideoMetadataListener mListener;
    private Uri mContentUri;
    private MediaGetTask mGetTask;
    private VideoMetadataSetTask mSetTask;

    /**
     * Creates a manager for video metadata.
     *
     * @param context
     *            The context
     * @param uri
     *            The URI of a media content this manager should manage
     * @param mimeType
     *            The mime type of a media content this manager should manage
     * @param listener
     *            The listener which will receive the metadata
     */
    public VideoMetadataManager(Context context, Uri uri, String mimeType, IVideoMetadataListener listener) {
        // Without a looper, listener callbacks run on the executor's worker thread.
        if (context == null || uri == null || listener == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }
        mContext = context;
        mUri = uri;
        mMimeType = mimeType;
        mListener = listener;
        mHandler = null;
        // A single worker thread runs get and set tasks in submission order, so a set queued after
        // a get runs after it.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Creates a manager for video metadata.
     *
     * @param context
     *            The context
     * @param uri
     *            The URI of a media content this manager should manage
     * @param mimeType
     *            The mime type of a media content this manager should manage
     * @param listener
     *            The listener which will receive the metadata callback
     * @param looper
     *            The looper the listener will run on
     */
    public VideoMetadataManager(Context context, Uri uri, String mimeType,
            IVideoMetadataListener listener, Looper looper) {
        // With a looper, callbacks are posted to that looper's thread through LocalHandler.
        // mListener stays null.
        if (context == null || uri == null || listener == null || looper == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }
        mContext = context;
        mUri = uri;
        mMimeType = mimeType;
        mListener = null;
        mHandler = new LocalHandler(looper, listener);
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Shutdown the video metadata manager.
     */
    public void shutdown() {
        // Tasks already queued still run. Any later get or set call is rejected by the executor.
        mExecutor.shutdown();
    }

    /**
     * Sets the content URI for this media.
     *
     * @param uri
     *            The content URI
     */
    public void setContentUri(Uri uri) {
        // This is used only as the bookmark URI of the next online get.
        mContentUri = uri;
    }

    /**
     * Asynchronously gets the media data and notifies the caller via the listener on finished.
     * If a task has previously been created the previous task will be aborted.
     *
     * @param isOnline If true the caller will get online asset metadata.
     *                  Otherwise the caller will get data from the media store.
     */
    public void getMediaDataAsync(boolean isOnline) {
        // Cancelling interrupts a running task, and a cancelled task never calls the listener.
        // Only the newest request is therefore reported.
        if (mGetTask != null && !mGetTask.isDone()) {
            mGetTask.cancel(true);
        }
        mGetTask = createMediaGetTask(mContext, mUri, mMimeType, mContentUri, isOnline, this);
        mExecutor.execute(mGetTask);
    }

    /**
     * Asynchronously set the video metadata.
     * The caller will be notified when completed.
     *
     * @param metadata
     *            The metadata to set.
     */
    public void setVideoMetadataAsync(VideoMetadata metadata) {
        final VideoMetadata.Type type = metadata.getType();
        // An external item without a content URI is ignored, and no onVideoMetadataSet callback
        // follows.
        if (type == VideoMetadata.Type.ONLINE || metadata.getContentUri() != null) {
            // A pending set is replaced by the newer one. Because cancelled tasks are silent, only
            // the newest set is reported.
            if (mSetTask != null && !mSetTask.isDone()) {
                mSetTask.cancel(true);
            }
            mSetTask = createMetadataSetTask(mContext, metadata, type, this);
            mExecutor.execute(mSetTask);
        }
    }

    @Override
    public void onVideoMetadataCreated(VideoMetadata metadata) {
        // Deliver on the handler's looper when one was given, otherwise call the listener directly.
        if (mHandler != null) {
            mHandler.sendVideoMetadataCreated(metadata);
        } else {
            mListener.onVideoMetadataCreated(metadata);
        }
    }

    @Override
    public void onVideoMetadataSet(boolean successful) {
        if (mHandler != null) {
            mHandler.sendVideoMetadataSet(successful);
        } else {
            mListener.onVideoMetadataSet(successful);
        }
    }

    /**
     * The listener passed is this manager, so results are routed through onVideoMetadataCreated
     * above.
     */
    private MediaGetTask createMediaGetTask(Context context, Uri uri, String mimeType, Uri videoUri, boolean isOnline, IVideoMetadataListener listener) {
        MediaGetTask task;
        if (isOnline) {
            task = new MediaGetTask(new OnlineDataGetCallable(uri, videoUri, mimeType, context), listener, VideoMetadata.Type.ONLINE);
        } else {
            task = new MediaGetTask(new ExternalDataGetCallable(context, uri), listener, VideoMetadata.Type.EXTERNAL);
        }
        return task;
    }

    private VideoMetadataSetTask createMetadataSetTask(Context context, VideoMetadata metadata, VideoMetadata.Type type, IVideoMetadataListener listener) {
        VideoMetadataSetTask task = null;
        switch (type) {
        case ONLINE:
            task = new VideoMetadataSetTask(new OnlineDataSetCallable(metadata, context), listener);
            break;
        case EXTERNAL:
            task = new VideoMetadataSetTask(new ExternalDataSetCallable(metadata, context), listener);
            break;
        }
        return task;
    }

    /**
     * A Handler used to ensure that metadata is reported onto a particular
     * thread.
     */
    private static class LocalHandler extends Handler {

        private static final int MSG_VIDEO_METADATA_CREATED = 0;
        private static final int MSG_VIDEO_METADATA_SET = 1;

        private final IVideoMetadataListener mListener;

        /**
         * Construct a new LocalHandler
         *
         * @param looper
         *            The Looper control the thread that the msg is reported on
         * @param listener
         *            The caller providing the Metadata
         */
        private LocalHandler(Looper looper, IVideoMetadataListener listener) {
            super(looper);
            mListener = listener;
        }

        private void sendVideoMetadataCreated(VideoMetadata metadata) {
            final Message msg = obtainMessage();
            msg.what = MSG_VIDEO_METADATA_CREATED;
            msg.obj = metadata;
            sendMessage(msg);
        }

        private void sendVideoMetadataSet(boolean successful) {
            final Message msg = obtainMessage();
            msg.what = MSG_VIDEO_METADATA_SET;
            // The boolean is boxed into msg.obj and unboxed again in handleMessage.
            msg.obj = successful;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_VIDEO_METADATA_CREATED) {
                VideoMetadata metadata = (VideoMetadata) msg.obj;
                mListener.onVideoMetadataCreated(metadata);
            } else if (msg.what == MSG_VIDEO_METADATA_SET) {
                Boolean metadataSet = (Boolean) msg.obj;
                mListener.onVideoMetadataSet(metadataSet);
            }
        }
    }
}
