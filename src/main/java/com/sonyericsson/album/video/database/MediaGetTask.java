package com.sonyericsson.album.video.database;

import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * An extension to FutureTask specifically for get video metadata tasks.
 */
public class MediaGetTask extends FutureTask<VideoMetadata> {
    private IVideoMetadataListener mTaskListener = null;
    private VideoMetadata.Type mType;

    /**
     * Create a new FutureTask.
     *
     * @param callable The callback to be run.
     * @param listener Future listener.
     * @param type The type of media data this task will get
     */
    public MediaGetTask(Callable<VideoMetadata> callable, IVideoMetadataListener listener, VideoMetadata.Type type) {
        super(callable);
        mTaskListener = listener;
        mType = type;
    }

    /**
     * This runs once the task completes, succeeds, fails or is cancelled. A cancelled task is
     * silent, so a superseded request never reaches the listener.
     */
    @Override
    protected void done() {
        if (!isCancelled()) {
            try {
                // If call() threw, the error is only logged and the listener is not notified.
                mTaskListener.onVideoMetadataCreated(get());
            } catch (InterruptedException e) {
                Logger.e(e.getMessage());
            } catch (ExecutionException e) {
                Logger.e(e.getMessage());
            } catch (RejectedExecutionException e) {
                Logger.e(e.getMessage());
            }
        }
    }

    /* package */ VideoMetadata.Type getType() {
        return mType;
    }
}
