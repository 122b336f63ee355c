package com.velnenor.socialengine.plugins.common;

import android.net.Uri;

import com.velnenor.socialengine.plugins.common.log.L;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper for an ExecutorService.
 * This class provides a singleton instance to ensure that all plugins use the same executor.
 * It also provides a way to handle upload tasks by id so this can
 * be used in a dialog to handle cancellation of the upload.
 */
public class UploadExecutor {

    /**
     * Pairs a caller-chosen id with its future; ids are not checked for uniqueness.
     */
    private static class Upload {

        public int id;
        public Future<UploadResult> task;

        public Upload(int id, Future<UploadResult> task) {
            this.id = id;
            this.task = task;
        }

    }

    /**
     * Returns a singleton instance of a UploadExecutor
     *
     * @return the UploadExecutor.
     */
    public static UploadExecutor getExecutor() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A Callable uploading data and returning result
     */
    public abstract static class UploadTask implements Callable<UploadResult> {

    }

    /**
     * Result data from an upload task
     */
    public static class UploadResult {
        public boolean success;
        public Uri uri;
        public Throwable exception;
    }

    private final ArrayList<Upload> mTasks = new ArrayList<Upload>();
    private ExecutorService mExecutor;

    private UploadExecutor() {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // Eight threads shared by every plugin. Further uploads wait in an unbounded queue, and
        // idle threads exit after 60 seconds.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(8, 8, 60, TimeUnit.SECONDS, queue);
        tpe.allowCoreThreadTimeOut(true);

        mExecutor = tpe;
    }

    /**
     * The singleton instance holder.
     */
    private static class SingletonHolder {

        /**
         * Created on the first getExecutor call, when the holder class is loaded.
         */
        public static UploadExecutor INSTANCE = new UploadExecutor();
    }

    private void injectExecutor(ExecutorService executor) {
        mExecutor = executor;
    }

    private void unsafeClear() {
        synchronized (mTasks) {
            mTasks.clear();
        }
    }

    /**
     * Submit an upload task to the ThreadPool.
     *
     * @param id   The id of the upload task used when retrieving the task again using get.
     * @param task The task to be run.
     * @return A Future for the submitted upload task.
     */
    public Future<UploadResult> upload(int id, UploadTask task) {
        // Submitted before it is recorded, so a short task may already be done when its entry is
        // added.
        Future<UploadResult> future = mExecutor.submit(task);

        synchronized (mTasks) {
            mTasks.add(new Upload(id, future));
        }
        return future;
    }

    /**
     * Cancel an entry based on the id and to interrupt it when its running.
     *
     * @param id The id of the upload to be cancelled.
     * @return <tt>true</tt> if it was cancelled properly.
     */
    public boolean cancelUpload(int id) {
        // The lock is held across lookup and cancel. Returns false when the id is unknown, already
        // pruned, or the task has finished; cancel(true) interrupts a running upload.
        synchronized (mTasks) {
            Future<UploadResult> task = getUpload(id);
            if (task != null) {
                L.d("Cancelling upload with id " + id);
                return task.cancel(true);
            }
        }
        return false;
    }

    /**
     * Retrieve an uploading task running in Executor based on the task id.
     *
     * @param id The id for the task.
     * @return The task running in ExecutorService.
     */
    public Future<UploadResult> getUpload(int id) {
        Future<UploadResult> result = null;

        synchronized (mTasks) {
            Iterator<Upload> it = mTasks.iterator();

            // Each lookup also prunes finished entries. A done task is still returned on this call
            // but not on the next; with duplicate ids the last match wins.
            while (it.hasNext()) {
                Upload e = it.next();
                if (e.id == id) {
                    result = e.task;
                }
                if (e.task.isDone()) {
                    it.remove();
                }
            }
        }

        return result;
    }
}
