package com.velnenor.album.cinema.common.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single-use loader: a Runnable wrapping one FutureTask, so it can be started once and cancelled
 * at any time. Equality rests on the tag alone.
 */
public abstract class LazyLoader<R> implements Runnable {

    /**
     * Results are always posted through the main looper, so onComplete, onCancelled and the
     * listener callbacks run on the UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final FutureTask<R> mTask;

    private final Context mContext;

    private final AtomicBoolean mExecuted = new AtomicBoolean();

    private final AtomicBoolean mCancelled = new AtomicBoolean();

    private Listener<R> mOnLoadCompleteListener;

    private String mTag;

    public LazyLoader(@NonNull Context context) {
        // Keeps only the application context, so a loader that outlives an activity does not hold
        // on to it.
        mContext = context.getApplicationContext();
        mTask = new Task();
    }

    /**
     * Called on worker thread to perform the actual load.
     *
     * @return result of the load
     */
    @WorkerThread
    protected abstract R doInBackground();

    /**
     * Called in the UI thread before the load is started.
     */
    @MainThread
    protected void onStart() {
        // do nothing.
    }

    /**
     * Called in the UI thread after the load is done.
     *
     * @param result the result of the load
     */
    @MainThread
    protected void onComplete(R result) {
        // do nothing.
    }

    /**
     * Called in the UI thread if the load is cancelled.
     */
    @MainThread
    protected void onCancelled() {
        // do nothing.
    }

    @WorkerThread
    private R onDoInBackground() {
        // Skips the work if cancelLoading ran before a worker picked the task up. The null result
        // then reaches finish, which reports the cancel.
        return isCancelled() ? null : doInBackground();
    }

    /**
     * @return the context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Set tag for this loader.
     *
     * @param tag the tag
     */
    void setTag(String tag) {
        mTag = tag;
    }

    /**
     * @return tag of this loader
     */
    public String getTag() {
        return mTag;
    }

    /**
     * Set listener to be notified when this loader is done regardless canceled or not.
     *
     * @param listener a listener
     */
    void registerListener(Listener<R> listener) {
        // Only one listener at a time. A second registration without unregisterListener in between
        // throws.
        if (mOnLoadCompleteListener != null) {
            throw new IllegalStateException();
        }
        mOnLoadCompleteListener = listener;
    }

    void unregisterListener() {
        mOnLoadCompleteListener = null;
    }

    /**
     * @return true if the load has cancelled
     */
    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Attempt to stop the load.
     *
     * @param mayInterruptIfRunning true if the thread executing this
     *                              LazyLoader should be interrupted; otherwise,
     *                              in-progress tasks are allowed to complete
     * @return {@code true} if this task is cancelled before it can complete
     */
    public final boolean cancelLoading(boolean mayInterruptIfRunning) {
        // The flag is set first so that a posted finish sees the cancel even when the FutureTask
        // has already completed and cancel returns false.
        mCancelled.set(true);
        // The listener hears about the cancel synchronously on the caller's thread, before the
        // posted finish calls onCancelled.
        notifyCanceled();
        return mTask.cancel(mayInterruptIfRunning);
    }

    /**
     * Runs this LazyLoader on the given Executor.
     *
     * @param executor the {@link Executor} used to execute this LazyLoader
     * @throws IllegalStateException if this LazyLoader has already executed
     * @throws NullPointerException if executor is null
     */
    public final void startLoading(Executor executor) {
        Objects.requireNonNull(executor);

        // A FutureTask runs at most once, so a second start is rejected.
        if (mExecuted.get()) {
            throw new IllegalStateException();
        }

        mExecuted.set(true);
        // onStart runs on the calling thread before the work is queued.
        onStart();
        executor.execute(this);
    }

    private void postResult(final R result) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                finish(result);
            }
        });
    }

    private void finish(R result) {
        // A cancel that arrives after doInBackground returned, but before this runs, still turns
        // the result into onCancelled and suppresses notifyCompleted.
        if (isCancelled()) {
            onCancelled();
        } else {
            onComplete(result);
            notifyCompleted(result);
        }
    }

    private void notifyCompleted(R result) {
        Listener<R> listener = mOnLoadCompleteListener;
        if (listener != null) {
            listener.onLoadCompleted(this, result);
        }
    }

    private void notifyCanceled() {
        Listener<R> listener = mOnLoadCompleteListener;
        if (listener != null) {
            listener.onLoadCanceled(this);
        }
    }

    @Override
    public final void run() {
        mTask.run();
    }

    @Override
    public final boolean equals(Object o) {
        // Loaders with the same tag are equal, and two null tags are equal too. The manager's
        // queues rely on this to remove an earlier loader for a tag.
        return o instanceof LazyLoader && Objects.equals(mTag, ((LazyLoader) o).mTag);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(mTag);
    }

    interface Listener<R> {
        /**
         * Called on main thread when a load is completed.
         *
         * @param loader the loader
         * @param result the result of the load
         */
        void onLoadCompleted(LazyLoader loader, R result);

        void onLoadCanceled(LazyLoader<R> loader);
    }

    private class Task extends FutureTask<R> {

        public Task() {
            super(new Callable<R>() {
                @Override
                public R call() {
                    return onDoInBackground();
                }
            });
        }

        @Override
        protected void done() {
            try {
                // done runs on whichever thread finished or cancelled the task, so get returns
                // without blocking.
                postResult(get());
            } catch (InterruptedException | CancellationException e) {
                // Covers cancellation that did not go through cancelLoading, so finish still
                // reports onCancelled.
                mCancelled.set(true);
                postResult(null);
            } catch (ExecutionException e) {
                // An exception from doInBackground is rethrown on the finishing thread, and no
                // result is posted.
                throw new RuntimeException(e);
            }
        }
    }
}
