package com.sonyericsson.album.util;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * AsyncTaskWrapper provides a class to make sure that {@link #onCancelled(Object)} is only called
 * once.
 */
public abstract class AsyncTaskWrapper<Params, Progress, Result> {

    // These constants link directly to the AsyncTask equivalents.
    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     * see {@link AsyncTask#THREAD_POOL_EXECUTOR}
     */
    public static final Executor THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order.  This serialization is global to a particular process.
     * see {@link AsyncTask#SERIAL_EXECUTOR}
     */
    public static final Executor SERIAL_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;

    /**
     * Set on the first forwarded onCancelled and never reset, so the subclass sees at most one
     * onCancelled per wrapper.
     */
    private boolean mHasBeenCancelled = false;

    /**
     * @see AsyncTask#getStatus()
     */
    public final AsyncTask.Status getStatus() {
        return mAsyncTask.getStatus();
    }

    /**
     * @see AsyncTask#isCancelled()
     */
    public final boolean isCancelled() {
        return mAsyncTask.isCancelled();
    }

    /**
     * @see AsyncTask#cancel(boolean).
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // After a successful cancel, AsyncTask calls onCancelled instead of onPostExecute once
        // doInBackground returns.
        return mAsyncTask.cancel(mayInterruptIfRunning);
    }

    /**
     * @see AsyncTask#get().
     */
    public final  Result get() throws InterruptedException, ExecutionException {
        return mAsyncTask.get();
    }

    /**
     * @see AsyncTask#get(long, TimeUnit).
     */
    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return mAsyncTask.get(timeout, unit);
    }

    /**
     * @see AsyncTask#execute(Object[]).
     */
    public final AsyncTaskWrapper<Params, Progress, Result> execute(Params... params) {
        // Returns this wrapper for chaining. AsyncTask allows a task to run only once, so a
        // wrapper can be executed only once as well.
        mAsyncTask.execute(params);
        return this;
    }

    /**
     * @see AsyncTask#executeOnExecutor(Executor, Object[]).
     */
    public final AsyncTaskWrapper<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        mAsyncTask.executeOnExecutor(exec, params);
        return this;
    }

    /**
     * @see AsyncTask#execute(Runnable).
     */
    public static void execute(Runnable runnable) {
        // Runs the runnable on AsyncTask's default executor. No wrapper callbacks are involved.
        AsyncTask.execute(runnable);
    }

    /**
     * @see AsyncTask#publishProgress(Object[]).
     * Forwarded through the helper since AsyncTask#publishProgress is protected.
     */
    protected final void publishProgress(Progress... values) {
        // AsyncTask#publishProgress is protected, so the helper exposes it. As with AsyncTask,
        // progress is not delivered once the task is cancelled.
        mAsyncTask.publicPublishProgress(values);
    }

    // AsyncTask subclass that forwards all callbacks to the wrapper and makes sure
    // onCancelled is only forwarded once.
    private class AsyncTaskHelper extends AsyncTask<Params, Progress, Result> {
        @Override
        protected Result doInBackground(Params... params) {
            // Runs on the background thread. All other forwarded callbacks run on the UI thread.
            return AsyncTaskWrapper.this.doInBackground(params);
        }

        @Override
        protected void onPreExecute() {
            AsyncTaskWrapper.this.onPreExecute();
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncTaskWrapper.this.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            AsyncTaskWrapper.this.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Result result) {
            // Any later onCancelled delivery for this task is dropped here.
            if (!AsyncTaskWrapper.this.mHasBeenCancelled) {
                AsyncTaskWrapper.this.mHasBeenCancelled = true;
                AsyncTaskWrapper.this.onCancelled(result);
            }
        }

        /**
         * Exposes the protected {@link AsyncTask#publishProgress} to the enclosing wrapper.
         */
        public void publicPublishProgress(Progress... values) {
            super.publishProgress(values);
        }
    }

    /**
     * Exactly one helper per wrapper, created with the wrapper. All public methods delegate to it.
     */
    private final AsyncTaskHelper mAsyncTask = new AsyncTaskHelper();

    /**
     * Override this method to replace usage with (@link AsyncTask#doInBackground(Object[])).
     * @see AsyncTask#doInBackground(Object[]).
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Override this method to replacing usage with {@link AsyncTask#onPreExecute()}
     * @see AsyncTask#onPreExecute Invoked on the UI thread before the task is executed.
     */
    protected void onPreExecute() {

    }

    /**
     * Override this method to replace usage with
     * {@link AsyncTask#onPostExecute(Object)}.
     * @see AsyncTask#onPostExecute Invoked on the UI thread after the background computation
     * finishes.
     */
    protected void onPostExecute(Result result) {

    }

    /**
     * Override this method to replace usage with {@link AsyncTask#onProgressUpdate(Object[])}
     * @see AsyncTask#onProgressUpdate Invoked on the UI thread after a call to
     * {@link AsyncTask#publishProgress}.
     */
    protected void onProgressUpdate(Progress... values) {

    }

    /**
     * Override this method to replace usage with {@link AsyncTask#onCancelled(Object)}
     * @see AsyncTask#onCancelled(Object) Runs on the UI thread ater {@link AsyncTask#cancel(boolean)} is invoked.
     * This is called at most once.
     */
    protected void onCancelled(Result result) {

    }
}
