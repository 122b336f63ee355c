package com.sonyericsson.album.video.player;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible to run "pre-processing tasks" before the actual playback can continue.
 * <p>
 * The IPreProcessTasks are executed one at the time, and the next one is executed after the
 * previous one has sent a done signal.
 * <p>
 * Once all tasks have completed a done event is sent. The done event also indicates if the
 * tasks completed OK or not.
 */
public class PreProcessTaskManager {

    /** PreProcessTaskManager callback */
    public interface PreProcessTaskCallback {
        /**
         * Triggered when all {@link IPreProcessTask}s have been completed or the tasks failed.
         * @param success <code>true</code> if successful.
         */
        void done(boolean success);
    }

    private final List<IPreProcessTask> mTasks = new ArrayList<IPreProcessTask>();
    private PreProcessTaskCallback mCallback;
    private boolean mIsRunning;

    /**
     * Index of the running task; reaches mTasks.size() after the last task succeeds.
     */
    private int mCurrentTask;
    private boolean mWasCanceled;

    PreProcessTaskManager() {
    }

    void add(IPreProcessTask task) {
        if (task != null) {
            mTasks.add(task);
        }
    }

    /**
     * Only marks the run as canceled if it was running. The task at the current index is still
     * told to cancel when the index is in range.
     */
    void cancel() {
        if (mIsRunning) {
            mWasCanceled = true;
        }
        mIsRunning = false;
        if (mCurrentTask >= 0 && mCurrentTask < mTasks.size()) {
            mTasks.get(mCurrentTask).cancel();
        }
    }

    /**
     * Restarts from the first task on every call. An empty list reports success synchronously and
     * never sets the running flag.
     */
    void start(PreProcessTaskCallback callback) {
        mCallback = callback;
        mCurrentTask = 0;
        mWasCanceled = false;

        if (mTasks.size() == 0) {
            if (mCallback != null) {
                mCallback.done(true);
            }
            mIsRunning = false;
            return;
        }

        mIsRunning = doTask();
    }

    boolean wasCanceled() {
        return mWasCanceled;
    }

    /**
     * Cancels first, then resets the canceled flag, so wasCanceled() reads false afterwards.
     */
    void clear() {
        cancel();
        mWasCanceled = false;
        mTasks.clear();
        mCurrentTask = 0;
    }

    void saveState(Bundle outState) {
        for (IPreProcessTask task : mTasks) {
            task.saveState(outState);
        }
    }

    /**
     * Returns false only when the index is outside the task list.
     */
    private boolean doTask() {
        if (mCurrentTask >= 0 && mCurrentTask < mTasks.size()) {
            mTasks.get(mCurrentTask).preProcess(mIntermediateCallback);
            return true;
        }
        return false;
    }

    /**
     * Advances only on success. The first failure goes straight to the outer callback, and the
     * remaining tasks are not run.
     */
    private final PreProcessTaskCallback mIntermediateCallback = new PreProcessTaskCallback() {

        @Override
        public void done(boolean success) {
            if (!success) {
                if (mCallback != null) {
                    mCallback.done(success);
                }
                mIsRunning = false;
                return;
            }

            mCurrentTask++;
            if (mCurrentTask >= mTasks.size()) {
                // All done
                if (mCallback != null) {
                    mCallback.done(success);
                }
                mIsRunning = false;
            } else {
                doTask();
            }
        }
    };
}
