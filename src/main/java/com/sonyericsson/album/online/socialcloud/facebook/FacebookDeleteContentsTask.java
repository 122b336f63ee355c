/*
 * Clears the service's cached photos and thumbnails on a background task and, on success, signs
 * the account out and drops the stored token expiry. delete starts a DeleteContentsTask, whose
 * doInBackground builds the token handler from the service name and gives up when no expiry time
 * is stored. It then wipes the OnlineCache directory and each cache subdirectory whose path begins
 * with thumbnail, and invalidates the account if a token exists. onPostExecute removes the expiry
 * time only for a true, uncancelled result, so a failed or cancelled run leaves the expiry in
 * place. cancel interrupts the running task through the stored handle.
 */
package com.sonyericsson.album.online.socialcloud.facebook;

import android.content.Context;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.accounts.FacebookAccountHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.io.File;
import java.io.IOException;

/**
 * Task to delete all cached thumbnails and photos of the service.
 */
public class FacebookDeleteContentsTask {
    private static final String ONLINE_CACHE_DOMAIN = "OnlineCache";
    private static final String CACHE_THUMBNAIL = "thumbnail";

    /**
     * Handle of the most recent task started by delete; it stays null until delete is called, so
     * cancel does nothing before then.
     */
    private AsyncTaskWrapper<Void, Void, Boolean> mTask;

    private static class DeleteContentsTask extends AsyncTaskWrapper<Void, Void, Boolean> {

        private Context mContext;
        private FacebookTokenHandler mTokenHandler;

        public DeleteContentsTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The handler is kept in a field because onPostExecute needs the same instance to
            // remove the expiry time after a successful run.
            mTokenHandler = (FacebookTokenHandler) ServiceTokenHandlerFactory.create(
                    mContext.getResources().getString(R.string.facebook), mContext);

            // An expiry of 0 means none is stored, so nothing is deleted and the result is false.
            if (mTokenHandler.getExpireTime() == 0) {
                return false;
            }
            if (!deleteCacheData()) {
                return false;
            }
            // Checked after the slow file deletion so that a cancel arriving during it skips the
            // account invalidation.
            if (isCancelled()) {
                return false;
            }
            String token = mTokenHandler.getToken();
            if (token != null) {
                new FacebookAccountHandler(mContext).invalidate(false);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                return;
            }
            if (isCancelled()) {
                return;
            }
            mTokenHandler.removeExpireTime();
        }

        private boolean deleteCacheData() {
            File cacheDir = mContext.getCacheDir();
            if (cacheDir == null) {
                return false;
            }
            File[] cacheFiles = cacheDir.listFiles();
            if (cacheFiles == null) {
                return false;
            }

            boolean ok = true;
            try {
                // OnlineCache
                if (!deleteCacheAllData(new File(cacheDir, ONLINE_CACHE_DOMAIN))) {
                    ok = false;
                }

                // Thumbnail cache
                String path = cacheDir.getAbsolutePath() + File.separator + CACHE_THUMBNAIL;
                for (File file : cacheFiles) {
                    // Matching is by prefix, so a directory such as thumbnail_large is deleted
                    // too, not only one named exactly thumbnail. A failure on one directory makes
                    // the result false, but the loop still tries the rest.
                    if (file.isDirectory() && file.getAbsolutePath().startsWith(path)) {
                        if (!deleteCacheAllData(file)) {
                            ok = false;
                        }
                    }
                }

            } catch (InterruptedException e) {
                // An interruption during deletion ends the whole cleanup as a failure.
                return false;
            }
            return ok;
        }

        private boolean deleteCacheAllData(File file) throws InterruptedException {
            try {
                FileUtils.deleteAllFilesAndSubDirectories(file,
                        new FileUtils.DeleteFileListener() {
                            @Override
                            public boolean acceptToDelete(File file) {
                                // Files that no longer exist are skipped instead of being deleted.
                                return file.exists();
                            }

                            @Override
                            public void onDeleted(File file) {
                            }
                        });
                return true;
            } catch (IOException e) {
                Logger.w("Could not delete files");
                return false;
            }
        }
    }

    public void delete(Context context) {
        mTask = new DeleteContentsTask(context).execute();
    }

    public void cancel() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }
}
