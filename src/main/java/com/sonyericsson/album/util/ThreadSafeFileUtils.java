package com.sonyericsson.album.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * A collection of thread safe methods to some file related methods.
 */
public final class ThreadSafeFileUtils {

    /**
     * One lock for all contexts, so every getExternalCacheDir call in the process is serialized.
     */
    private static final Object sExternalCacheDirLock = new Object();

    private ThreadSafeFileUtils() {
    }

    /**
     * Gets the external cache directory for the specified context.
     *
     * @param context The context.
     * @param listener The listener that will receive the external cache directory, or null if it
     *            could not be found.
     * @return The AsyncTask the file is retrieved by.
     */
    public static AsyncTaskWrapper<Void, Void, File> getExternalCacheDirAsync(Context context,
            CacheDirListener listener) {
        CacheDirTask task = new CacheDirTask(context, listener);
        // Runs on the thread pool executor, so the lookup is not queued behind tasks on a serial
        // executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    private static class CacheDirTask extends AsyncTaskWrapper<Void, Void, File> {
        private final CacheDirListener mListener;
        /**
         * Held weakly, so a pending task does not keep the context alive. If it has been
         * collected, the listener gets null.
         */
        private final WeakReference<Context> mContext;

        public CacheDirTask(Context context, CacheDirListener listener) {
            // The listener must not be null. Checking it here fails at the call site instead of
            // later, in onPostExecute.
            mListener = Preconditions.checkNotNull(listener);
            mContext = new WeakReference<>(context);
        }

        @Override
        protected File doInBackground(Void... params) {
            final Context c = mContext.get();
            if (isCancelled() || c == null) {
                // Cancellation and a collected context both end with null being delivered to the
                // listener.
                return null;
            }
            return getExternalCacheDir(c);
        }

        @Override
        public void onPostExecute(File file) {
            mListener.onExternalCacheDir(file);
        }
    }

    /**
     * A simple listener interface for getting the external cache dir callback.
     */
    public interface CacheDirListener {
        /**
         * Returns a callback containing the external cache directory file object, or null
         * if the file could not be retrieved.
         *
         * @param file The external cache directory, or null.
         */
        void onExternalCacheDir(File file);
    }

    /**
     * Thread safe way to get the external cache dir.
     *
     * @param context The context.
     * @return The cache dir file object, or null if it could not be retrieved.
     */
    public static File getExternalCacheDir(Context context) {
        // getExternalCacheDir returns null when external storage is not available. That null is
        // passed through to the caller.
        synchronized (sExternalCacheDirLock) {
            return context.getExternalCacheDir();
        }
    }
}
