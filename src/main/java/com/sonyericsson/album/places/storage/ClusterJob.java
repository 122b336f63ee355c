package com.sonyericsson.album.places.storage;

import com.sonyericsson.album.places.storage.jobs.Job;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base implementation of the Job interface that keeps the job id, the
 * callback and a cancel flag.
 */
public abstract class ClusterJob implements Job {

    protected Job.Callback mCallback;

    /**
     * Atomic so that a cancel from another thread is visible to the running job. cancel only sets
     * this flag, and stopping depends on a subclass reading it.
     */
    protected final AtomicBoolean mIsCanceled = new AtomicBoolean();

    protected int mId;

    @Override
    public void cancel() {
        mIsCanceled.set(true);
    }

    @Override
    public void setJobId(int id) {
        mId = id;
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
