package com.sonyericsson.album.video.database;

import com.sonyericsson.album.video.common.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * An extension to FutureTask specifically for videometadata set tasks.
 * We need to be able to notify the caller about results.
 */
public class VideoMetadataSetTask extends FutureTask<Boolean> {
    private IVideoMetadataListener mTaskListener = null;

    /**
     * Create a new FutureTask.
     * @param callable The callback to be run.
     * @param listener Future listener.
     */
    public VideoMetadataSetTask(Callable<Boolean> callable, IVideoMetadataListener listener) {
        super(callable);
        mTaskListener = listener;
    }

    /**
     * Unlike MediaGetTask, a failed call still notifies the listener, reporting false. Only a
     * cancelled task stays silent.
     */
    @Override
    protected void done() {
        if (!isCancelled()) {
            boolean success = false;
            try {
                success = get();
            } catch (InterruptedException e) {
                Logger.e(e.getMessage());
            } catch (ExecutionException e) {
                Logger.e(e.getMessage());
            }
            mTaskListener.onVideoMetadataSet(success);
        }
    }
}
