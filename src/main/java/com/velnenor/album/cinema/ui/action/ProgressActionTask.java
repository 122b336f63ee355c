package com.velnenor.album.cinema.ui.action;

import android.os.AsyncTask;
import android.support.annotation.MainThread;

/**
 * AsyncTask implementation to notify progress updates to the observer.
 *
 * @param <P> Type of the parameter to do work
 */
public abstract class ProgressActionTask<P> extends AsyncTask<P, Integer, Void> {
    private ProgressObserver mProgressObserver;
    private int mProgress;
    private int mMax;

    public interface ProgressObserver {
        void onProgress(Status status, int progress, int total);
    }

    @Override
    protected void onPreExecute() {
        // Before the first update, progress and total are both zero.
        if (mProgressObserver != null) {
            mProgressObserver.onProgress(Status.RUNNING, mProgress, mMax);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Subclasses must publish pairs: values[0] is progress, values[1] is the total.
        mProgress = values[0];
        mMax = values[1];

        if (mProgressObserver != null) {
            mProgressObserver.onProgress(Status.RUNNING, mProgress, mMax);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mProgressObserver != null) {
            mProgressObserver.onProgress(Status.FINISHED, mProgress, mMax);
            // Dropped after finishing so the observer is not held by the task.
            mProgressObserver = null;
        }
    }

    /**
     * Registers a progress observer.
     * After registration, the observer will receive current progress to update its UI.
     *
     * @param onProgressObserver the observer to register
     */
    @MainThread
    public void registerProgressObserver(ProgressObserver onProgressObserver) {
        // The current state is sent at once so a late observer catches up; a finished task sends
        // FINISHED once and does not keep the observer.
        final Status taskStatus = this.getStatus();
        if (onProgressObserver != null) {
            onProgressObserver.onProgress(taskStatus, mProgress, mMax);
        }

        if (taskStatus != Status.FINISHED) {
            mProgressObserver = onProgressObserver;
        }
    }

    /**
     * Unregisters the progress observer.
     */
    @MainThread
    public void unregisterProgressObserver() {
        mProgressObserver = null;
    }
}
